/*
 * Requests runtime permissions through AndPermission and reports the outcome to a
 * PermissionListener, together with the context the request was made from.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.content.Context;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 * Asks for runtime permissions; the listener hears whether all were granted.
 */
public class PermissionUtils {

    public interface PermissionListener {
        void onGranted(Context context);

        void onDenied(Context context);
    }

    public static void requestPermissions(Context context, PermissionListener listener, String... permissions) {
        // A flat list of permissions becomes a single group, so both overloads end in the same
        // request.
        request(context, listener, new String[][]{permissions});
    }

    public static void requestPermissions(Context context, PermissionListener listener, String[]... groups) {
        request(context, listener, groups);
    }

    private static void request(final Context context, final PermissionListener listener, String[][] groups) {
        // Nothing is asked until start is called at the end of the chain.
        AndPermission.with(context).runtime().permission(groups)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // The lists of granted or denied permissions are dropped; the listener
                        // learns only the outcome.
                        listener.onGranted(context);
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        listener.onDenied(context);
                    }
                })
                .start();
    }
}
