/*
 * Checks the reservation screen opened with a couponland_url and a shop_id. finish() puts a URL in
 * the WebView's history and reports it finished through the activity's WebViewClient, which is
 * what drives the header title here. The first test covers the loaded URL, the title, the share
 * text and Back, which first goes back in the WebView and then finishes the activity. The second
 * covers a page error while the connectivity manager reports no active network.
 */
package com.callato.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.callato.android.ta03496.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CponLandWebViewActivityTest {

    private static final String RESERVE = "http://shop-portal.example/sp/reserve?sid=3496";

    private final Application app = RuntimeEnvironment.getApplication();

    private CponLandWebViewActivity open() {
        Intent intent = new Intent(app, CponLandWebViewActivity.class)
                .putExtra("couponland_url", RESERVE).putExtra("shop_id", "3496");
        return Robolectric.buildActivity(CponLandWebViewActivity.class, intent).setup().get();
    }

    private static void finish(WebView web, String url) {
        // The history entry gives the WebView something to go back to when Back is pressed later.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void reservationPageShowsItsTitleSharesAndGoesBack() {
        CponLandWebViewActivity activity = open();
        WebView web = activity.findViewById(R.id.webViewCp);
        TextView title = activity.findViewById(R.id.lblHeaderTitle);
        assertEquals(RESERVE, shadowOf(web).getLastLoadedUrl());

        finish(web, "http://a.jp/");
        // A short URL is shown whole as the title.
        assertEquals("http://a.jp/", title.getText().toString());
        finish(web, RESERVE);
        assertEquals("http://shop-…", title.getText().toString());

        activity.findViewById(R.id.btnHeaderShare).performClick();
        // The share button starts a chooser; the share intent inside it carries the bracketed app
        // name, the share message and the download link built from shop_id 3496.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[" + app.getString(R.string.app_name) + "]" + app.getString(R.string.msg_share)
                + "http://shop-portal.example/app/download?sid=3496", share.getStringExtra(Intent.EXTRA_TEXT));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first Back goes back in the WebView instead of closing the screen.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With the history used up, the second Back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageErrorWithoutNetworkShowsTheNetworkAlertAndKeepsTheTitle() {
        CponLandWebViewActivity activity = open();
        WebView web = activity.findViewById(R.id.webViewCp);
        // With no active network, the error below takes the offline path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", RESERVE);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.msg_network_check_message), shadowOf(alert).getMessage());
        finish(web, RESERVE);
        // After that error a finished page leaves the header title empty instead of showing the
        // cut URL.
        assertEquals("", ((TextView) activity.findViewById(R.id.lblHeaderTitle)).getText().toString());
    }
}
