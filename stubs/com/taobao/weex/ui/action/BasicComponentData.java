/*
 * Stand-in for the Weex SDK (not published): the description the host builds a component from.
 */
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
