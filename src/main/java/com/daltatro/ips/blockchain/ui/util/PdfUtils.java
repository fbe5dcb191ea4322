/*
 * Renders every page of a PDF into bitmaps and can stack those bitmaps into one tall JPEG.
 * pdfToBitmaps produces the list that saveBitmaps takes, and all pages are held in memory at once.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Turns a certificate PDF into pictures.
 */
public class PdfUtils {
    private static final String TAG = "PdfUtils";

    /**
     * One bitmap per page, at twice the page's size; empty when the file can't be read.
     */
    public static ArrayList<Bitmap> pdfToBitmaps(Context context, String pdfPath) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // try-with-resources closes the renderer even when a page fails.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next one is opened.
                PdfRenderer.Page page = renderer.openPage(i);
                // A 595 x 842 page becomes a 1190 x 1684 bitmap, which gives sharper text.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                // Pages render onto a transparent bitmap, so it is filled with white first.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                bitmaps.add(bitmap);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't read " + pdfPath, e);
        }
        return bitmaps;
    }

    /**
     * Writes the pages one below the other as dir + name + "_pdf.jpg".
     */
    public static void saveBitmaps(Context context, ArrayList<Bitmap> bitmaps, String dir, String name) {
        // An empty list writes no file.
        if (bitmaps.isEmpty()) {
            return;
        }
        int width = 0;
        int height = 0;
        for (Bitmap bitmap : bitmaps) {
            // The picture is as wide as the widest page and as tall as all the pages together: two
            // 1190 x 1684 pages give 1190 x 3368.
            width = Math.max(width, bitmap.getWidth());
            height += bitmap.getHeight();
        }
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // White fills the space to the right of any narrower page.
        canvas.drawColor(Color.WHITE);
        int top = 0;
        for (Bitmap bitmap : bitmaps) {
            canvas.drawBitmap(bitmap, 0, top, null);
            top += bitmap.getHeight();
        }
        // dir and name are joined as plain strings, so dir must end with a separator.
        try (FileOutputStream out = new FileOutputStream(dir + name + "_pdf.jpg")) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + dir + name + "_pdf.jpg", e);
        }
    }
}
