/*
 * Stand-in for the WeChat Open SDK: a message to share; b is its title, c its description and h
 * its tag (names kept as the app calls them).
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public IMediaObject mediaObject;
    public byte[] thumbData;
    public String b;
    public String c;
    public String h;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
