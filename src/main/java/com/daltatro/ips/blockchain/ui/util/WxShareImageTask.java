/*
 * Sends a network image to WeChat, either to a chat or to the timeline, depending on isTimeline.
 * run registers with WeChat and stops with a toast if the app is missing. Otherwise it downloads
 * imageUrl, builds a 120x120 PNG thumbnail and sends a SendMessageToWX request. The fields
 * context, imageUrl and isTimeline must be set before run is called. Because run downloads over
 * the network, it cannot run on the main thread, so every toast is posted back to the main looper.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.daltatro.ips.blockchain.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;

final class WxShareImageTask implements Runnable {
    Context context;
    String imageUrl;
    boolean isTimeline;

    @Override
    public void run() {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        if (!api.isWXAppInstalled()) {
            toast(R.string.share_unInstall_wx);
            return;
        }
        try {
            WXImageObject imgObj = new WXImageObject();
            imgObj.imagePath = imageUrl;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            URL url = new URL(imageUrl);
            InputStream is = url.openStream();
            // decodeStream returns null when the bytes are not an image, so createScaledBitmap
            // then throws and the catch below shows share_fail.
            final Bitmap src = BitmapFactory.decodeStream(is);
            is.close();
            // The full-size source is recycled right after scaling, and compressBitmap receives
            // true, so neither bitmap outlives this method.
            Bitmap thumb = Bitmap.createScaledBitmap(src, 120, 120, true);
            src.recycle();
            msg.thumbData = WxShareUtils.compressBitmap(thumb, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = msg;
            // isTimeline chooses the timeline scene; otherwise the image goes to a chat session.
            req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
            toast(R.string.share_fail);
        }
    }

    // Toasts on the main thread: the task runs on a background thread for its download.
    private void toast(final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
