/*
 * Drives the camera module over a resumed MainActivity. Setup adds a 200×160 px TextureView with a
 * surface to the content view and builds a frame that gives its screen rectangle in dp; the module
 * finds the preview from that frame. Answers records every callback payload in order, so tests can
 * check the sequence of answers, such as frozen then saved for one capture. The zoom applied is
 * read back from the preview's transform matrix.
 */
package com.jalmetia.www.uniplugin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Base64
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alibaba.fastjson.JSONObject
import com.jalmetia.www.MainActivity
import com.taobao.weex.WXSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera module as the uni-app host calls it, over the resumed MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BzCameraFrameModuleTest {
    /**
     * Keep-alive calls are recorded like final ones, so answers in several phases land in one
     * list.
     */
    class Answers : UniJSCallback {
        val all = mutableListOf<Map<*, *>>()
        override fun invoke(data: Any?) {
            all.add(data as Map<*, *>)
        }
        override fun invokeAndKeepAlive(data: Any?) = invoke(data)
    }

    private lateinit var activity: MainActivity
    private lateinit var preview: TextureView
    private lateinit var frame: JSONObject
    private val module = BzCameraFrameModule()

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        module.mUniSDKInstance = WXSDKInstance(activity)
        preview = TextureView(activity)
        activity.findViewById<ViewGroup>(android.R.id.content)!!
            .addView(preview, FrameLayout.LayoutParams(200, 160))
        shadowOf(Looper.getMainLooper()).idle()
        // Gives the preview a surface, as a live camera preview would have.
        preview.setSurfaceTexture(SurfaceTexture(1))
        val location = IntArray(2).also { preview.getLocationOnScreen(it) }
        val density = activity.resources.displayMetrics.density
        // Pixel location and size divided by density give dp; at density 2, for example, the
        // 200×160 px preview becomes a 100×80 frame.
        frame = JSONObject().fluentPut("left", location[0] / density).fluentPut("top", location[1] / density)
            .fluentPut("width", 200 / density).fluentPut("height", 160 / density)
    }

    private fun zoom(value: Double, answers: Answers = Answers()): Map<*, *> {
        // Copies the frame so the added zoom key stays out of the shared frame.
        module.setZoom(JSONObject(HashMap(frame)).fluentPut("zoom", value), answers)
        return answers.all.last()
    }

    /**
     * Reads the x scale of the preview's transform, which the module sets to the zoom factor.
     */
    private fun scaleOf(view: TextureView) = FloatArray(9).also { view.getTransform(null).getValues(it) }[Matrix.MSCALE_X]

    @Test
    fun watchOrientationReportsRotation() {
        val answers = Answers()
        module.watchOrientation(JSONObject().fluentPut("enabled", true), answers)
        // Enabling answers the current rotation at once; disabling adds no answer.
        assertEquals(listOf(mapOf("rotation" to 0)), answers.all)
        module.watchOrientation(JSONObject().fluentPut("enabled", false), answers)
        assertEquals(1, answers.all.size)
    }

    @Test
    fun zoomIsClampedAndReset() {
        // A zoom of 6 is clamped to 4 and scales the preview by that factor; 0.5 is raised to 1.
        assertEquals(mapOf("zoom" to 4f), zoom(6.0))
        assertEquals(4f, scaleOf(preview))
        assertEquals(mapOf("zoom" to 1f), zoom(0.5))
        zoom(2.0)
        // resetZoom runs without a callback and brings the scale back to 1.
        module.resetZoom(null)
        assertEquals(1f, scaleOf(preview))
    }

    @Test
    fun captureFreezesSavesAndReleases() {
        val answers = Answers()
        // The frozen answer comes at once; saved follows only after the file is written, so the
        // test polls for it.
        module.capture(JSONObject(frame), answers)
        assertEquals(mapOf("phase" to "frozen"), answers.all[0])
        val deadline = System.currentTimeMillis() + 10_000
        while (answers.all.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val saved = answers.all[1]
        assertEquals("saved", saved["phase"])
        assertTrue(File(saved["path"] as String).length() > 0)
        // A second capture while the first is held is refused with a busy message, and zoom
        // meanwhile answers that the camera is not ready.
        module.capture(JSONObject(frame), answers)
        assertEquals(mapOf("error" to "正在拍摄，请稍候"), answers.all[2])
        assertEquals(mapOf("error" to "相机未就绪"), zoom(2.0))
        // release frees the held capture, after which zoom works again.
        module.release(null)
        assertEquals(mapOf("zoom" to 2f), zoom(2.0))
    }

    @Test
    fun noCameraViewAnswersErrors() {
        // A top of 2000 dp moves the frame off the preview, so zoom and capture find no camera
        // view and answer with errors.
        frame.fluentPut("top", 2000)
        assertEquals(mapOf("error" to "当前相机不支持倍率切换"), zoom(2.0))
        val answers = Answers()
        module.capture(JSONObject(frame), answers)
        assertEquals(listOf(mapOf("error" to "未取得相机画面，请重新打开相机")), answers.all)
    }

    @Test
    fun cropImageWritesCroppedJpeg() {
        val jpeg = ByteArrayOutputStream().also {
            // The source is a 40×20 JPEG.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val image = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val answers = Answers()
        // x, y, w and h are fractions of the source: x 0.25 and w 0.5 of width 40 give a 20 px
        // crop starting at 10, and h 1 of height 20 gives 20.
        val rect = JSONObject().fluentPut("image", image).fluentPut("x", 0.25).fluentPut("y", 0)
            .fluentPut("w", 0.5).fluentPut("h", 1)
        module.cropImage(rect, answers)
        val result = answers.all[0]
        assertEquals(listOf(20, 20, 40, 20), listOf("width", "height", "sourceWidth", "sourceHeight").map { result[it] })
        val written = BitmapFactory.decodeFile(result["path"] as String)
        assertEquals(20, written.width)

        // With x 0.8 and w 0.5 the rect would end at 1.3 of the width, and it is refused.
        module.cropImage(JSONObject(HashMap(rect)).fluentPut("x", 0.8), answers)
        assertEquals(mapOf("error" to "选框范围无效，请重新调整"), answers.all[1])
        // A null image is answered with the missing-image message.
        module.cropImage(JSONObject(HashMap(rect)).fluentPut("image", null), answers)
        assertEquals(mapOf("error" to "缺少图片"), answers.all[2])
    }
}
