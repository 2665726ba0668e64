/*
 * Stand-in for the Polyv player SDK (not published): a TextureView render view that tells its
 * listener of each updated frame.
 */
package com.easefun.polyv.mediasdk.example.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class TextureRenderView extends TextureView implements IRenderView,
        TextureView.SurfaceTextureListener {
    private IjkVideoView.OnSurfaceUpdateListener surfaceUpdateListener;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setOnSurfaceUpdateListener(IjkVideoView.OnSurfaceUpdateListener listener) {
        surfaceUpdateListener = listener;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (surfaceUpdateListener != null) surfaceUpdateListener.onSurfaceUpdate();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }
}
