/*
 * Stand-in for the Polyv player SDK (not published): the view a player renders into.
 */
package com.easefun.polyv.mediasdk.example.widget.media;

public interface IRenderView {
}
