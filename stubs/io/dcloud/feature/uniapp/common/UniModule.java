/*
 * Stand-in for the uni-app native plug-in API (not published): base of a module. The host sets
 * mUniSDKInstance and calls onActivityDestroy when its activity ends.
 */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public abstract class UniModule {
    public WXSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }
}
