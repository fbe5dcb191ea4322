/*
 * Each instance builds one app, Activity, React context and module, in that order. Storage and the
 * media store provider are registered before the application is read. The context is resumed on
 * the Activity before the package creates the module, so the module sees a current Activity from
 * its start. Calls go in through call() and results come out through the callbacks and events
 * lists. idleUntil() and launchNext() stand in for the main looper and the Activity launcher.
 */
package com.daltatro.ips.blockchain.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.daltatro.ips.blockchain.MainApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import replacement.LegacyMediaStore;
import replacement.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does React Native's part, under Robolectric (the Android host): starts the replacement servers,
 * gives the phone mounted storage and a media store, launches the app, creates the React context over a running
 * Activity, gets the native module from the app's package, calls its @ReactMethods and keeps what
 * comes back to JavaScript (callback values and events), and launches the Activities the app
 * starts, as Android would.
 */
public class ReactHost {
    /**
     * Static, so every ReactHost in the same JVM shares one temporary folder as its external
     * storage.
     */
    private static Path sdcard;

    public final MainApplication app;
    public final Activity activity;
    public final ReactApplicationContext context;
    public final NativeModule module;
    /**
     * Both lists are written from whichever thread calls back or emits, and read by the test.
     * Copy-on-write lets them be iterated while entries are added.
     */
    public final List<Object[]> callbacks = new CopyOnWriteArrayList<>();
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    public ReactHost() throws IOException {
        ReplacementServer.get();
        if (sdcard == null) {
            sdcard = Files.createTempDirectory("sdcard");
        }
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // The cast holds only when Robolectric's application for this test is a MainApplication;
        // otherwise it throws ClassCastException.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                T emitter = super.getJSModule(jsInterface);
                // Every JS module handed to the module is wrapped, so each call's arguments are
                // recorded in events before being forwarded. For a method without parameters the
                // recorded array is null.
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                        (proxy, method, args) -> {
                            events.add(args);
                            return method.invoke(emitter, args);
                        }));
            }
        };
        context.onHostResume(activity);
        // Takes the first module of the first package; with MainApplication's single CommonPackage
        // that is its only module.
        module = app.getPackages().get(0).createNativeModules(context).get(0);
    }

    /**
     * Calls the module's @ReactMethod of that name with the given arguments, adding a Callback
     * where the method takes one; returns what a synchronous method returns.
     */
    public Object call(String name, Object... args) throws Exception {
        // getMethods returns public methods, inherited ones included. With overloads, the first
        // one found by name wins, in no set order.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Object[] values = new Object[method.getParameterCount()];
                int next = 0;
                for (int i = 0; i < values.length; i++) {
                    // Each Callback parameter gets the same recorder and the other parameters take
                    // args in order. For example, (String, Callback) with args ["a"] gets ["a",
                    // recorder]. Too few args throw ArrayIndexOutOfBoundsException and extra ones
                    // are ignored.
                    values[i] = method.getParameterTypes()[i] == Callback.class ? (Callback) this::callback : args[next++];
                }
                return method.invoke(module, values);
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + name);
    }

    private void callback(Object... values) {
        System.out.println("callback " + Arrays.deepToString(values));
        callbacks.add(values);
    }

    /**
     * Runs the main thread's queue until the condition holds, for at most 20 seconds.
     */
    public boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs every task now due on the paused main looper; the sleep gives background
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Launches the next Activity of this app that was started, as Android would; null when none
     * was. Other started intents stay for nextStartedIntent().
     */
    public Activity launchNext() throws ClassNotFoundException {
        // Peeked first, so an intent for another package stays queued for nextStartedIntent().
        Intent intent = shadowOf(app).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return null;
        }
        shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the intent so getIntent() returns it; setup() takes the Activity through
        // create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public Intent nextStartedIntent() {
        // Removes and returns the next started intent whatever its package; null when none is
        // queued.
        return shadowOf(app).getNextStartedActivity();
    }
}
