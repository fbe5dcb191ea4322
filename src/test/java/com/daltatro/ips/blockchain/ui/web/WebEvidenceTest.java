/*
 * Drives the web-evidence screen under Robolectric. open sets the user and launches the screen
 * through ReactHost. capture loads a typed address in the system WebView found inside the X5 view
 * and takes a screenshot, and captureAndConfirm sends it for solidifying. ReplacementServer
 * answers the requests, so tests can check the evidence it stored, use an unknown user, cut the
 * upload answer or refuse a file name. The checks cover the certificate screen and its files, the
 * address checks, and the deletion of screenshots that fail.
 */
package com.daltatro.ips.blockchain.ui.web;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.blockchainview.BlockChainActivity;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebEvidenceTest {
    private ReactHost host;
    private Activity web;
    private void open(String uuid) throws Exception {
        host = new ReactHost();
        host.call("getUUID", "UUID=" + uuid + "&x=1");
        host.call("webview", "");
        web = host.launchNext();
        TextView count = web.findViewById(R.id.forensics_number);
        // Either the count arrives or, for an unknown user, the server's error is toasted and the
        // count stays empty.
        assertTrue(host.idleUntil(() -> count.length() > 0 || ShadowToast.shownToastCount() > 0));
    }

    /** X5 without its core shows the page in a system WebView inside it. */
    private static android.webkit.WebView systemWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        // Searches depth-first: the first WebView found under any child is returned, and null when
        // there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = systemWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void type(String url) {
        ((EditText) web.findViewById(R.id.webview_title_layout_search_et)).setText(url);
    }

    /** Loads a typed page (the run plays the network) and takes the screenshot. */
    private void capture() throws Exception {
        type("www.example.com");
        android.webkit.WebView page = systemWebView(web.findViewById(R.id.web_view));
        // Makes the shadow WebView run its client's page-load callbacks when a page loads, which
        // the screen would otherwise never receive.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        web.findViewById(R.id.webview_title_layout_goto_tv).performClick();
        assertTrue(host.idleUntil(() -> "http://www.example.com".equals(page.getUrl())));
        web.findViewById(R.id.activity_webview_screenshots_tv).performClick();
        assertTrue(host.idleUntil(() -> web.findViewById(R.id.activity_camera_layout_guhua_ll).isShown()));
    }

    private void captureAndConfirm() throws Exception {
        capture();
        web.findViewById(R.id.guhua_confirm_tv).performClick();
        assertEquals("取证正在固化，请保持网络畅通",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTip)).getText().toString());
    }

    @Test
    public void aTypedPageIsCapturedSolidifiedAndItsCertificateShown() throws Exception {
        ReplacementServer.get().addUser("web-user", 3);
        open("web-user");
        assertEquals("可用取证次数：3", ((TextView) web.findViewById(R.id.forensics_number)).getText().toString());
        assertTrue(((TextView) web.findViewById(R.id.phone_size)).getText().toString().matches("手机可用空间：.+"));
        // Evidences counted beforehand, so get(before) below is the one this test added.
        int before = ReplacementServer.get().evidences().size();

        captureAndConfirm();
        assertTrue(host.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null));
        // The fileName extra is the base name of the .jpg, .ips, .pdf and _pdf.jpg files under
        // webPath.
        String name = shadowOf(host.app).peekNextStartedActivity().getStringExtra("fileName");
        assertTrue(host.idleUntil(() -> new File(AppConstants.webPath + name + ".ips").exists()));

        Map<String, Object> evidence = ReplacementServer.get().evidences().get(before);
        assertEquals("http://www.example.com", evidence.get("webUrl"));
        // The hash is of the .jpg screenshot, which is the web evidence's file.
        assertEquals(FileUtils.getFileSha256(AppConstants.webPath + name + ".jpg"), evidence.get("hash"));
        assertEquals("evidenceNumberChange", host.events.get(0)[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(AppConstants.webPath + name + ".pdf").exists());
        assertTrue(new File(AppConstants.webPath + name + "_pdf.jpg").exists());
        try (Cursor row = new DBHelper(host.app).queryByFileName(new String[]{name})) {
            assertTrue(row.moveToFirst());
            // Column 2 holds "3", the web type code; column 9 keeps the screenshot's full path.
            assertEquals("3", row.getString(2));
            assertEquals(AppConstants.webPath + name + ".jpg", row.getString(9));
        }
        Activity chain = host.launchNext();
        assertTrue(chain instanceof BlockChainActivity);
        assertEquals(AppConstants.webPath + name + ".pdf", chain.getIntent().getStringExtra("pdfPath"));
        assertEquals(AppConstants.webPath + name + "_pdf.jpg", chain.getIntent().getStringExtra("pdfThumbnail"));
        assertEquals(name, ((TextView) chain.findViewById(R.id.activity_blockchain_title_tv)).getText().toString());
        ImageView certificate = chain.findViewById(R.id.activity_blockchain_certificate_iv);
        assertNotNull(((BitmapDrawable) certificate.getDrawable()).getBitmap());
    }

    @Test
    public void theUrlIsCheckedBeforeLoadingAndBeforeAScreenshot() throws Exception {
        ReplacementServer.get().addUser("web-user", 3);
        open("web-user");
        web.findViewById(R.id.webview_title_layout_goto_tv).performClick();
        assertEquals("请输入网址", ShadowToast.getTextOfLatestToast());
        // An address containing spaces is refused before loading.
        type("http://no such page");
        web.findViewById(R.id.webview_title_layout_goto_tv).performClick();
        assertEquals("请输入正确网址", ShadowToast.getTextOfLatestToast());
        type("www.example.com");
        // The address is typed but not loaded, and a screenshot needs a page that was actually
        // loaded.
        web.findViewById(R.id.activity_webview_screenshots_tv).performClick();
        assertEquals("请跳转网址后进行取证", ShadowToast.getTextOfLatestToast());
        assertFalse(web.findViewById(R.id.activity_camera_layout_guhua_ll).isShown());
    }

    @Test
    public void aScreenshotNotSolidifiedIsDeletedAndTheUserTold() throws Exception {
        open("web-stranger");
        // An unknown UUID gets the server's own error text as a toast.
        assertEquals("unknown user: web-stranger", ShadowToast.getTextOfLatestToast());
        // Created so that list() gives an array rather than null before any screenshot exists.
        new File(AppConstants.webPath).mkdirs();
        String[] before = new File(AppConstants.webPath).list();

        captureAndConfirm();

        // The second toast repeats the unknown-user error, now from the solidify request, and the
        // capture row is shown again.
        assertTrue(host.idleUntil(() -> ShadowToast.shownToastCount() == 2));
        assertEquals("unknown user: web-stranger", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(web.findViewById(R.id.take_quzheng_ll).isShown());

        capture();
        ReplacementServer.get().cutNextAnswer("/ips/cure/uploadCureInfo");
        web.findViewById(R.id.guhua_confirm_tv).performClick();
        assertTrue(host.idleUntil(() -> "取证失败，请保持网络畅通".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The same names after two failed attempts means each screenshot that was not solidified
        // was deleted. The lists are sorted because File.list gives no set order.
        String[] after = new File(AppConstants.webPath).list();
        Arrays.sort(before);
        Arrays.sort(after);
        assertArrayEquals(before, after);

        ReplacementServer.get().refuseNext("/ips/cure/getFileName", "busy");
        // The screenshot button asks for a file name first, so a refusal there fails the capture.
        web.findViewById(R.id.activity_webview_screenshots_tv).performClick();
        assertTrue(host.idleUntil(() -> "取证失败".equals(ShadowToast.getTextOfLatestToast())));
    }
}
