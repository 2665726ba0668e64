/*
 * Stand-in for the WeChat OpenSDK (not served by any registry): a shared webpage link.
 */
package com.tencent.mm.opensdk.modelmsg;

public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
