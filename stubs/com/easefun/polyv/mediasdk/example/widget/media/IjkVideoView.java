/*
 * Stand-in for the Polyv player SDK (not published): holds the listener told of each rendered
 * frame.
 */
package com.easefun.polyv.mediasdk.example.widget.media;

public final class IjkVideoView {
    public interface OnSurfaceUpdateListener {
        void onSurfaceUpdate();
    }

    private IjkVideoView() {
    }
}
