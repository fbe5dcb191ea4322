/*
 * Static entry points that each build a new RequestUtil, which makes its own client, and enqueue
 * it at once, with onSuccess or onFailure posted to the main thread by CallBackUtil. The shorter
 * overloads pass null headers to the longer ones.
 */
package com.daltatro.ips.blockchain.ui.okhttp;

import java.util.Map;

public class OkhttpUtil {

    public static void okHttpGet(String url, Map<String, String> params, CallBackUtil callBackUtil) {
        // The params, if any, are appended to the url as a query.
        new RequestUtil("GET", url, params, null, callBackUtil).execute();
    }

    public static void post(String url, Map<String, String> params,
                            CallBackUtil callBackUtil) {
        post(url, params, null, callBackUtil);
    }

    public static void post(String url, Map<String, String> params,
                            Map<String, String> headers, CallBackUtil callBackUtil) {
    new RequestUtil("POST", url, params, headers, callBackUtil).execute();
    }

    public static void postJson(String url, String params,
                                    CallBackUtil callBackUtil) {
        postJson(url, params, null, callBackUtil);
    }

    public static void postJson(String url, String params,
                                    Map<String, String> headers, CallBackUtil callBackUtil) {
     // The String argument selects the jsonBody constructor, so it is sent as an application/json
     // body; an empty string falls back to an empty form.
     new RequestUtil("POST", url, params, headers, callBackUtil).execute();
    }
}
