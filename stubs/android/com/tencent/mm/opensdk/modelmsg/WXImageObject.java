/*
 * Stand-in for the WeChat Open SDK: a shared picture; b is where it lies (name kept as the app
 * calls it).
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject implements IMediaObject {
    public String b;
}
