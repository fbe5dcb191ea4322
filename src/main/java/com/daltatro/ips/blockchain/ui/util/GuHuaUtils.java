/*
 * Wraps a panel layout that has cancel and confirm buttons, and forwards their clicks to listeners
 * set through chained calls. bindViews must come before show, which otherwise fails on a null
 * layout.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.view.View;
import android.widget.LinearLayout;

import com.daltatro.ips.blockchain.R;

/**
 * Drives the solidify ("固化") panel: bind it, set what cancel and confirm do, then show it.
 */
public class GuHuaUtils {
    private LinearLayout layout;
    private OnCancleClickListener cancleClickListener;
    private OnConfirmClickListener confirmClickListener;

    public interface OnCancleClickListener {
        void onCancleClick();
    }

    public interface OnConfirmClickListener {
        void onConfirmClick();
    }

    /**
     * The click handlers read the listener fields at click time, so listeners may be set before or
     * after binding, and a missing listener makes its click do nothing.
     */
    public GuHuaUtils bindViews(LinearLayout layout) {
        this.layout = layout;
        layout.findViewById(R.id.guhua_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancleClickListener != null) {
                    cancleClickListener.onCancleClick();
                }
            }
        });
        layout.findViewById(R.id.guhua_confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmClickListener != null) {
                    confirmClickListener.onConfirmClick();
                }
            }
        });
        return this;
    }

    public GuHuaUtils setOnCancleClickListener(OnCancleClickListener listener) {
        this.cancleClickListener = listener;
        return this;
    }

    public GuHuaUtils setOnConfirmClickListener(OnConfirmClickListener listener) {
        this.confirmClickListener = listener;
        return this;
    }

    /**
     * Only makes the bound panel visible; this class never hides it again.
     */
    public void show() {
        layout.setVisibility(View.VISIBLE);
    }
}
