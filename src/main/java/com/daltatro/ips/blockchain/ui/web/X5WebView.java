/*
 * Gives the X5 WebView the two-argument constructor needed to inflate it from a layout.
 */
package com.daltatro.ips.blockchain.ui.web;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * The page view of the web evidence screen, on the X5 browser core.
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
