/*
 * Stand-in for the WeChat Open SDK: what a shared message carries.
 */
package com.tencent.mm.opensdk.modelmsg;

public interface IMediaObject {
}
