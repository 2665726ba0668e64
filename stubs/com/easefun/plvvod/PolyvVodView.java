/*
 * Stand-in for the Polyv uni-app video plug-in (not published): the component's host view, which
 * holds the player view.
 */
package com.easefun.plvvod;

import android.content.Context;
import android.widget.FrameLayout;

import com.easefun.polyvsdk.video.PolyvVideoView;

public class PolyvVodView extends FrameLayout {
    private final PolyvVideoView videoView;

    public PolyvVodView(Context context) {
        super(context);
        videoView = new PolyvVideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PolyvVideoView getVideoView() {
        return videoView;
    }
}
