/*
 * Renders text as a black and white QR code bitmap, optionally with a logo over its centre, and
 * saves it as a JPEG file.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    /**
     * Writes a width x height QR code of content as a JPEG at filePath, with the logo (if any) in
     * its middle; false when it can't be made or written.
     */
    public static boolean createQRImage(String content, int width, int height, Bitmap logo, String filePath) {
        // Null or empty content returns false before any file is opened.
        if (content == null || content.isEmpty()) {
            return false;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets non-ASCII text be encoded, and a margin of 1 keeps a thin quiet zone around
        // the code.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row: pixel (x, y) sits at y * width + x.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                // The logo is stretched into the middle fifth of each side: for 500 x 500, left
                // and top are 200 and the rectangle ends at 300, a 100 px square.
                int left = width * 2 / 5;
                int top = height * 2 / 5;
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, width - left, height - top), null);
            }
            // Quality 100; compress's own false result is returned as it is.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (WriterException | IOException e) {
            // Encoding failures and write failures both just give false.
            return false;
        }
    }
}
