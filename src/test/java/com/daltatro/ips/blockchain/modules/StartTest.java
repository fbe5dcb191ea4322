/*
 * Checks that a getUUID call through the host with the query "UUID=u1&x=1" stores "u1" in shared
 * preferences under "uuid" and answers the first callback with a fixed message.
 */
package com.daltatro.ips.blockchain.modules;

import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.util.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void getUuidThroughThePackageStoresTheUuidAndAnswers() throws Exception {
        ReactHost host = new ReactHost();

        host.call("getUUID", "UUID=u1&x=1");

        assertEquals("u1", SharedPreferenceUtil.getString(host.app, "uuid"));
        assertEquals("获取UUID", host.callbacks.get(0)[0]);
    }
}
