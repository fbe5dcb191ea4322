/*
 * Runs as a Robolectric test. It builds a ReactHost and makes the one call. Then, for five
 * seconds, it drains the main-thread queue, and after each drain it either launches the next
 * in-app Activity or reports one other started intent.
 */
package com.daltatro.ips.blockchain.example;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: calls one CommonModules method, named by -Dexample.method, with the
 * arguments in -Dexample.args (several are split at '|'), then for a few seconds prints what
 * comes back to JavaScript and which screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ReactHost host = new ReactHost();
        String method = System.getProperty("example.method", "getUUID");
        // The -1 limit keeps trailing empty fields, so "a|" gives two arguments, the second one
        // empty. Every argument is a String.
        Object[] args = System.getProperty("example.args", "UUID=u1&x=1").split("\\|", -1);
        Object returned = host.call(method, args);
        if (returned != null) {
            System.out.println("returned " + returned);
        }
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The condition is true at once, so this runs the queue a single time and returns.
            host.idleUntil(() -> true);
            Activity shown = host.launchNext();
            if (shown != null) {
                System.out.println("shows " + shown.getClass().getName());
            } else {
                Intent other = host.nextStartedIntent();
                if (other != null) {
                    System.out.println("started " + other);
                }
            }
            Thread.sleep(50);
        }
    }
}
