/*
 * Builds the player component the way the Weex host does, constructor and then createView, over a
 * MainActivity, and checks how loading a vid waits for layout. Time moves with idleFor on the main
 * looper, so delays and timeouts run without real waiting. health() calls one component method
 * with a fresh Answers and returns its single answer.
 */
package com.jalmetia.www.uniplugin

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alibaba.fastjson.JSONObject
import com.jalmetia.www.MainActivity
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.bridge.JSCallback
import com.taobao.weex.ui.action.BasicComponentData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player component as the Weex host builds and calls it. */
@RunWith(RobolectricTestRunner::class)
class BzPolyvVodComponentTest {
    class Answers : JSCallback {
        val all = mutableListOf<JSONObject>()
        override fun invoke(data: Any?) {
            all.add(data as JSONObject)
        }
        override fun invokeAndKeepAlive(data: Any?) = invoke(data)
    }

    private lateinit var content: ViewGroup
    private lateinit var component: BzPolyvVodComponent

    @Before
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        content = activity.findViewById(android.R.id.content)!!
        component = BzPolyvVodComponent(WXSDKInstance(activity), null, BasicComponentData())
        component.createView()
    }

    /**
     * idleFor advances the looper clock and runs every task due within that span.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun health(event: JSONObject = JSONObject(), call: (JSONObject, JSCallback) -> Unit = component::getPlaybackHealth): JSONObject {
        val answers = Answers()
        call(event, answers)
        return answers.all.single()
    }

    @Test
    fun vidLoadsOnceLaidOutAndPlaybackRecovers() {
        val answers = Answers()
        // Until the host view is laid out in a window, the vid is not loaded and no answer comes,
        // even after 500 ms.
        component.setVid(JSONObject().fluentPut("vid", "v1"), answers)
        idleFor(500)
        assertTrue(answers.all.isEmpty())
        // Attaching at 320×180 px lets the pending load finish within 200 ms and answer with the
        // vid.
        content.addView(component.hostView, FrameLayout.LayoutParams(320, 180))
        idleFor(200)
        assertEquals(listOf(JSONObject().fluentPut("vid", "v1")), answers.all)

        val loaded = health()
        assertEquals(false, loaded["ready"])
        assertEquals(true, loaded["prepared"])
        assertEquals(false, loaded["playing"])
        assertEquals(1f, loaded["volume"])

        (component.hostView.videoView.renderView as TextureView).setSurfaceTexture(SurfaceTexture(1))
        // With a surface on the render view, recovery seeks to the given 30 seconds and starts
        // playing.
        val recovered = health(JSONObject().fluentPut("seconds", 30), component::recoverPreparedPlayback)
        assertEquals(true, recovered["ready"])
        assertEquals(true, recovered["playing"])
        assertEquals(30, recovered["position"])

        // After destroy, health no longer reports prepared.
        component.destroy()
        assertFalse(health().containsKey("prepared"))
    }

    @Test
    fun vidTimesOutWithoutWindowAndStopsOnDestroy() {
        val answers = Answers()
        component.setVid(JSONObject().fluentPut("vid", "v1"), answers)
        // Never attached, the load gives up within 12.1 s with the window-not-ready message.
        idleFor(12_100)
        assertEquals("播放窗口未就绪，请重试", answers.all.single()["errMsg"])

        component.setVid(JSONObject().fluentPut("vid", "v2"), answers)
        // onActivityDestroy cancels the pending load, so attaching afterwards neither loads nor
        // answers, and recovery reports not ready.
        component.onActivityDestroy()
        content.addView(component.hostView, FrameLayout.LayoutParams(320, 180))
        idleFor(12_100)
        assertEquals(1, answers.all.size)
        assertEquals(false, health(JSONObject(), component::recoverPreparedPlayback)["ready"])
    }
}
