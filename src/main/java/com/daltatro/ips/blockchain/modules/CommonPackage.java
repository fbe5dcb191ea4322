/*
 * Hands React Native one module per context and no view managers.
 */
package com.daltatro.ips.blockchain.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Offers CommonModules to React Native.
 */
public class CommonPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new CommonModules is built on every call, bound to the context passed in.
        return Collections.<NativeModule>singletonList(new CommonModules(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native views, so React Native gets an empty list.
        return Collections.emptyList();
    }
}
