/*
 * Stand-in for React Native's ReactApplicationContext (React Native is the host program and can't
 * run on the JVM). As in React Native, it keeps the Activity in front, hands that Activity's
 * results to the registered ActivityEventListeners, and gives out JavaScript modules; the only
 * one asked for is the event emitter, which prints each event (name and payload) for the run.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base.getApplicationContext());
    }

    /** The host calls this when its Activity comes to the front. */
    public void onHostResume(Activity activity) {
        // Only the Activity is recorded here; React Native's onHostResume also tells every
        // registered LifecycleEventListener that the host resumed.
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    /** The host hands on the result its Activity received. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    System.out.println("event " + Arrays.deepToString(args));
                    return null;
                }));
    }
}
