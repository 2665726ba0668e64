/*
 * Stand-in for the Polyv player SDK (not published). Polyv videos cannot be fetched here, so this
 * plain view only keeps the state its calls set: the video id, prepared and playing, position,
 * volume and the surface listener. It makes no network call and decodes nothing, so the video
 * size stays 0.
 */
package com.easefun.polyvsdk.video;

import android.content.Context;
import android.widget.FrameLayout;

import com.easefun.polyv.mediasdk.example.widget.media.IRenderView;
import com.easefun.polyv.mediasdk.example.widget.media.IjkVideoView;
import com.easefun.polyv.mediasdk.example.widget.media.TextureRenderView;

public class PolyvVideoView extends FrameLayout {
    private final TextureRenderView renderView;
    private IjkVideoView.OnSurfaceUpdateListener surfaceUpdateListener;
    private String vid;
    private boolean playing;
    private long positionMs;
    private float volume = 1f;

    public PolyvVideoView(Context context) {
        super(context);
        renderView = new TextureRenderView(context);
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A new source starts prepared at position 0, paused. */
    public void setVid(String vid) {
        this.vid = vid;
        playing = false;
        positionMs = 0;
    }

    public boolean isInPlaybackState() {
        return vid != null && !vid.isEmpty();
    }

    public void start() {
        if (isInPlaybackState()) playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long ms) {
        if (isInPlaybackState()) positionMs = Math.max(0, ms);
    }

    public int getCurrentPosition() {
        return (int) positionMs;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public void setOnSurfaceUpdateListener(IjkVideoView.OnSurfaceUpdateListener listener) {
        surfaceUpdateListener = listener;
    }

    public IRenderView getRenderView() {
        return renderView;
    }

    /** Stops playback and drops the source. */
    public void release() {
        playing = false;
        vid = null;
        positionMs = 0;
    }
}
