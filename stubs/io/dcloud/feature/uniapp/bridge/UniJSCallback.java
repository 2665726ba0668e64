/*
 * Stand-in for the uni-app native plug-in API (not published): the script callback of a module
 * call; invokeAndKeepAlive keeps it usable for later answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
