/*
 * Wraps a video-on-demand player component so that a source loads only once its host view is laid
 * out and visible, and reports playback health to script callers. setVid bumps a generation
 * counter and polls on the main thread every 100 ms for up to 12 s, so a newer setVid or a
 * teardown cancels older polls. A shared surface-update listener counts rendered frames into
 * renderedFrames while no load is pending. getPlaybackHealth reads that count together with player
 * state and volume. recoverPreparedPlayback seeks, sets full volume and starts a prepared player,
 * then answers with the same report.
 */
package com.jalmetia.www.uniplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.easefun.plvvod.PolyvVodComponent;
import com.easefun.plvvod.PolyvVodView;
import com.easefun.polyv.mediasdk.example.widget.media.IRenderView;
import com.easefun.polyv.mediasdk.example.widget.media.IjkVideoView;
import com.easefun.polyv.mediasdk.example.widget.media.TextureRenderView;
import com.easefun.polyvsdk.video.PolyvVideoView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

public class BzPolyvVodComponent extends PolyvVodComponent {

    /**
     * Every setVid retry is posted here on the main thread; teardown clears this whole queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IjkVideoView.OnSurfaceUpdateListener frameListener;
    /**
     * Reset to 0 by each setVid, so the count covers frames since the latest load only.
     */
    private volatile int renderedFrames;
    /**
     * Bumped by each setVid and by both teardown paths; a pending poll whose captured value no
     * longer matches stops itself.
     */
    private int loadGeneration;
    /**
     * True from setVid until the parent load returns; meanwhile frames are not counted and health
     * reports ready as false.
     */
    private boolean sourceLoading;
    private boolean disposed;
    /**
     * Last render view given the listener, so repeated binds skip a view already wired.
     */
    private Object observedRender;

    public BzPolyvVodComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicData) {
        super(instance, parent, basicData);
    }

    @Override
    protected PolyvVodView initComponentHostView(Context context) {
        PolyvVodView view = super.initComponentHostView(context);
        bindFrameObserver(view.getVideoView());
        return view;
    }

    /**
     * Creates the listener once and reuses it, attaching it to the video view on every call and to
     * a texture render view only when that view differs from the last one observed.
     */
    private void bindFrameObserver(PolyvVideoView videoView) {
        if (frameListener == null) {
            frameListener = () -> {
                // A frame counts only when no load is pending, the component is alive, the player
                // is playing and both video dimensions are non-zero.
                if (!sourceLoading && !disposed && videoView.isPlaying()
                        && videoView.getVideoWidth() > 0 && videoView.getVideoHeight() > 0) {
                    renderedFrames++;
                }
            };
        }
        videoView.setOnSurfaceUpdateListener(frameListener);
        IRenderView renderView = videoView.getRenderView();
        if (renderView instanceof TextureRenderView
                && renderView != observedRender) {
            ((TextureRenderView) renderView)
                    .setOnSurfaceUpdateListener(frameListener);
            observedRender = renderView;
        }
    }

    /**
     * The gate setVid waits on: attached, shown and non-zero size, but no surface check, unlike
     * ready().
     */
    private boolean hostReady() {
        PolyvVodView host = getHostView();
        return !disposed && host != null && host.isAttachedToWindow() && host.isShown()
                && host.getWidth() > 0 && host.getHeight() > 0;
    }

    /**
     * Depth-first search for a visible, sized drawing surface: a TextureView must be available and
     * a SurfaceView's surface valid. Groups recurse into their children, and any other leaf gives
     * false.
     */
    private boolean hasSurface(View view) {
        if (view == null || !view.isAttachedToWindow() || !view.isShown()
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        if (view instanceof TextureView) {
            return ((TextureView) view).isAvailable();
        }
        if (view instanceof SurfaceView) {
            Surface surface = ((SurfaceView) view).getHolder().getSurface();
            return surface.isValid();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasSurface(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    private boolean ready() {
        PolyvVodView host = getHostView();
        return !disposed && host != null && hasSurface(host);
    }

    @JSMethod(uiThread = true)
    @Override
    public void setVid(JSONObject event, JSCallback callback) {
        // The captured generation lets a later setVid or teardown end this poll at its next run.
        int generation = ++loadGeneration;
        renderedFrames = 0;
        sourceLoading = true;
        // At 100 ms per retry, the 12000 ms limit allows about 120 attempts.
        long deadline = SystemClock.uptimeMillis() + 12000L;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed || generation != loadGeneration) return;
                if (hostReady()) {
                    renderedFrames = 0;
                    // The source loads through the parent only here; the rebind then wires a
                    // render view that differs from the last one observed.
                    BzPolyvVodComponent.super.setVid(event, callback);
                    sourceLoading = false;
                    bindFrameObserver(getHostView().getVideoView());
                    return;
                }
                // On timeout the caller gets an errMsg object, the source is never loaded and
                // sourceLoading stays true.
                if (SystemClock.uptimeMillis() >= deadline) {
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("errMsg", "播放窗口未就绪，请重试");
                        callback.invoke(result);
                    }
                    return;
                }
                PolyvVodView host = getHostView();
                if (host != null) {
                    // Forces another layout pass so the host may gain size before the next check.
                    host.requestLayout();
                    host.invalidate();
                }
                handler.postDelayed(this, 100L);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void getPlaybackHealth(JSONObject event, JSCallback callback) {
        if (callback == null) return;
        JSONObject status = new JSONObject();
        // ready needs a live surface and no pending load; player fields below are added only when
        // a video view exists and the component is alive.
        status.put("ready", ready() && !sourceLoading);
        status.put("frames", renderedFrames);
        PolyvVideoView videoView = getHostView() == null ? null : getHostView().getVideoView();
        if (videoView != null && !disposed) {
            bindFrameObserver(videoView);
            status.put("prepared", videoView.isInPlaybackState());
            status.put("playing", videoView.isPlaying());
            // Milliseconds become whole seconds, floored at 0; for example, 12345 ms gives 12.
            status.put("position", Math.max(0, videoView.getCurrentPosition() / 1000));
            status.put("videoWidth", videoView.getVideoWidth());
            status.put("videoHeight", videoView.getVideoHeight());
        }
        // The reply is sent only from this volume callback, merging volume into the same status
        // object.
        super.getVolume(new JSONObject(), new JSCallback() {
            @Override
            public void invoke(Object data) {
                if (data instanceof JSONObject) {
                    status.put("volume", ((JSONObject) data).getFloatValue("volume"));
                }
                callback.invoke(status);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void recoverPreparedPlayback(JSONObject event, JSCallback callback) {
        PolyvVodView host = getHostView();
        // Without a surface, a host or a prepared player, it only reports health.
        if (!ready() || host == null || !host.getVideoView().isInPlaybackState()) {
            getPlaybackHealth(event, callback);
            return;
        }
        PolyvVideoView videoView = host.getVideoView();
        // A null event or a negative value means 0; seekTo takes milliseconds, so 30 becomes
        // 30000.
        int seconds = event == null ? 0 : Math.max(0, event.getIntValue("seconds"));
        videoView.seekTo(seconds * 1000L);
        JSONObject volume = new JSONObject();
        volume.put("volume", 1);
        setVolume(volume, null);
        videoView.start();
        getPlaybackHealth(event, callback);
    }

    @Override
    public void destroy() {
        // Marking disposed and bumping the generation stops both a running poll and frame
        // counting, even if a callback was already dequeued.
        disposed = true;
        loadGeneration++;
        handler.removeCallbacksAndMessages(null);
        super.destroy();
    }

    @Override
    public void onActivityDestroy() {
        // Same teardown as destroy, for the activity's destruction.
        disposed = true;
        loadGeneration++;
        handler.removeCallbacksAndMessages(null);
        super.onActivityDestroy();
    }
}
