/*
 * Application for the app: sets up the camera agent when the process starts and names the React
 * packages.
 */
package com.daltatro.ips.blockchain;

import android.app.Application;

import com.daltatro.ips.blockchain.modules.CommonPackage;
import com.daltatro.ips.blockchain.ui.camera.c.CustomCameraAgent;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CustomCameraAgent.init(this);
    }

    /**
     * The native packages React Native loads for this app.
     */
    public List<ReactPackage> getPackages() {
        // Returns a new CommonPackage on each call, so each call's modules are built afresh.
        return Collections.<ReactPackage>singletonList(new CommonPackage());
    }
}
