/*
 * Serves the page's image uploads: prepareNoteImageUpload makes sure the image read permission of
 * this Android version is granted, asking for it when missing, and answers the page through
 * window.__onNoteImageUploadPrepared__(allowed). The WebView's file chooser opens the image picker
 * and hands the chosen Uris back to the WebView's callback, or null on cancel.
 */
package com.jalmetia.www

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebViewFileChooserHelper(private val activity: Activity) {
    /** The WebView waiting for the permission answer. */
    private var preparingWebView: WebView? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun prepareNoteImageUpload(webView: WebView) {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            deliverPrepared(webView, true)
            return
        }
        preparingWebView = webView
        activity.requestPermissions(arrayOf(permission), REQUEST_IMAGE_PERMISSION)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_IMAGE_PERMISSION) return
        val webView = preparingWebView ?: return
        preparingWebView = null
        deliverPrepared(
            webView,
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED,
        )
    }

    /** The same callback script as PaymentBridge's answer without a helper. */
    private fun deliverPrepared(webView: WebView, allowed: Boolean) {
        webView.evaluateJavascript(PaymentBridge.noteImagePreparedJs(allowed), null)
    }

    /** For WebChromeClient.onShowFileChooser; an earlier unanswered chooser gets null first. */
    fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams?,
    ): Boolean {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
            )
        activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER)
        return true
    }

    /** Results of other requests are ignored. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_FILE_CHOOSER) return
        val callback = filePathCallback ?: return
        filePathCallback = null
        val clip = data?.clipData
        val uris = when {
            resultCode != Activity.RESULT_OK || data == null -> null
            clip != null && clip.itemCount > 0 -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            data.data != null -> arrayOf(data.data!!)
            else -> null
        }
        callback.onReceiveValue(uris)
    }

    companion object {
        const val REQUEST_FILE_CHOOSER = 7101
        const val REQUEST_IMAGE_PERMISSION = 7102
    }
}
