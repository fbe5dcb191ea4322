/*
 * Stand-in for the WeChat Open SDK: a shared web page.
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements IMediaObject {
    public String webpageUrl;
}
