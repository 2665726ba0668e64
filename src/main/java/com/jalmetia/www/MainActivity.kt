/*
 * The app's start: a WebView showing the page, with PaymentBridge as its "PaymentBridge"
 * JavaScript interface and WebViewFileChooserHelper serving its image uploads.
 */
package com.jalmetia.www

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Owns the WebView, its PaymentBridge and the upload helper; all three request codes (7100 here,
 * 7101 and 7102 in the helper) meet in this activity's result callbacks.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var bridge: PaymentBridge
    private lateinit var fileChooserHelper: WebViewFileChooserHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // The page reaches PaymentBridge and answers its callbacks through script, so none of it
        // works with JavaScript off.
        webView.settings.javaScriptEnabled = true
        // Must be set before the bridge is built, since the bridge takes it as a constructor
        // argument.
        fileChooserHelper = WebViewFileChooserHelper(this)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams?,
            ): Boolean = fileChooserHelper.onShowFileChooser(callback, params)
        }
        setContentView(webView)
        // The lambda is how the bridge opens the résumé picker; the pick comes back through
        // onActivityResult under REQUEST_RESUME_PICK.
        bridge = PaymentBridge(this, webView, fileChooserHelper) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
            startActivityForResult(intent, REQUEST_RESUME_PICK)
        }
        // Added before loadUrl, because an interface only becomes visible to pages loaded after it
        // is added.
        webView.addJavascriptInterface(bridge, "PaymentBridge")
        // Registers the bridge with PaymentBridgeRegistry, where the WeChat entry activities and
        // the tests find it.
        bridge.initWechatApi(this)
        webView.loadUrl(getString(R.string.page_url))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only REQUEST_RESUME_PICK goes to the bridge; every other code is passed on, and the
        // helper drops codes other than its own.
        if (requestCode == REQUEST_RESUME_PICK) {
            bridge.onResumePickerResult(resultCode, data)
        } else {
            fileChooserHelper.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper answers only its image-permission request code and ignores the rest.
        fileChooserHelper.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Delivers an answer the bridge held back while its WebView was out of the view tree.
        bridge.flushPendingCallback()
    }

    override fun onDestroy() {
        // Detaches first, which unregisters the bridge, so a late WeChat answer cannot reach a
        // destroyed WebView.
        bridge.detach()
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Must differ from the helper's 7101 and 7102, because onActivityResult routes by this
         * code alone.
         */
        const val REQUEST_RESUME_PICK = 7100
    }
}
