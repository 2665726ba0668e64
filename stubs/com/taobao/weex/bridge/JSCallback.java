/*
 * Stand-in for the Weex SDK (not published): the script callback of a component call.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
