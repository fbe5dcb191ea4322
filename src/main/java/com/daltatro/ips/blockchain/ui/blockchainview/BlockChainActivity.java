/*
 * Reads the evidence name and the picture's file path from the extras of its starting intent and
 * shows them. It has no listeners or click handling.
 */
package com.daltatro.ips.blockchain.ui.blockchainview;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.record.base.BaseActivity;

/**
 * Shows the certificate of a solidified piece of evidence: its picture (pdfThumbnail) under the
 * evidence's name.
 */
public class BlockChainActivity extends BaseActivity {
    private TextView titleText;
    private ImageView certificateView;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_blockchain);
        titleText = findViewById(R.id.activity_blockchain_title_tv);
        certificateView = findViewById(R.id.activity_blockchain_certificate_iv);
    }

    @Override
    protected void initData() {
        // Uses views found in initViews, so initData must run after it.
        titleText.setText(getIntent().getStringExtra("fileName"));
        // decodeFile gives null when the file can't be decoded, and the image view then shows
        // nothing.
        certificateView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("pdfThumbnail")));
    }

    @Override
    protected void initListeners() {
    }

    @Override
    public void onClick(View v) {
    }
}
