/*
 * Stand-in for the Weex SDK (host of uni-app components, not published): the page instance that
 * modules and components belong to.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
