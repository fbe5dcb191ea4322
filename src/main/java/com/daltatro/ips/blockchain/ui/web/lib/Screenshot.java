/*
 * Owns a captured page bitmap and recycles it on release; release does nothing once the bitmap is
 * null.
 */
package com.daltatro.ips.blockchain.ui.web.lib;

import android.graphics.Bitmap;

/**
 * A captured page, held until released.
 */
public class Screenshot {
    private Bitmap bitmap;

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
