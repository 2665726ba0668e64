/*
 * Drives MainActivity under Robolectric and plays the page's side of PaymentBridge: most tests
 * call bridge methods directly, then read the script the bridge evaluated in the WebView. Setup
 * builds a resumed activity and takes the bridge from PaymentBridgeRegistry, so every test also
 * relies on onCreate having registered it. Answers that reach the page later are polled with
 * awaitJs, which idles the main looper and then clears the last script after a match, so the next
 * wait cannot see an old answer. Activity starts, pickers and permission requests are captured and
 * answered through the shadow activity.
 */
package com.jalmetia.www

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.jalmetia.www.wxapi.WXEntryActivity
import com.jalmetia.www.wxapi.WXPayEntryActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The page's calls, through MainActivity's own bridge as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kept so tests can run lifecycle steps such as pause, resume and destroy after setup.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: PaymentBridge

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // setContentView made the WebView the only child of the content frame, so index 0 is the
        // WebView.
        webView = content().getChildAt(0) as WebView
        // Non-null only because onCreate registered the activity's bridge; tests use that same
        // instance the page would call.
        bridge = PaymentBridgeRegistry.current()!!
    }

    private fun content(): ViewGroup = activity.findViewById(android.R.id.content)!!

    /** Runs the main looper until the last evaluated script contains marker, then clears it. */
    private fun awaitJs(marker: String): String {
        // Ten-second wall-clock cap; the loop sleeps between idles so work on other threads can
        // post its answer.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            // Evaluating an empty script overwrites lastEvaluatedJavascript, so a later wait for
            // the same marker needs a fresh answer.
            if (js.contains(marker)) return js.also { webView.evaluateJavascript("", null) }
            // On timeout the failure message shows the last script seen, which tells what the
            // bridge answered instead.
            assertTrue("no $marker in: $js", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** Plays WeChat's answer: the started entry activity runs with the stand-in's intent. */
    private fun answerFromWechat(entry: Class<out Activity>) {
        // Runs pending main-thread work so the start of the WeChat request is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.bitongguo.app.wxapi." + entry.simpleName, sent.component!!.className)
        // The entry activity is built with a copy of that intent aimed at the local class; its
        // onCreate hands the intent to the registered bridge and finishes.
        Robolectric.buildActivity(entry, Intent(sent).setClass(activity, entry)).setup()
    }

    /**
     * Runs one résumé pick. A null content answers the picker as cancelled; otherwise a file
     * holding content is returned as the picked Uri. Returns the page script that carries the
     * outcome.
     */
    private fun pickFile(content: ByteArray?): String {
        bridge.pickResumeFile()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val data = content?.let {
            val file = File(activity.filesDir, "cv.pdf").apply { writeBytes(it) }
            Intent().setData(Uri.fromFile(file))
        }
        // receiveResult goes through MainActivity.onActivityResult, which routes
        // REQUEST_RESUME_PICK to the bridge.
        shadowOf(activity).receiveResult(
            picker.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data,
        )
        return awaitJs("__onNativeResumeFilePicked__")
    }

    @Test
    fun startLoadsPageWithBridge() {
        println("MainActivity started: its WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        // The expected URL is read from the page_url resource, so the check follows whatever that
        // resource holds.
        assertEquals(activity.getString(R.string.page_url), shadowOf(webView).lastLoadedUrl)
        assertEquals("ok", bridge.ping())
        // The gate reports this activity because MainApplication registered it and setup resumed
        // the activity.
        assertEquals(activity, BzOrientationGate.currentActivity())
        // Destroy runs bridge.detach, which must leave the registry empty.
        controller.pause().stop().destroy()
        assertNull(PaymentBridgeRegistry.current())
    }

    @Test
    fun copyTextFillsClipboard() {
        // Surrounding spaces are trimmed before copying; blank text and null both answer
        // fail:empty.
        assertEquals("ok", bridge.copyText(" https://a.b/c "))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://a.b/c", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("fail:empty", bridge.copyText("  "))
        assertEquals("fail:empty", bridge.copyText(null))
    }

    @Test
    fun pickedResumeIsCopiedAndReported() {
        val js = pickFile("resume".toByteArray())
        // The success script has the form cb(true, "<json>"). The JSON is cut out and unescaped
        // (quotes first, then backslashes) before it is parsed.
        val json = JSONObject(js.substringAfter("cb(true, \"").substringBeforeLast("\");")
            .replace("\\\"", "\"").replace("\\\\", "\\"))
        val copy = File(json.getString("path"))
        // Paths are compared in canonical form so links in the cache path cannot make equal
        // folders differ; the copy must sit in cacheDir/resume_pick.
        assertEquals(File(activity.cacheDir, "resume_pick").canonicalPath, copy.parentFile!!.canonicalPath)
        assertTrue(copy.name.endsWith("_resume.pdf"))
        assertEquals("resume", copy.readText())
        assertEquals("application/pdf", json.getString("mime"))
    }

    @Test
    fun resumePickFailures() {
        assertTrue(pickFile(null).contains("cb(false, \"cancel\")"))
        // 5 MiB plus one byte (5,242,881 bytes) is rejected with the size-limit message, and the
        // check on the next line shows no copy is left behind.
        assertTrue(pickFile(ByteArray(5 * 1024 * 1024 + 1)).contains("cb(false, \"文件不能超过5MB\")"))
        assertTrue(File(activity.cacheDir, "resume_pick").listFiles()!!.isEmpty())
        // A zero-byte file gets its own empty-file message.
        assertTrue(pickFile(ByteArray(0)).contains("cb(false, \"文件为空，请重新选择\")"))
    }

    @Test
    fun resumeCopyIsReadAndCleared() {
        // Reading and clearing accept only paths that resolve inside cacheDir/resume_pick.
        val dir = File(activity.cacheDir, "resume_pick").apply { mkdirs() }
        val copy = File(dir, "1_cv.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val outside = File(activity.cacheDir, "other.pdf").apply { writeText("x") }
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), bridge.readResumeFileBase64(copy.path))
        assertEquals("fail:invalid_path", bridge.readResumeFileBase64(outside.path))
        // A path that climbs out with .. is refused too, so the check works on the resolved path,
        // not on the text prefix.
        assertEquals("fail:invalid_path", bridge.readResumeFileBase64("$dir/../other.pdf"))
        // A path inside the folder that does not exist gives fail:missing, which differs from a
        // refused path.
        assertEquals("fail:missing", bridge.readResumeFileBase64("$dir/none.pdf"))
        // Clearing a path outside the folder still answers ok but leaves that file in place.
        assertEquals("ok", bridge.clearResumeFile(outside.path))
        assertTrue(outside.exists())
        assertEquals("ok", bridge.clearResumeFile(copy.path))
        assertFalse(copy.exists())
    }

    @Test
    fun noteImageUploadAsksForPermission() {
        bridge.prepareNoteImageUpload()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        // Expecting READ_MEDIA_IMAGES means the test runs at TIRAMISU or newer, given the helper's
        // choice of permission.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0])
        // The denial is fed through the activity, which checks that it forwards the result to the
        // helper, and the helper answers cb(false).
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        assertTrue(awaitJs("__onNoteImageUploadPrepared__").contains("cb(false)"))

        // Once the permission is granted, the helper answers cb(true) at once without asking
        // again.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        bridge.prepareNoteImageUpload()
        assertTrue(awaitJs("cb(true)").contains("__onNoteImageUploadPrepared__"))
    }

    @Test
    fun fileChooserHandsBackImages() {
        val chosen = mutableListOf<Array<Uri>?>()
        // Calls the chrome client set in onCreate directly, as the WebView would.
        val chrome = shadowOf(webView).webChromeClient!!
        val image = Uri.parse("content://media/images/7")
        // Runs one OK pick and then one cancelled pick; each call stores a new callback, and each
        // result clears it.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            assertTrue(chrome.onShowFileChooser(webView, { chosen.add(it) }, null))
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals("image/*", picker.intent.type)
            // Both results carry the same Uri; only the OK result hands it back, and the cancelled
            // one gives null.
            shadowOf(activity).receiveResult(picker.intent, result, Intent().setData(image))
        }
        assertEquals(listOf(image), chosen[0]!!.toList())
        assertNull(chosen[1])
    }

    @Test
    fun wechatLoginReachesPage() {
        // WeChat's sign-in answer comes back through WXEntryActivity and reaches the page as a
        // success call.
        bridge.loginWechat("s1")
        answerFromWechat(WXEntryActivity::class.java)
        assertTrue(awaitJs("__onNativeWechatLoginResult__").contains("fn(true,\""))

        // A blank state is replaced by app_login in the request sent to WeChat, as the extra read
        // below shows.
        bridge.loginWechat(" ")
        shadowOf(Looper.getMainLooper()).idle()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("app_login", sent.getStringExtra("_wxapi_sendauth_resp_state"))
    }

    @Test
    fun wechatShareReachesPage() {
        for (scene in listOf("friend", "timeline")) {
            bridge.shareWechatWebpage("""{"title":"t","link":"https://a.b/$scene","scene":"$scene"}""")
            val deadline = System.currentTimeMillis() + 10_000
            // The share request is not started at once, so the test polls until an activity start
            // is recorded before answering.
            while (shadowOf(activity).peekNextStartedActivity() == null) {
                assertTrue(System.currentTimeMillis() < deadline)
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            answerFromWechat(WXEntryActivity::class.java)
            assertTrue(awaitJs("__onNativeWechatShareResult__").contains("fn(true,\"\")"))
        }
    }

    @Test
    fun wechatShareFailures() {
        // Malformed JSON, null and a payload without a link each fail before anything is sent; the
        // last two carry named details.
        bridge.shareWechatWebpage("{")
        assertTrue(awaitJs("__onNativeWechatShareResult__").contains("fn(false,"))
        bridge.shareWechatWebpage(null)
        assertTrue(awaitJs("\"missing_params\"").contains("fn(false,"))
        bridge.shareWechatWebpage("""{"title":"t"}""")
        assertTrue(awaitJs("\"missing_link\"").contains("fn(false,"))
    }

    /**
     * Valid payment parameters; each refusal case below breaks one field of a copy.
     */
    private val payParams = JSONObject()
        .put("appId", "YOUR_WECHAT_APP_ID").put("partnerId", "p1").put("prepayId", "prepay_id=wx1")
        .put("nonceStr", "n").put("timeStamp", "1700000000000").put("paySign", "s")

    @Test
    fun wechatPayAnswersUnpaid() {
        bridge.payWechat(payParams.toString())
        // A pay answer comes through WXPayEntryActivity and reaches the page as unpaid with
        // user_cancel.
        answerFromWechat(WXPayEntryActivity::class.java)
        assertTrue(awaitJs("__onNativePayResult__").contains("fn(\"wechat\",false,\"user_cancel\")"))
    }

    @Test
    fun wechatPayRefusedBeforeSending() {
        val cases = mapOf(
            "prepayId" to "missing_required_params",
            "nonceStr" to "missing_sign_or_timestamp",
            "appId" to "appid_mismatch",
        )
        // A missing prepayId, a missing nonceStr and an unexpected appId each get their own detail
        // string.
        for ((field, detail) in cases) {
            val params = JSONObject(payParams.toString())
            if (field == "appId") params.put("appId", "wx_other") else params.remove(field)
            bridge.payWechat(params.toString())
            assertTrue(awaitJs("\"$detail\"").contains("fn(\"wechat\",false,"))
        }
        // Text that is not JSON is refused as well, and none of these cases starts an activity.
        bridge.payWechat("not json")
        awaitJs("fn(\"wechat\",false,\"")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun alipayAnswersUnpaid() {
        // PayTask answers resultStatus 6001, which the page receives as unpaid with user_cancel.
        bridge.payAlipay("app_id=1&biz_content=x")
        assertTrue(awaitJs("__onNativePayResult__").contains("fn(\"alipay\",false,\"user_cancel\")"))
        // A blank order string is refused with empty_order_str.
        bridge.payAlipay(" ")
        awaitJs("fn(\"alipay\",false,\"empty_order_str\")")
    }

    @Test
    fun detachedCallbackIsFlushedOnResume() {
        // With the WebView out of the view tree, the bridge holds its answer back instead of
        // evaluating it.
        content().removeView(webView)
        bridge.payAlipay("")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("empty_order_str"))
        content().addView(webView)
        // Pausing and resuming runs onResume, whose flushPendingCallback delivers the held answer
        // now that the WebView is attached again.
        controller.pause().resume()
        awaitJs("fn(\"alipay\",false,\"empty_order_str\")")
    }
}
