/*
 * Base for screens that set themselves up in a fixed order right after the framework's onCreate,
 * and that handle their own clicks through onClick.
 */
package com.daltatro.ips.blockchain.ui.record.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * A screen that sets itself up in three steps: views, then data, then listeners.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews runs first so that initData and initListeners can use the views it finds; a
        // subclass must set its content view there.
        initViews();
        initData();
        initListeners();
    }

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    /**
     * Shows a short toast tied to this activity.
     */
    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
