/*
 * Stand-in for the WeChat Open SDK: a shared web page; a is its URL (name kept as the app calls it).
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements IMediaObject {
    public String a;
}
