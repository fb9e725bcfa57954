/*
 * Robolectric tests of which page WebViewActivity loads for each set of launch extras, and of its
 * footer and header buttons. The static helpers open and loaded are also used by the other test
 * classes. open builds and sets up the activity from an intent, and loaded reads the last URL
 * given to the R.id.webView WebView. Tests check that URL, footer visibility and selection, and
 * the intents or result codes the buttons produce.
 */
package com.callato.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs create, start and resume through Robolectric's setup and returns the resulting
     * activity. Each call makes a new instance.
     */
    static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Reads the URL from the WebView shadow, so it reports the last loadUrl call, not a page that
     * finished loading.
     */
    static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void topmenuExtraLoadsItsPage() {
        String uid = SharedData.getUUID(app);
        // Each pair is a topmenu value and the URL it must load. Every intent also carries page_id
        // 42 and menu_id 7, which appear as eid or cid 42 and top_menu_id 7 in the matching rows.
        String[][] cases = {
                {"top_menu", "http://shop-portal.example/sp/menu?sid=3496&uid=" + uid},
                {"top_stamp", "http://shop-portal.example/sp/stamp?sid=3496&uid=" + uid},
                {"top_event", "http://shop-portal.example/sp/event?sid=3496&uid=" + uid},
                {"top_movie", "http://shop-portal.example/sp/movie?sid=3496&uid=" + uid},
                {"top_push", "http://shop-portal.example/sp/notice?sid=3496&uid=" + uid},
                {"top_info", "http://shop-portal.example/sp/setting?sid=3496&uid=" + uid},
                {"top_coupon", "http://shop-portal.example/sp/coupon?sid=3496&uid=" + uid + "&top_menu_id=7"},
                {"top_coupon_chain", "http://shop-portal.example/sp/top-coupon?sid=3496&uid=" + uid},
                {"top_photo", "http://shop-portal.example/sp/photo?sid=3496&uid=" + uid},
                {"top_event_detail", "http://shop-portal.example/sp/event/detail?sid=3496&eid=42"},
                {"top_coupon_detail", "http://shop-portal.example/sp/coupon?sid=3496&uid=" + uid + "&cid=42"},
                {"top_list_link", "http://shop-portal.example/sp/setting/menu-link?sid=3496&top_menu_id=7&uid=" + uid},
                {"top_link_page", "http://shop-portal.example/sp/setting/menu-page?sid=3496&top_menu_id=7&uid=" + uid},
                {"top_calendar", "http://shop-portal.example/sp/top-calendar?sid=3496&uid=" + uid},
                {"membercard", "http://shop-portal.example/sp/setting/membercard?sid=3496&uid=" + uid},
        };
        for (String[] c : cases) {
            Intent intent = new Intent(app, WebViewActivity.class)
                    .putExtra("topmenu", c[0]).putExtra("page_id", "42").putExtra("menu_id", "7");
            WebViewActivity activity = open(intent);
            assertEquals(c[0], c[1], loaded(activity));
            // Every topmenu value in the table hides the footer.
            assertEquals(c[0], View.GONE, activity.findViewById(R.id.footer).getVisibility());
        }

        // Without extras, the top page loads, the home footer button is selected and the footer
        // shows. OnClickWeb loads the given URL unchanged, with its percent-encoding kept.
        WebViewActivity home = open(new Intent(app, WebViewActivity.class));
        assertEquals("http://shop-portal.example/sp/top?sid=3496&uid=" + uid, loaded(home));
        assertTrue(home.findViewById(R.id.btnFooterHome).isSelected());
        assertEquals(View.VISIBLE, home.findViewById(R.id.footer).getVisibility());
        home.OnClickWeb("http://shop-portal.example/sp/news?q=%E3%81%82");
        assertEquals("http://shop-portal.example/sp/news?q=%E3%81%82", loaded(home));

        // model_type chain with mode stamp loads the stamp page with no footer. Mode CHAIN_PUSH
        // loads the top-push page and hides the app home button.
        WebViewActivity chainStamp = open(new Intent(app, WebViewActivity.class)
                .putExtra("model_type", "chain").putExtra("shop_id", "3496").putExtra("mode", "stamp"));
        assertEquals("http://shop-portal.example/sp/stamp?sid=3496&uid=" + uid, loaded(chainStamp));
        assertEquals(View.GONE, chainStamp.findViewById(R.id.footer).getVisibility());

        WebViewActivity chainPush = open(new Intent(app, WebViewActivity.class)
                .putExtra("model_type", "chain").putExtra("shop_id", "3496").putExtra("mode", "CHAIN_PUSH"));
        assertEquals("http://shop-portal.example/sp/top-push?sid=3496&uid=" + uid, loaded(chainPush));
        assertEquals(View.GONE, chainPush.findViewById(R.id.btnAppHome).getVisibility());
    }

    @Test
    public void footerButtonsLoadTheirPagesAndShowSelected() {
        String uid = SharedData.getUUID(app);
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        // The cases move the selection away from home first and back to it last, so every button
        // is seen both selected and not selected.
        int[] footer = {R.id.btnFooterHome, R.id.btnFooterMap, R.id.btnFooterEvent, R.id.btnFooterPush, R.id.btnFooterOther};
        Object[][] cases = {
                {R.id.btnFooterEvent, "http://shop-portal.example/sp/event?sid=3496"},
                {R.id.btnFooterPush, "http://shop-portal.example/sp/notice?sid=3496&uid=" + uid},
                {R.id.btnFooterOther, "http://shop-portal.example/sp/setting?sid=3496&uid=" + uid},
                {R.id.btnFooterMap, "http://shop-portal.example/sp/map?sid=3496"},
                {R.id.btnFooterHome, "http://shop-portal.example/sp/top?sid=3496&uid=" + uid},
        };
        for (Object[] c : cases) {
            // After each click the URL must match and only the clicked button may be selected. The
            // event and map URLs carry no uid.
            activity.findViewById((Integer) c[0]).performClick();
            assertEquals(c[1], loaded(activity));
            for (int id : footer) {
                assertEquals(c[1].toString(), id == (Integer) c[0], activity.findViewById(id).isSelected());
            }
        }
    }

    @Test
    public void headerBackAppHomeAndShare() {
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        WebView web = activity.findViewById(R.id.webView);

        // Share starts a chooser wrapping an intent whose text is the bracketed app name, the
        // share message and the download URL for shop 3496.
        activity.findViewById(R.id.btnHeaderShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[" + app.getString(R.string.app_name) + "]" + app.getString(R.string.msg_share)
                + "http://shop-portal.example/app/download?sid=3496", share.getStringExtra(Intent.EXTRA_TEXT));

        // With two history entries, the first back press calls goBack once and the second finishes
        // the activity.
        shadowOf(web).pushEntryToHistory("http://shop-portal.example/sp/top?sid=3496");
        shadowOf(web).pushEntryToHistory("http://shop-portal.example/sp/event?sid=3496");
        activity.findViewById(R.id.btnHeaderBack).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        activity.findViewById(R.id.btnHeaderBack).performClick();
        assertTrue(activity.isFinishing());

        WebViewActivity other = open(new Intent(app, WebViewActivity.class));
        // App home sets the result code STATUS_RESULT_APP_HOME and finishes the activity.
        other.findViewById(R.id.btnAppHome).performClick();
        assertEquals(WebViewActivity.STATUS_RESULT_APP_HOME, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }
}
