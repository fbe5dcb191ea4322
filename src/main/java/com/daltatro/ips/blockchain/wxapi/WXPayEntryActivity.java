/*
 * Receives the result intent the WeChat SDK delivers after a payment, hands it to handleIntent,
 * which reports back through onReq or onResp on this activity, and then finishes without showing
 * anything. onResp ignores every response type except payment. It sends a successful result to the
 * static success listener in CallbackUtils and any other result to the failure listener, skipping
 * either one when it is null.
 */
package com.daltatro.ips.blockchain.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.daltatro.ips.blockchain.ui.util.CallbackUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this screen with the answer to a payment; it tells the pay listeners and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
        // finish follows the handover at once, so the activity never shows a screen of its own.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return;
        }
        // errCode 0 means success. Any other code, such as -2 for the unpaid order in
        // OtherAppsTest, goes to the failure listener unchanged.
        if (resp.errCode == 0) {
            if (CallbackUtils.wxPaySuccessListener != null) {
                CallbackUtils.wxPaySuccessListener.onWxPaySuccess(resp.errCode);
            }
        } else if (CallbackUtils.wxPayFailureListener != null) {
            CallbackUtils.wxPayFailureListener.onWxPayFailure(resp.errCode);
        }
    }
}
