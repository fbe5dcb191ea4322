/*
 * Stand-in for the WeChat Open SDK (a client of the WeChat app and of WeChat Pay, which can't be
 * had here): the kinds of answer WeChat sends back.
 */
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;
}
