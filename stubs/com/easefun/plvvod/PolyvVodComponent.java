/*
 * Stand-in for the Polyv uni-app video plug-in (not published): the Weex component that page
 * script drives. The host builds it, then calls createView; its calls act on the stand-in player
 * view, which fetches nothing.
 */
package com.easefun.plvvod;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

public class PolyvVodComponent {
    private final WXSDKInstance instance;
    private PolyvVodView hostView;

    public PolyvVodComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicData) {
        this.instance = instance;
    }

    /** Called by the host when it builds the component's view. */
    public PolyvVodView createView() {
        hostView = initComponentHostView(instance.getContext());
        return hostView;
    }

    protected PolyvVodView initComponentHostView(Context context) {
        return new PolyvVodView(context);
    }

    public PolyvVodView getHostView() {
        return hostView;
    }

    /** Loads the video named by event's "vid" and answers with that id. */
    public void setVid(JSONObject event, JSCallback callback) {
        String vid = event == null ? null : event.getString("vid");
        hostView.getVideoView().setVid(vid);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("vid", vid);
            callback.invoke(result);
        }
    }

    public void getVolume(JSONObject event, JSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("volume", hostView == null ? 0f : hostView.getVideoView().getVolume());
        if (callback != null) callback.invoke(result);
    }

    public void setVolume(JSONObject event, JSCallback callback) {
        if (hostView != null) hostView.getVideoView().setVolume(event.getFloatValue("volume"));
        if (callback != null) getVolume(event, callback);
    }

    public void destroy() {
        if (hostView != null) hostView.getVideoView().release();
    }

    public void onActivityDestroy() {
        destroy();
    }
}
