/*
 * Robolectric tests of TopWebViewActivity as the launcher activity: its first load, how each
 * custom link scheme in the top menu maps to a started screen and its extras, and its network
 * error alert. Links go straight to the WebView's client through shouldOverrideUrlLoading and
 * onReceivedError. Results are read from the activity's next started intent and from the WebView
 * shadow. The later tests call SharedData.setFirstSegment(app, false) before launch. The first
 * test does not, and sees the account screen open.
 */
package com.callato.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopWebViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asserts that the package's launch intent targets TopWebViewActivity before building the
     * activity from that intent.
     */
    private TopWebViewActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TopWebViewActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(TopWebViewActivity.class, launch).setup().get();
    }

    @Test
    public void launcherLoadsTopMenuAndOpensAccountOnFirstRun() {
        TopWebViewActivity top = launch();

        WebView webView = top.findViewById(R.id.webViewTop);
        assertEquals("http://backend.example/sp/top-menu?sid=3496&uid=" + SharedData.getUUID(app),
                shadowOf(webView).getLastLoadedUrl());
        // On first run, launch starts LocationService and then AccountActivity for shop 3496. Each
        // is read from the shadow's queue of started services or activities.
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent account = shadowOf(top).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("3496", account.getStringExtra("shopId"));
    }

    @Test
    public void topMenuLinksOpenTheirScreens() {
        SharedData.setFirstSegment(app, false);
        TopWebViewActivity top = launch();
        WebView web = top.findViewById(R.id.webViewTop);
        String uid = SharedData.getUUID(app);

        // Each row holds the link, the activity class it must start, and then key/value pairs of
        // string extras the started intent must carry.
        Object[][] cases = {
                {"top-menu-shop:", WebViewActivity.class},
                {"top-menu-menu://?top_menu_id=5&top_menu_type=1", WebViewActivity.class, "topmenu", "top_menu", "menu_id", "5", "top_menu_type", "1"},
                {"top-menu-stamp:", WebViewActivity.class, "topmenu", "top_stamp"},
                {"top-menu-event:", WebViewActivity.class, "topmenu", "top_event"},
                {"top-menu-event://?page_id=9", WebViewActivity.class, "topmenu", "top_event_detail", "page_id", "9"},
                {"top-menu-movie:", WebViewActivity.class, "topmenu", "top_movie"},
                {"top-menu-push:", WebViewActivity.class, "topmenu", "top_push"},
                {"top-menu-info:", WebViewActivity.class, "topmenu", "top_info"},
                {"top-menu-coupon:", WebViewActivity.class, "topmenu", "top_coupon"},
                {"top-menu-coupon://", WebViewActivity.class, "topmenu", "top_coupon"},
                {"top-menu-coupon://?page_id=3", WebViewActivity.class, "topmenu", "top_coupon_detail", "page_id", "3"},
                {"top-menu-photo:", WebViewActivity.class, "topmenu", "top_photo"},
                {"list-link-page://?top_menu_id=8", WebViewActivity.class, "topmenu", "top_list_link", "shop_id", "3496", "menu_id", "8"},
                {"link://?top_menu_id=8", WebViewActivity.class, "topmenu", "top_link_page", "shop_id", "3496", "menu_id", "8"},
                {"link://?page_id=http://shop-portal.example/sp/news", WebViewActivity.class, "topmenu", "slide_link_page", "page_id", "http://shop-portal.example/sp/news"},
                {"top-menu-member-card:", WebViewActivity.class, "topmenu", "membercard"},
                {"top-menu-barcode-reader://?top_menu_id=21", StampQRActivity.class, "shop_id", "3496", "top_menu_id", "21"},
        };
        for (Object[] c : cases) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (String) c[0]));
            Intent next = shadowOf(top).getNextStartedActivity();
            assertEquals((String) c[0], ((Class<?>) c[1]).getName(), next.getComponent().getClassName());
            // The number of extras must equal the number of pairs, (length - 2) / 2, plus one for
            // StampQRActivity, whose extra value is not checked. For example, the barcode-reader
            // row has 6 elements, so 2 pairs + 1 = 3. A null extras bundle counts as 0.
            assertEquals((String) c[0], (c.length - 2) / 2 + (c[1] == StampQRActivity.class ? 1 : 0),
                    next.getExtras() == null ? 0 : next.getExtras().size());
            for (int i = 2; i < c.length; i += 2) {
                assertEquals((String) c[0], c[i + 1], next.getStringExtra((String) c[i]));
            }
        }
        // Checks that no further started activity is left queued on the application after the
        // loop.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);

        // links with target=_blank leave the app
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link://?top_menu_id=8&target=_blank");
        Intent out = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://backend.example/sp/setting/menu-page?sid=3496&top_menu_id=8&uid=" + uid, out.getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link://?page_id=http://www.example.com/news#target=_blank");
        assertEquals("http://www.example.com/news", shadowOf(top).getNextStartedActivity().getDataString());

        // the top page reloads a second after a list opened; any other URL loads the top page again
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shadowOf(web).getReloadInvocations() > 0);
        // A plain http link does not open that URL; instead the WebView loads the top menu URL
        // again.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/");
        assertEquals("http://backend.example/sp/top-menu?sid=3496&uid=" + uid, shadowOf(web).getLastLoadedUrl());

        // The back key finishes the top activity.
        top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(top.isFinishing());
    }

    @Test
    public void pageErrorWithoutNetworkShowsTheNetworkAlert() {
        SharedData.setFirstSegment(app, false);
        TopWebViewActivity top = launch();
        WebView web = top.findViewById(R.id.webViewTop);

        // Error code -2 while a network is active shows no alert. Only after the active network is
        // set to null does the same error show the network check alert.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://backend.example/sp/top-menu");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://backend.example/sp/top-menu");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.msg_network_check_title), shadowOf(alert).getTitle());
    }
}
