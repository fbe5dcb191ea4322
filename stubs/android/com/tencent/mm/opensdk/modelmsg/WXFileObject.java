/*
 * Stand-in for the WeChat Open SDK: a shared file.
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXFileObject implements IMediaObject {
    public final String filePath;

    public WXFileObject(String filePath) {
        this.filePath = filePath;
    }
}
