/*
 * Runs an Alipay payment for an order string off the main thread and hands the parsed result back
 * on the main thread through AlipayCallBack. One shared instance, created on first use, serves all
 * callers.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Pays an Alipay order. PayTask blocks, so it runs on its own thread; the answer reaches the
 * callback on the main thread.
 */
public class AlipayUtils {
    private static AlipayUtils instance;

    public interface AlipayCallBack {
        void onPayResult(PayResult payResult);
    }

    /**
     * Synchronized so two threads asking at the same moment can't create two instances.
     */
    public static synchronized AlipayUtils getInstance() {
        if (instance == null) {
            instance = new AlipayUtils();
        }
        return instance;
    }

    public void pay(final Activity activity, final String orderInfo, final boolean showLoading, final AlipayCallBack callBack) {
        // Each call starts a new thread; payV2 blocks that thread until the payment screen
        // returns, and shows a loading view when showLoading is true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PayResult payResult = new PayResult(new PayTask(activity).payV2(orderInfo, showLoading));
                // Posting to the main looper lets the callback touch views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onPayResult(payResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Alipay's answer; resultStatus "9000" means paid.
     */
    public static class PayResult {
        private final String resultStatus;

        public PayResult(Map<String, String> result) {
            // Null when the map has no resultStatus entry.
            resultStatus = result.get("resultStatus");
        }

        public String getResultStatus() {
            return resultStatus;
        }
    }
}
