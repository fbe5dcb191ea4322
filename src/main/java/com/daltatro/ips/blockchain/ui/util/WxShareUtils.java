/*
 * Static WeChat sharing helpers: one sends a web page link, one sends a file to a chat, and
 * compressBitmap is the PNG encoder for thumbnails, which WxShareImageTask also uses. Each share
 * method creates and registers an IWXAPI and returns early with a toast if WeChat is not
 * installed. It then wraps the matching media object in a WXMediaMessage and sends it in a
 * SendMessageToWX.Req. These methods toast directly on the calling thread, so they need a thread
 * with a Looper, normally the main thread.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.daltatro.ips.blockchain.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WxShareUtils {
    /**
     * shareInfo is read by position: index 2 is the page URL, 3 the title and 4 the description; 0
     * and 1 are not read, and an array shorter than five throws ArrayIndexOutOfBoundsException.
     */
    public static void shareWebPage(Context context, String[] shareInfo, boolean isTimeline) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.share_unInstall_wx, Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = shareInfo[2];
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = shareInfo[3];
        msg.description = shareInfo[4];
        // The thumbnail is always the bundled zyl_share_logo drawable and is never derived from
        // the page being shared.
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.zyl_share_logo);
        msg.thumbData = compressBitmap(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        req.message = msg;
        // The current time in milliseconds tags the request, so two requests sent in different
        // milliseconds carry different transaction strings.
        req.transaction = String.valueOf(System.currentTimeMillis());
        api.sendReq(req);
    }

    /**
     * Returns bm encoded as PNG bytes; PNG is lossless, so the quality value 100 has no effect.
     * When isRecycled is true, the bitmap is recycled after compress has finished reading it, and
     * the caller must not use it again.
     */
    static byte[] compressBitmap(Bitmap bm, boolean isRecycled) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (isRecycled) {
            bm.recycle();
        }
        byte[] thumbData = baos.toByteArray();
        // Closing a ByteArrayOutputStream releases nothing, so a failure here is only logged and
        // the bytes are still returned.
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbData;
    }

    /**
     * Always targets a chat session, and no thumbnail is set; mediaTagName is "pdf" whatever the
     * file at filePath contains.
     */
    public static void shareFile(Context context, String filePath, String title) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.share_unInstall_wx, Toast.LENGTH_SHORT).show();
            return;
        }

        WXFileObject fileObject = new WXFileObject(filePath);
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.mediaTagName = "pdf";
        msg.mediaObject = fileObject;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
