/*
 * Stand-in for the Weex SDK (not published): a container component, the parent of a component.
 */
package com.taobao.weex.ui.component;

public class WXVContainer {
}
