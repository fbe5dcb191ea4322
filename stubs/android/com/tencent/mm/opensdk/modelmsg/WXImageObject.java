/*
 * Stand-in for the WeChat Open SDK: a shared picture and where it lies.
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject implements IMediaObject {
    public String imagePath;
}
