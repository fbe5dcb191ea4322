/*
 * Stand-in for Alipay's PayTask (Alipay is a billing service and can't be had here). It asks
 * nothing and always answers "not paid" (resultStatus 6001, the user left the payment), unless a
 * test's own call says otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /** Only for tests: make payments answer "paid". */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /**
     * orderInfo and isShowPayLoading are ignored; Alipay's payV2 also returns result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answerPaid ? "9000" : "6001");
        return result;
    }
}
