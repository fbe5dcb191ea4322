/*
 * Robolectric tests of bridge calls that hand off to other apps or services: WeChat sharing and
 * certificate sharing, WeChat and Alipay payment, location with reverse geocoding, QR code images
 * and opening the store page. logIn logs a user in through getUUID before each test. Each test
 * then drives ReactHost.call and checks the started intents, dialogs, toasts, callbacks and
 * emitted events, using idleUntil where work finishes in the background. Payment results are
 * switched with answerPaidForTest and ReplacementServer.markPaid, and unpaid resets the static
 * answers after every test.
 */
package com.daltatro.ips.blockchain.modules;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.wxapi.WXPayEntryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.openapi.WXApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
    private ReactHost host;

    @Before
    public void logIn() throws Exception {
        host = new ReactHost();
        // The parameters are passed as a query string. The callbacks are cleared afterwards, so
        // callbacks.get(0) in each test is that test's own answer.
        host.call("getUUID", "UUID=other-user&x=1");
        host.callbacks.clear();
    }

    @After
    public void unpaid() {
        // Both answers are static, so they are reset to keep a paid state from reaching later
        // tests.
        WXApiStandIn.answerPaidForTest(false);
        PayTask.answerPaidForTest(false);
    }

    private void installWeChat() {
        // Registering this package is what makes WeChat count as installed; without it,
        // WeChatShare only shows a toast.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WXApiStandIn.WECHAT_PACKAGE;
        shadowOf(host.app.getPackageManager()).installPackage(weChat);
    }

    /**
     * Each event is an Object[] holding the event name and its payload.
     */
    private Object[] lastEvent() {
        return host.events.get(host.events.size() - 1);
    }

    @Test
    public void weChatShareSendsTheWebPageWithTheShareLogo() throws Exception {
        installWeChat();

        // inviteCode is passed but not checked; the URL, title and desc come back as intent
        // extras.
        host.call("WeChatShare", "UUID=other-user&inviteCode=K7&shareUrl=http://share.example/invite&title=IPS&desc=Try it");

        Intent sent = host.nextStartedIntent();
        assertEquals(WXApiStandIn.WECHAT_PACKAGE, sent.getPackage());
        assertEquals("http://share.example/invite", sent.getStringExtra("url"));
        assertEquals("IPS", sent.getStringExtra("title"));
        assertEquals("Try it", sent.getStringExtra("description"));
        byte[] thumb = sent.getByteArrayExtra("thumb");
        // The thumbnail bytes are decoded and compared pixel by pixel, with sameAs, against the
        // share logo resource.
        assertTrue(BitmapFactory.decodeByteArray(thumb, 0, thumb.length)
                .sameAs(BitmapFactory.decodeResource(host.app.getResources(), R.drawable.zyl_share_logo)));
        assertEquals("微信分享", host.callbacks.get(0)[0]);
    }

    @Test
    public void weChatShareWithoutWeChatShowsTheToastAndSendsNothing() throws Exception {
        host.call("WeChatShare", "UUID=other-user&inviteCode=K7&shareUrl=http://share.example/invite&title=IPS&desc=Try it");

        assertEquals(host.app.getString(R.string.share_unInstall_wx), ShadowToast.getTextOfLatestToast());
        // A null intent means no activity was started.
        assertNull(host.nextStartedIntent());
    }

    @Test
    public void ipsFileToWeChatShareSharesTheCertificateAndDownloadsAWebOneFirst() throws Exception {
        installWeChat();
        // A picture certificate is shared straight from picturePath, with no download.
        host.call("IpsFileToWeChatShare", "{\"filePath\":\"certificate/picture\",\"fileName\":\"P1\"}");
        assertEquals(AppConstants.picturePath + "P1.pdf", host.nextStartedIntent().getStringExtra("file"));

        byte[] pdf = "%PDF-1.4 web certificate".getBytes();
        // A web certificate has to be fetched first, so the test puts it on the server and expects
        // a downloading dialog.
        ReplacementServer.get().putObject(ReplacementServer.BUCKET, "certificate/web/W1.pdf", pdf);
        host.call("IpsFileToWeChatShare", "{\"filePath\":\"certificate/web\",\"fileName\":\"W1\"}");
        Dialog downloading = ShadowDialog.getLatestDialog();
        assertEquals("正在下载", ((TextView) downloading.findViewById(android.R.id.message)).getText().toString());

        // The share intent is started only after the download, and by then the dialog must be
        // dismissed.
        assertTrue(host.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null));
        assertFalse(downloading.isShowing());
        assertEquals(AppConstants.webPath + "W1.pdf", host.nextStartedIntent().getStringExtra("file"));
        // The saved file must hold exactly the bytes that were put on the server.
        assertArrayEquals(pdf, Files.readAllBytes(new File(AppConstants.webPath + "W1.pdf").toPath()));
    }

    @Test
    public void gotoWeChatPayReportsFailureUnlessPaidThenTheServersResult() throws Exception {
        installWeChat();
        // The common part of the order JSON; each call appends its own orderNo and closing brace.
        String order = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\",\"orderNo\":\"";
        host.call("gotoWeChatPay", order + "WX-1\"}");
        // launchNext runs WXPayEntryActivity. With nothing paid, its result becomes a payFailure
        // event carrying the integer -2.
        assertTrue(host.launchNext() instanceof WXPayEntryActivity);
        assertArrayEquals(new Object[]{"payFailure", -2}, lastEvent());

        WXApiStandIn.answerPaidForTest(true);
        // The second order is paid both in the SDK answer and on the server. The success event
        // arrives after background work, so the test waits for the second event, and its payload
        // is the string "0" rather than an integer.
        ReplacementServer.get().markPaid("WX-2");
        host.call("gotoWeChatPay", order + "WX-2\"}");
        host.launchNext();
        assertTrue(host.idleUntil(() -> host.events.size() == 2));
        assertArrayEquals(new Object[]{"paySuccess", "0"}, lastEvent());
    }

    @Test
    public void gotoAliPayReportsFailureUnlessPaidThenTheServersResult() throws Exception {
        host.call("gotoAliPay", "{\"sign\":\"order=A-1&sign=x\",\"orderNo\":\"A-1\"}");
        assertTrue(host.idleUntil(() -> host.events.size() == 1));
        // Alipay reports failure in the background too, with the integer payload 1 when unpaid.
        assertArrayEquals(new Object[]{"payFailure", 1}, lastEvent());

        PayTask.answerPaidForTest(true);
        ReplacementServer.get().markPaid("A-2");
        host.call("gotoAliPay", "{\"sign\":\"order=A-2&sign=x\",\"orderNo\":\"A-2\"}");
        assertTrue(host.idleUntil(() -> host.events.size() == 2));
        assertArrayEquals(new Object[]{"paySuccess", "0"}, lastEvent());
    }

    /** The device's geocoder: names the street after the place asked for. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Replaces Geocoder.getFromLocation with one address whose street name contains the
         * coordinates it received. For example, 41.5 and 123.25 give "Street 41.5,123.25".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setThoroughfare("Street " + latitude + "," + longitude);
            return Collections.singletonList(address);
        }
    }

    /**
     * Grants the location, storage, camera and audio permissions in one go and enables GPS; each
     * test then decides whether a last known fix exists.
     */
    private LocationManager grantLocation() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        LocationManager manager = host.app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void getLocationAnswersTheStreetAndCreatesTheDatabase() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.5);
        fix.setLongitude(123.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(grantLocation()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        host.call("getLocation", "");

        assertTrue(host.idleUntil(() -> !host.callbacks.isEmpty()));
        assertEquals("Street 41.5,123.25", host.callbacks.get(0)[0]);
        // The location call is also expected to create zyl_database.db.
        assertTrue(host.app.getDatabasePath("zyl_database.db").exists());
    }

    @Test
    public void getLocationWithoutAFixAnswersFailure() throws Exception {
        // No last known location is set, so the call must report failure both as a callback and as
        // a toast.
        grantLocation();

        host.call("getLocation", "");

        assertTrue(host.idleUntil(() -> !host.callbacks.isEmpty()));
        assertEquals("定位失败", host.callbacks.get(0)[0]);
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getQRCodeImgWritesAQrCodeOfTheContent() throws Exception {
        // The arguments are the content and a file name; the image must be written to the external
        // Pictures directory as qrcode/<name>.jpg.
        host.call("getQRCodeImg", "https://ips.example/invite?code=K7", "invite");

        String path = (String) host.callbacks.get(0)[0];
        assertEquals(new File(host.app.getExternalFilesDir("Pictures"), "qrcode/invite.jpg").getPath(), path);
        BufferedImage image = ImageIO.read(new File(path));
        // Reads the image back and decodes it with ZXing, checking that the encoded text
        // round-trips.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        assertEquals("https://ips.example/invite?code=K7",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void gotoAppStoreViewsTheUrlAfterThePrefix() throws Exception {
        // The value contains its own "?" and "=", so the call must use everything after the
        // appStoreUrl= prefix rather than split on "=".
        host.call("gotoAppStore", "appStoreUrl=market://details?id=com.daltatro.ips.blockchain");

        Intent view = host.nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=com.daltatro.ips.blockchain"), view.getData());
    }
}
