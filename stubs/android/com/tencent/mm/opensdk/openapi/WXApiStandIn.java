/*
 * Stand-in for the WeChat Open SDK's line to WeChat (the WeChat app is a host program and WeChat
 * Pay a billing service; neither can be had here). WeChat counts as installed only when the
 * package manager has it. A share is sent to WeChat as an Intent carrying the message. A payment
 * is answered straight to the app's pay-result entry (<package>.wxapi.WXPayEntryActivity), and
 * the answer is always "not paid" unless a test's own call says otherwise.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXApiStandIn implements IWXAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final int ERR_OK = 0;
    private static final int ERR_USER_CANCEL = -2;
    private static boolean answerPaid;

    private final Context context;

    WXApiStandIn(Context context) {
        this.context = context;
    }

    /** Only for tests: make payments answer "paid". */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    @Override
    public boolean registerApp(String appId) {
        return isWXAppInstalled();
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // The request's fields are not checked first; the WeChat SDK's sendReq returns false when
        // a request fails its own argument checks.
        if (!isWXAppInstalled()) {
            return false;
        }
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (req instanceof PayReq) {
            intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                    .putExtra("resp_type", ConstantsAPI.COMMAND_PAY_BY_WX)
                    .putExtra("resp_err_code", answerPaid ? ERR_OK : ERR_USER_CANCEL);
        } else if (req instanceof SendMessageToWX.Req) {
            SendMessageToWX.Req share = (SendMessageToWX.Req) req;
            intent.setAction(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE)
                    .putExtra("scene", share.scene)
                    .putExtra("transaction", share.transaction)
                    .putExtra("title", share.message.title)
                    .putExtra("description", share.message.description)
                    .putExtra("thumb", share.message.thumbData);
            if (share.message.mediaObject instanceof WXWebpageObject) {
                intent.putExtra("url", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
            } else if (share.message.mediaObject instanceof WXImageObject) {
                intent.putExtra("image", ((WXImageObject) share.message.mediaObject).imagePath);
            } else if (share.message.mediaObject instanceof WXFileObject) {
                intent.putExtra("file", ((WXFileObject) share.message.mediaObject).filePath);
            }
        } else {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Only pay answers reach the handler; the WeChat SDK also hands WeChat's requests to onReq
        // and share answers to onResp.
        if (intent.getIntExtra("resp_type", 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra("resp_err_code", ERR_USER_CANCEL);
        handler.onResp(resp);
        return true;
    }
}
