/*
 * Stand-in for the WeChat Open SDK: WeChat's answer; errCode 0 means done.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
