/*
 * Connects a WebView page to native Android features: WeChat login, webpage sharing and payment
 * through the WeChat SDK, Alipay payment, clipboard copy, and resume file picking. JS calls the
 * @JavascriptInterface methods, which arrive off the main thread, so most work is posted to
 * mainHandler or run on a worker thread. Results go back by evaluating JS that calls window
 * callback functions. Login and pay results are held in pending slots and retried until the
 * WebView is attached. WeChat responses come in through handleWechatIntent/handleWechatResp and
 * are routed by response type and by pendingWechatKind, which is set just before each sendReq.
 */
package com.jalmetia.www

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * JS WebView 与原生微信登录/分享/支付/复制：
 *
 * 注入 WebView 的方法（必须加 @JavascriptInterface）：
 * - ping(): String — 通道自检，返回 "ok"
 * - prepareNoteImageUpload(): void — 补充笔记上传图片前的准备
 * - pickResumeFile(): void — 简历模块原生选取文件
 * - readResumeFileBase64(path): String — 读取已选简历为 base64（仅 resume_pick 目录）
 * - clearResumeFile(path): String — 删除临时副本
 * - loginWechat(state): void — 微信授权登录，state 为空时使用 "app_login"
 * - shareWechatWebpage(jsonParams): void — 微信好友/朋友圈 WebPage
 * - copyText(text): String — 写入系统剪贴板，返回 "ok" 或 "fail:..."
 * - payWechat(jsonParams): void
 * - payAlipay(orderStr): void
 *
 * 公共：
 * - initWechatApi(context)
 * - detach(), flushPendingCallback()
 * - onResumePickerResult(resultCode, data) — 原生简历选文件结果
 *
 * 分享登录回调（JS 注册）：
 * - window.__onNativeWechatLoginResult__(success, detail)
 * - window.__onNativeWechatShareResult__(success, detail)
 * 支付回调用 window.__onNativePayResult__(channel, success, detail)
 */
class PaymentBridge(
    private val activity: Activity,
    private val webView: WebView,
    /** 补充笔记上传图片辅助 */
    private val fileChooserHelper: WebViewFileChooserHelper? = null,
    /** 简历模块原生选文件 */
    private val launchResumePicker: (() -> Unit)? = null,
) {
    /**
     * Created by initWechatApi and created again by every doPayWechat; the share and login paths
     * check isInitialized first, but handleWechatIntent uses it directly.
     */
    private lateinit var wxApi: IWXAPI

    /**
     * A single worker thread, so resume copies run one at a time and never on the main thread.
     */
    private val resumeIoExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** 创建并注册微信 API，同时登记到 PaymentBridgeRegistry */
    fun initWechatApi(context: Context) {
        wxApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, false)
        wxApi.registerApp(WECHAT_APP_ID)
        // detach() unregisters this same instance.
        PaymentBridgeRegistry.register(this)
    }

    /** 通道自检，返回 "ok" 表示原生桥可用 */
    @JavascriptInterface
    fun ping(): String = "ok"

    /** 无辅助器时回调 false；否则交给 fileChooserHelper 准备上传 */
    @JavascriptInterface
    fun prepareNoteImageUpload() {
        // Without a helper the page still gets an answer: false is delivered on the main thread.
        val helper = fileChooserHelper ?: run {
            mainHandler.post { deliverNoteImagePrepareResult(false) }
            return
        }
        // JavascriptInterface calls run on a WebView background thread, so the helper is invoked
        // on the main thread.
        mainHandler.post {
            helper.prepareNoteImageUpload(webView)
        }
    }

    /**
     * evaluateJavascript 须在主线程调用。
     */
    private fun deliverNoteImagePrepareResult(allowed: Boolean) {
        webView.evaluateJavascript(noteImagePreparedJs(allowed), null)
    }

    /**
     * Set on the main thread just before the picker opens and cleared on the first result, so
     * results with no pick in progress, or a second result, are ignored.
     */
    private var resumePickPending = false

    /**
     * Without a launcher the page gets (false, "unsupported"); if launching throws, the flag is
     * cleared and the exception message is sent instead.
     */
    @JavascriptInterface
    fun pickResumeFile() {
        val launch = launchResumePicker ?: run {
            mainHandler.post { deliverResumeFileResult(false, "unsupported") }
            return
        }
        mainHandler.post {
            resumePickPending = true
            try {
                launch()
            } catch (e: Exception) {
                resumePickPending = false
                deliverResumeFileResult(false, e.message ?: "无法打开文件选择器")
            }
        }
    }

    /**
     * A non-OK result or null data is reported as "cancel". The URI comes from data.data, or else
     * from the first clipData item. The copy runs on resumeIoExecutor and the result is posted
     * back to the main thread.
     */
    fun onResumePickerResult(resultCode: Int, data: Intent?) {
        if (!resumePickPending) return
        resumePickPending = false
        if (resultCode != Activity.RESULT_OK || data == null) {
            deliverResumeFileResult(false, "cancel")
            return
        }
        val uri = data.data
            ?: data.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            ?: run {
                deliverResumeFileResult(false, "未选择文件")
                return
            }
        resumeIoExecutor.execute {
            try {
                val json = readResumeUriToJson(uri)
                mainHandler.post { deliverResumeFileResult(true, json) }
            } catch (e: Exception) {
                Log.e(TAG, "read resume failed", e)
                mainHandler.post {
                    deliverResumeFileResult(false, e.message ?: "无法读取所选文件")
                }
            }
        }
    }

    /**
     * Copies the picked content into cache/resume_pick and returns JSON describing the copy. Any
     * failure throws, and the caller turns the message into a failed callback.
     */
    private fun readResumeUriToJson(uri: Uri): String {
        val cr = activity.contentResolver
        var displayName = "resume.pdf"
        var size = 0L
        // If the provider lacks the name or size column, the defaults "resume.pdf" and 0 remain.
        cr.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val si = c.getColumnIndex(OpenableColumns.SIZE)
                if (ni >= 0) c.getString(ni)?.let { displayName = it }
                if (si >= 0) size = c.getLong(si)
            }
        }
        // This early check only catches sizes the provider reports; a size of 0 (unknown) passes,
        // and the byte count during the copy below enforces the limit.
        if (size > RESUME_MAX_BYTES) {
            throw IllegalArgumentException("文件不能超过5MB")
        }
        // Replaces characters that are illegal in file names, e.g. "my:cv?.pdf" becomes
        // "my_cv_.pdf".
        val safeName = displayName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val mime = cr.getType(uri) ?: guessResumeMime(displayName)
        val dir = File(activity.cacheDir, "resume_pick").apply { mkdirs() }
        // The millisecond prefix keeps repeated picks of the same file name from overwriting each
        // other.
        val out = File(dir, "${System.currentTimeMillis()}_$safeName")
        cr.openInputStream(uri)?.use { ins ->
            out.outputStream().use { os ->
                val buf = ByteArray(8192)
                var n: Int
                var total = 0
                // Counts bytes as they stream. Once the running total passes RESUME_MAX_BYTES, the
                // partial copy is deleted before throwing, so no oversized file is left behind.
                while (ins.read(buf).also { n = it } >= 0) {
                    total += n
                    if (total > RESUME_MAX_BYTES) {
                        out.delete()
                        throw IllegalArgumentException("文件不能超过5MB")
                    }
                    os.write(buf, 0, n)
                }
            }
        } ?: throw IllegalArgumentException("无法读取所选文件")
        // Rejects a copy with zero length even when the read itself succeeded.
        if (!out.exists() || out.length() <= 0L) {
            throw IllegalArgumentException("文件为空，请重新选择")
        }
        // "name" is the unsanitized display name, "size" is the copied length, and "path" is what
        // readResumeFileBase64 and clearResumeFile accept later.
        return JSONObject()
            .put("name", displayName)
            .put("mime", mime)
            .put("size", out.length())
            .put("path", out.absolutePath)
            .toString()
    }

    /**
     * canonicalPath resolves ".." and links, so the resolved path must start with the resume_pick
     * directory. Returns either the base64 text without line breaks or a string starting with
     * "fail:", so JS must check that prefix.
     */
    @JavascriptInterface
    fun readResumeFileBase64(path: String): String {
        try {
            val f = File(path)
            val base = File(activity.cacheDir, "resume_pick").canonicalPath
            val canonical = f.canonicalPath
            if (!canonical.startsWith(base)) return "fail:invalid_path"
            if (!f.exists() || f.length() <= 0L) return "fail:missing"
            if (f.length() > RESUME_MAX_BYTES) return "fail:too_large"
            return Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) {
            return "fail:${e.message ?: "read_error"}"
        }
    }

    /**
     * Returns "ok" even when nothing is deleted (path outside the directory, or already gone);
     * returns "fail" only when an exception is thrown.
     */
    @JavascriptInterface
    fun clearResumeFile(path: String): String {
        try {
            val f = File(path)
            val base = File(activity.cacheDir, "resume_pick").canonicalPath
            val canonical = f.canonicalPath
            if (canonical.startsWith(base) && f.exists()) f.delete()
            return "ok"
        } catch (_: Exception) {
            return "fail"
        }
    }

    /**
     * Used only when the ContentResolver reports no type; matching is case-insensitive, and
     * unknown extensions fall back to application/octet-stream.
     */
    private fun guessResumeMime(name: String): String {
        val n = name.lowercase()
        return when {
            n.endsWith(".pdf") -> "application/pdf"
            n.endsWith(".docx") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            n.endsWith(".doc") -> "application/msword"
            n.endsWith(".txt") -> "text/plain"
            else -> "application/octet-stream"
        }
    }

    /**
     * Backslashes are escaped first so the escapes added afterwards are not doubled, e.g. C:\a"b
     * becomes C:\\a\"b inside the JS string literal.
     */
    private fun deliverResumeFileResult(ok: Boolean, jsonOrDetail: String) {
        val arg = jsonOrDetail.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")
        val js = """
            (function(){
              try {
                var cb = window.__onNativeResumeFilePicked__;
                delete window.__onNativeResumeFilePicked__;
                if (cb) { cb(${if (ok) "true" else "false"}, "$arg"); }
              } catch (e) {}
            })();
            """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Does not touch pending callbacks or the executor.
     */
    fun detach() {
        PaymentBridgeRegistry.unregister(this)
    }

    /**
     * 重置重试次数并重新投递待处理的支付与登录回调。
     */
    fun flushPendingCallback() {
        // Resets both counters so each pending result gets a fresh run of attempts; nothing is
        // sent if no slot is pending.
        deliverAttempts = 0
        deliverPendingCallback()
        loginDeliverAttempts = 0
        deliverPendingLoginCallback()
    }

    /**
     * Only posts to the main thread; the outcome reaches JS through __onNativePayResult__.
     */
    @JavascriptInterface
    fun payWechat(jsonParams: String) {
        Log.d(TAG, "payWechat called")
        mainHandler.post { doPayWechat(jsonParams) }
    }

    @JavascriptInterface
    fun loginWechat(state: String?) {
        Log.d(TAG, "loginWechat called")
        // A null state becomes "", which doLoginWechat then replaces with "app_login".
        mainHandler.post { doLoginWechat(state ?: "") }
    }

    @JavascriptInterface
    fun copyText(text: String?): String {
        // Runs synchronously on the JS thread and returns its status directly; whitespace-only
        // text counts as empty.
        val value = text?.trim().orEmpty()
        if (value.isEmpty()) {
            return "fail:empty"
        }
        return try {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("share_link", value))
            "ok"
        } catch (e: Exception) {
            Log.e(TAG, "copyText error", e)
            "fail:${e.message ?: "unknown"}"
        }
    }

    /** 参数 JSON：{ "title","desc","link","imgUrl","scene":"friend"|"timeline" } */
    @JavascriptInterface
    fun shareWechatWebpage(jsonParams: String?) {
        Log.d(TAG, "shareWechatWebpage called")
        // A null argument becomes "", which is later reported as "missing_params".
        val params = jsonParams?.trim().orEmpty()
        mainHandler.post { doShareWechatWebpage(params) }
    }

    private fun doShareWechatWebpage(jsonParams: String) {
        // Runs on a new thread because the thumbnail may be downloaded; the SDK call is posted
        // back to the main thread.
        Thread {
            try {
                if (jsonParams.isEmpty()) {
                    callbackShareToJs(false, "missing_params")
                    return@Thread
                }
                val json = JSONObject(jsonParams)
                // Only a missing link fails; a blank title gets the default, and any scene other
                // than "timeline" shares to a chat session.
                val title = json.optString("title", "").trim().ifEmpty { "示例应用" }
                val desc = json.optString("desc", "").trim()
                val link = json.optString("link", "").trim()
                val imgUrl = json.optString("imgUrl", "").trim()
                val scene = json.optString("scene", "friend").trim().lowercase()
                if (link.isEmpty()) {
                    callbackShareToJs(false, "missing_link")
                    return@Thread
                }
                val sceneTimeline = scene == "timeline"
                val thumb = buildShareThumbBytes(imgUrl)

                mainHandler.post {
                    try {
                        // The WeChat API is created lazily if the page shares before anything else
                        // has initialized it.
                        if (!::wxApi.isInitialized) initWechatApi(activity)
                        if (!wxApi.isWXAppInstalled) {
                            callbackShareToJs(false, "wechat_not_installed")
                            return@post
                        }

                        val webpage = WXWebpageObject()
                        webpage.webpageUrl = link
                        val msg = WXMediaMessage(webpage)
                        // Title and description are cut to 512 and 1024 characters.
                        msg.title = title.take(512)
                        msg.description = desc.take(1024)
                        msg.thumbData = thumb

                        // Set before sendReq so handleWechatResp sends the response to the share
                        // callback; reset to KIND_PAY whenever the request fails to go out.
                        pendingWechatKind = KIND_SHARE

                        val req = SendMessageToWX.Req().apply {
                            // The timestamp suffix gives each request a distinct transaction
                            // string.
                            transaction = "webpage" + System.currentTimeMillis()
                            message = msg
                            this.scene = if (sceneTimeline) SendMessageToWX.Req.WXSceneTimeline
                            else SendMessageToWX.Req.WXSceneSession
                        }
                        val ok = wxApi.sendReq(req)
                        Log.d(TAG, "shareWechatWebpage sendReq=$ok scene=$scene")
                        if (!ok) {
                            pendingWechatKind = KIND_PAY
                            callbackShareToJs(false, "send_req_failed")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "shareWechatWebpage main error", e)
                        pendingWechatKind = KIND_PAY
                        callbackShareToJs(false, e.message ?: "unknown_error")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "shareWechatWebpage error", e)
                callbackShareToJs(false, e.message ?: "unknown_error")
            }
        }.start()
    }

    /** 下载封面并压缩为缩略图；无法下载时用内置图标兜底 */
    private fun buildShareThumbBytes(imgUrl: String): ByteArray? {
        // Only http(s) URLs are downloaded. Otherwise, or on failure, two bundled drawables are
        // tried in turn, and null is returned if neither decodes. Only the downloaded bitmap is
        // recycled here.
        var downloaded: Bitmap? = null
        if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
            downloaded = downloadBitmap(imgUrl)
        }
        val bitmap = downloaded
            ?: BitmapFactory.decodeResource(activity.resources, R.drawable.icon)
            ?: BitmapFactory.decodeResource(activity.resources, R.drawable.ic_brand_mark)
            ?: return null
        return try {
            compressThumb(bitmap)
        } finally {
            if (downloaded != null && !downloaded.isRecycled) {
                downloaded.recycle()
            }
        }
    }

    private fun downloadBitmap(url: String): Bitmap? {
        return try {
            // Connect and read each time out after 5 s. Any exception becomes null, and a stream
            // that does not decode also yields null.
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.instanceFollowRedirects = true
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.w(TAG, "downloadBitmap failed: $url", e)
            null
        }
    }

    /** 缩放到最长边 150px 内，逐步降低 JPEG 质量，直到不超过 32KB 或质量降到 20 以下 */
    private fun compressThumb(src: Bitmap): ByteArray {
        // Example: a 600×400 image gives scale 150/600 = 0.25, so 150×100. A 100×80 image has
        // scale 1, so the source bitmap is reused and not recycled.
        val maxDim = 150
        val w0 = src.width.coerceAtLeast(1)
        val h0 = src.height.coerceAtLeast(1)
        val scale = minOf(1f, maxDim.toFloat() / maxOf(w0, h0))
        val nw = (w0 * scale).toInt().coerceAtLeast(1)
        val nh = (h0 * scale).toInt().coerceAtLeast(1)
        val scaled = if (nw == w0 && nh == h0) src else Bitmap.createScaledBitmap(src, nw, nh, true)
        try {
            var quality = 80
            var bytes: ByteArray
            // Qualities tried are 80, 70, 60, 50, 40, 30 and 20, stopping at the first result of
            // at most 32 KB. The result from quality 20 is returned even if it is still larger.
            do {
                val bos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                bytes = bos.toByteArray()
                quality -= 10
            } while (bytes.size > WECHAT_THUMB_MAX_BYTES && quality >= 20)
            return bytes
        } finally {
            // Only a scaled copy made here is recycled; the caller owns src.
            if (scaled !== src && !scaled.isRecycled) {
                scaled.recycle()
            }
        }
    }

    private fun doLoginWechat(state: String) {
        try {
            if (!::wxApi.isInitialized) initWechatApi(activity)
            if (!wxApi.isWXAppInstalled) {
                callbackLoginToJs(false, "wechat_not_installed")
                return
            }
            // Marked before sendReq so the SendAuth response is routed to the login callback;
            // reset to pay if sending fails or throws.
            pendingWechatKind = KIND_LOGIN
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                this.state = state.trim().ifEmpty { "app_login" }
            }
            val ok = wxApi.sendReq(req)
            Log.d(TAG, "loginWechat sendReq=$ok")
            if (!ok) {
                pendingWechatKind = KIND_PAY
                callbackLoginToJs(false, "send_req_failed")
            }
        } catch (e: Exception) {
            Log.e(TAG, "loginWechat error", e)
            pendingWechatKind = KIND_PAY
            callbackLoginToJs(false, e.message ?: "unknown_error")
        }
    }


    /**
     * The kind is reset to pay first, so responses after a pay request go to __onNativePayResult__
     * unless their type says otherwise.
     */
    private fun doPayWechat(jsonParams: String) {
        pendingWechatKind = KIND_PAY
        try {
            val json = JSONObject(jsonParams)
            val appId = json.optString("appId", "").trim()
            val partnerId = json.optString("partnerId", "").trim()
            val prepayId = normalizePrepayId(json.optString("prepayId", ""))
            val nonceStr = json.optString("nonceStr", "").trim()
            val timeStamp = json.optString("timeStamp", "").trim()
            // Accepts the signature under either "sign" or "paySign".
            val sign = json.optString("sign", "").trim().ifEmpty {
                json.optString("paySign", "").trim()
            }

            // Checks run in order and stop at the first failure, each with its own detail code.
            if (appId.isEmpty() || partnerId.isEmpty() || prepayId.isEmpty()) {
                callbackToJs("wechat", false, "missing_required_params")
                return
            }
            if (sign.isEmpty() || nonceStr.isEmpty() || timeStamp.isEmpty()) {
                callbackToJs("wechat", false, "missing_sign_or_timestamp")
                return
            }

            // The request must name the same app ID this bridge registers; the PayReq always uses
            // the constant.
            if (appId != WECHAT_APP_ID) {
                Log.e(
                    TAG,
                    "payWechat appId mismatch: expected=$WECHAT_APP_ID got=$appId",
                )
                callbackToJs("wechat", false, "appid_mismatch")
                return
            }

            // The API is created and registered again on every payment; a false return from
            // registerApp is only logged.
            wxApi = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, false)
            val registerOk = wxApi.registerApp(WECHAT_APP_ID)
            if (!registerOk) {
                Log.w(TAG, "registerApp returned false for appId=$WECHAT_APP_ID")
            }
            if (!wxApi.isWXAppInstalled) {
                callbackToJs("wechat", false, "wechat_not_installed")
                return
            }

            // Example: "1234567890123" becomes "1234567890"; a 12-digit value is passed on
            // unchanged.
            val normalizedTs = normalizeWechatTimestamp(timeStamp)
            val req = PayReq().apply {
                this.appId = WECHAT_APP_ID
                this.partnerId = partnerId
                this.prepayId = prepayId
                this.nonceStr = nonceStr
                this.timeStamp = normalizedTs
                this.packageValue = "Sign=WXPay"
                this.sign = sign
            }
            // Only the first 8 characters of prepayId and the length of the signature are logged.
            Log.d(
                TAG,
                "payWechat sendReq appId=$WECHAT_APP_ID partnerId=$partnerId " +
                    "prepayId=${prepayId.take(8)}… len=${prepayId.length} ts=$normalizedTs " +
                    "signLen=${sign.length} registerOk=$registerOk",
            )
            // On success no callback is sent here; the result arrives later through
            // handleWechatIntent.
            if (!wxApi.sendReq(req)) {
                callbackToJs("wechat", false, "send_req_failed")
                return
            }
        } catch (e: Exception) {
            Log.e(TAG, "payWechat error", e)
            callbackToJs("wechat", false, e.message ?: "unknown_error")
        }
    }

    /** 去掉 prepayId 可能带有的 "prepay_id=" 前缀 */
    private fun normalizePrepayId(raw: String): String {
        // Example: " PREPAY_ID=wx123 " becomes "wx123", matched case-insensitively.
        var p = raw.trim()
        if (p.startsWith("prepay_id=", ignoreCase = true)) {
            p = p.substring("prepay_id=".length).trim()
        }
        return p
    }

    /** 只取数字：13 位及以上截取前 10 位（秒级），10 位原样返回，否则返回原值 */
    private fun normalizeWechatTimestamp(raw: String): String {
        // Non-digits are dropped before counting, so "12345-67890" returns "1234567890"; other
        // lengths return the raw input with its non-digits.
        val digits = raw.filter { it.isDigit() }
        return when {
            digits.length >= 13 -> digits.substring(0, 10)
            digits.length == 10 -> digits
            else -> raw
        }
    }

    /**
     * A blank order string is reported right away on the calling thread. payV2 returns only once
     * its result map is ready, so it runs on its own thread.
     */
    @JavascriptInterface
    fun payAlipay(orderStr: String) {
        Log.d(TAG, "payAlipay called, orderStr length=${orderStr.length}")
        if (orderStr.isBlank()) {
            callbackToJs("alipay", false, "empty_order_str")
            return
        }
        Thread {
            try {
                val result = PayTask(activity).payV2(orderStr, true)
                // A missing status becomes "", which the else branch passes on as the detail;
                // "8000" is reported as success with detail "processing".
                val resultStatus = result["resultStatus"] ?: ""
                Log.d(TAG, "payAlipay result: resultStatus=$resultStatus")
                when (resultStatus) {
                    "9000" -> callbackToJs("alipay", true, "")
                    "8000" -> callbackToJs("alipay", true, "processing")
                    "6001" -> callbackToJs("alipay", false, "user_cancel")
                    "6002" -> callbackToJs("alipay", false, "network_error")
                    else -> callbackToJs("alipay", false, resultStatus)
                }
            } catch (e: Exception) {
                Log.e(TAG, "payAlipay error", e)
                callbackToJs("alipay", false, e.message ?: "unknown_error")
            }
        }.start()
    }

    /**
     * Entry point for WeChat SDK responses, for pay, login and share alike.
     */
    fun handleWechatResp(resp: BaseResp?) {
        if (resp == null) {
            // With no response, the routing falls back to the kind of request last sent.
            when (pendingWechatKind) {
                KIND_LOGIN -> callbackLoginToJs(false, "null_resp")
                KIND_SHARE -> {
                    pendingWechatKind = KIND_PAY
                    callbackShareToJs(false, "null_resp")
                }
                else -> callbackToJs("wechat", false, "null_resp")
            }
            return
        }
        Log.d(
            TAG,
            "wechat onResp: type=${resp.type} errCode=${resp.errCode} errStr=${resp.errStr} " +
                "kind=$pendingWechatKind"
        )
        // 先按 resp 类型判断，再按当前待处理的请求类型判断
        if (resp is SendAuth.Resp || pendingWechatKind == KIND_LOGIN) {
            pendingWechatKind = KIND_PAY
            handleLoginResp(resp)
            return
        }
        if (resp is SendMessageToWX.Resp || pendingWechatKind == KIND_SHARE) {
            pendingWechatKind = KIND_PAY
            val (ok, detail) = formatWechatPayResult(resp)
            callbackShareToJs(ok, detail)
            return
        }
        // A generic failure only adds a diagnostic log; the page still gets the normal result.
        if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
            logWechatPayFailureHints()
        }
        val (ok, detail) = formatWechatPayResult(resp)
        callbackToJs("wechat", ok, detail)
    }

    /**
     * Unlike login and pay, share results have no pending slot or retries; they are dropped if the
     * activity is finishing. JSONObject.quote makes detail a valid JS string literal.
     */
    private fun callbackShareToJs(success: Boolean, detail: String) {
        val js = "javascript:(function(){var fn=window.__onNativeWechatShareResult__;" +
            "if(fn){fn($success,${JSONObject.quote(detail)});}})()"
        mainHandler.post {
            if (activity.isFinishing || activity.isDestroyed) return@post
            webView.evaluateJavascript(js) { _ ->
                Log.d(TAG, "share callback delivered: success=$success detail=$detail")
            }
        }
    }

    /**
     * Success needs a non-blank auth code, which becomes the detail; other errors become
     * "wechat_err:<code>[:<errStr>]".
     */
    private fun handleLoginResp(resp: BaseResp) {
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val auth = resp as? SendAuth.Resp
                val code = auth?.code?.trim().orEmpty()
                if (code.isEmpty()) {
                    callbackLoginToJs(false, "empty_code")
                } else {
                    callbackLoginToJs(true, code)
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> callbackLoginToJs(false, "user_cancel")
            else -> {
                val msg = resp.errStr?.trim().orEmpty()
                callbackLoginToJs(
                    false,
                    if (msg.isNotEmpty()) "wechat_err:${resp.errCode}:$msg" else "wechat_err:${resp.errCode}",
                )
            }
        }
    }

    /**
     * A single slot: a newer login result overwrites one not yet delivered.
     */
    private var pendingLoginJs: Boolean = false
    private var pendingLoginSuccess: Boolean = false
    private var pendingLoginDetail: String = ""
    private var loginDeliverAttempts: Int = 0

    private fun callbackLoginToJs(success: Boolean, detail: String) {
        pendingLoginJs = true
        pendingLoginSuccess = success
        pendingLoginDetail = detail
        loginDeliverAttempts = 0
        deliverPendingLoginCallback()
    }

    /**
     * Returns early while the activity is finishing, leaving the slot set for
     * flushPendingCallback. The slot is cleared when the script is handed to the WebView, so a
     * flush before the page reports back does not run it again.
     */
    private fun deliverPendingLoginCallback() {
        if (!pendingLoginJs) return
        if (activity.isFinishing || activity.isDestroyed) return
        webView.post {
            if (!pendingLoginJs) return@post
            if (!webView.isAttachedToWindow) {
                scheduleLoginCallbackRetry()
                return@post
            }
            val js = "javascript:(function(){var fn=window.__onNativeWechatLoginResult__;" +
                "if(fn){fn($pendingLoginSuccess,${JSONObject.quote(pendingLoginDetail)});}})()"
            pendingLoginJs = false
            webView.evaluateJavascript(js) { _ ->
                Log.d(
                    TAG,
                    "login callback delivered: success=$pendingLoginSuccess detail=$pendingLoginDetail",
                )
            }
        }
    }

    /**
     * With a limit of 10, a detached WebView gets up to 9 delayed retries about 120 ms apart
     * before the result is dropped.
     */
    private fun scheduleLoginCallbackRetry() {
        loginDeliverAttempts++
        if (loginDeliverAttempts >= MAX_CALLBACK_DELIVER_ATTEMPTS) {
            Log.e(TAG, "login callback delivery failed after $loginDeliverAttempts attempts")
            pendingLoginJs = false
            return
        }
        mainHandler.postDelayed({ deliverPendingLoginCallback() }, CALLBACK_RETRY_DELAY_MS)
    }

    /**
     * Also used for share results. Example: errCode 5 with errStr "x" becomes (false,
     * "wechat_err:5:x"), and ERR_OK becomes (true, "").
     */
    private fun formatWechatPayResult(resp: BaseResp): Pair<Boolean, String> {
        val errStr = resp.errStr?.trim().orEmpty()
        return when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> Pair(true, "")
            BaseResp.ErrCode.ERR_USER_CANCEL -> Pair(false, "user_cancel")
            // The -1 in the detail text is written literally, not read from errCode.
            BaseResp.ErrCode.ERR_COMM -> {
                val detail = if (errStr.isNotEmpty()) {
                    "wechat_err:-1:$errStr"
                } else {
                    "wechat_err:-1"
                }
                Pair(false, detail)
            }
            else -> {
                val detail = if (errStr.isNotEmpty()) {
                    "wechat_err:${resp.errCode}:$errStr"
                } else {
                    "wechat_err:${resp.errCode}"
                }
                Pair(false, detail)
            }
        }
    }

    /**
     * Logs the app ID, package name and signing certificate MD5 to help diagnose failures; it has
     * no other effect.
     */
    private fun logWechatPayFailureHints() {
        val sigMd5 = readAppSignatureMd5()
        Log.w(
            TAG,
            "WeChat pay errCode=-1 (generic failure). Check: " +
                "① merchant binds AppID $WECHAT_APP_ID; " +
                "② open platform package=${activity.packageName} signature MD5=$sigMd5; " +
                "③ backend wechat_pay.app_appid + APP trade_type; " +
                "④ WeChat UI message when pay sheet opened (often 商家未配置/签名不一致)",
        )
    }

    /**
     * API 28 and later read the first signer from signingInfo; older versions use the deprecated
     * signatures field. Any failure, or no certificate, gives "unknown".
     */
    private fun readAppSignatureMd5(): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = activity.packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
                pi.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val sig =
                    activity.packageManager.getPackageInfo(
                        activity.packageName,
                        PackageManager.GET_SIGNATURES,
                    ).signatures?.firstOrNull()
                sig?.toByteArray()
            }
            if (bytes == null) return "unknown"
            // Each digest byte becomes two lowercase hex digits, e.g. 0x0A becomes "0a".
            digest.digest(bytes).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.w(TAG, "readAppSignatureMd5 failed", e)
            "unknown"
        }
    }

    /**
     * If wxApi was never initialized, the access throws, and the error is reported on the pay
     * channel.
     */
    fun handleWechatIntent(intent: Intent?) {
        if (intent == null) return
        try {
            wxApi.handleIntent(
                intent,
                object : IWXAPIEventHandler {
                    // Requests coming from WeChat are ignored; only responses are handled.
                    override fun onReq(req: BaseReq) {}
                    override fun onResp(resp: BaseResp) {
                        handleWechatResp(resp)
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "handleWechatIntent error", e)
            callbackToJs("wechat", false, e.message ?: "intent_handle_error")
        }
    }

    /**
     * Replaces any undelivered pay result and restarts the attempt count.
     */
    private fun callbackToJs(channel: String, success: Boolean, detail: String) {
        pendingJsCallback = PendingJsCallback(channel, success, detail)
        deliverAttempts = 0
        deliverPendingCallback()
    }

    /**
     * The JS text is built from the snapshot taken now; the slot is cleared when the script is
     * handed to the WebView, so a flush before the page reports back does not run it again.
     */
    private fun deliverPendingCallback() {
        val pending = pendingJsCallback ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        val js = buildCallbackJs(pending)
        webView.post {
            if (pendingJsCallback !== pending) return@post
            if (!webView.isAttachedToWindow) {
                scheduleCallbackRetry()
                return@post
            }
            pendingJsCallback = null
            webView.evaluateJavascript(js) { _ ->
                Log.d(
                    TAG,
                    "callback delivered: channel=${pending.channel}, success=${pending.success}, detail=${pending.detail}",
                )
            }
        }
    }

    private fun scheduleCallbackRetry() {
        deliverAttempts++
        if (deliverAttempts >= MAX_CALLBACK_DELIVER_ATTEMPTS) {
            Log.e(TAG, "callback delivery failed after $deliverAttempts attempts")
            pendingJsCallback = null
            return
        }
        mainHandler.postDelayed({ deliverPendingCallback() }, CALLBACK_RETRY_DELAY_MS)
    }

    /**
     * Example: ("wechat", false, "user_cancel") produces fn("wechat",false,"user_cancel").
     */
    private fun buildCallbackJs(pending: PendingJsCallback): String {
        return "javascript:(function(){var fn=window.__onNativePayResult__;" +
            "if(fn){fn(${JSONObject.quote(pending.channel)},${pending.success},${JSONObject.quote(pending.detail)});}})()"
    }

    private data class PendingJsCallback(
        val channel: String,
        val success: Boolean,
        val detail: String,
    )

    /**
     * The kind of WeChat request in flight; it defaults to pay, which every failure and every
     * routed response returns to.
     */
    private var pendingWechatKind: String = KIND_PAY

    private var pendingJsCallback: PendingJsCallback? = null

    private var deliverAttempts: Int = 0

    /**
     * Used to move work from JS and worker threads onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "PaymentBridge"
        // Used to create and register the API and compared against the appId in payment
        // parameters.
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        private const val CALLBACK_RETRY_DELAY_MS = 120L
        private const val MAX_CALLBACK_DELIVER_ATTEMPTS = 10
        /** 微信 AppMessage 缩略图上限约 32KB */
        private const val WECHAT_THUMB_MAX_BYTES = 32_768
        private const val KIND_PAY = "pay"
        private const val KIND_LOGIN = "login"
        private const val KIND_SHARE = "share"
        // 5 × 1024 × 1024 = 5,242,880 bytes; it applies to the reported size, the streamed copy
        // and the base64 read.
        private const val RESUME_MAX_BYTES = 5 * 1024 * 1024

        /** Also used by WebViewFileChooserHelper, which answers the same callback. */
        internal fun noteImagePreparedJs(allowed: Boolean): String {
            // The callback is read and then deleted, so each registration fires at most once;
            // allowed is written in as the literal true or false.
            return """
            (function(){
              try {
                var cb = window.__onNoteImageUploadPrepared__;
                delete window.__onNoteImageUploadPrepared__;
                if (cb) { cb($allowed); }
              } catch (e) {}
            })();
            """.trimIndent()
        }
    }
}
