/*
 * Exercises the WebViewClient that WebViewActivity installs by calling shouldOverrideUrlLoading
 * directly through follow(), which the other tests import. Outside schemes and target=_blank links
 * must be claimed and turned into started intents. Shop portal URLs must load in the same WebView
 * and select the matching footer button. App links such as top-menu-*: must map to pages built
 * from sid 3496 and the device UUID, or open AccountActivity and CponLandWebViewActivity.
 */
package com.callato.android;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.callato.android.WebViewActivityTest.loaded;
import static com.callato.android.WebViewActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The WebView host's part: the page asks to load a URL. */
    static boolean follow(WebViewActivity activity, String url) {
        // Returns the client's verdict; in these tests true comes back both when the URL is loaded
        // in place and when an activity is started for it.
        WebView web = activity.findViewById(R.id.webView);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void outsideLinksStartTheirIntents() {
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        // Each row holds the URL followed, the expected action and the expected data; a YouTube
        // watch link becomes vnd.youtube: with only its v value, abc123.
        String[][] cases = {
                {"tel:0312345678", Intent.ACTION_DIAL, "tel:0312345678"},
                {"mailto:shop@example.com", Intent.ACTION_SENDTO, "mailto:shop@example.com"},
                {"https://www.youtube.com/watch?v=abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
                {"http://www.example.com/page?target=_blank", Intent.ACTION_VIEW, "http://www.example.com/page?target=_blank"},
        };
        // getNextStartedActivity removes each intent it returns, so every row sees only the intent
        // its own URL produced.
        for (String[] c : cases) {
            assertTrue(c[0], follow(activity, c[0]));
            Intent out = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[0], c[1], out.getAction());
            assertEquals(c[0], c[2], out.getDataString());
        }
    }

    @Test
    public void shopUrlsStayInTheWebViewAndSelectTheirFooterButton() {
        String uid = SharedData.getUUID(app);
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        WebView web = activity.findViewById(R.id.webView);
        String home = "http://shop-portal.example/sp/top?sid=3496&uid=" + uid;
        String setting = "http://shop-portal.example/sp/setting?sid=3496&uid=" + uid;

        assertTrue(follow(activity, setting));
        assertEquals(setting, loaded(activity));
        // The setting page selects the Other footer button, and the home page selects Home.
        assertTrue(activity.findViewById(R.id.btnFooterOther).isSelected());
        assertTrue(follow(activity, home));
        assertEquals(home, loaded(activity));
        assertTrue(activity.findViewById(R.id.btnFooterHome).isSelected());
        // After switching tabs, top-menu-shop: brings back the home URL and reselects Home.
        activity.findViewById(R.id.btnFooterOther).performClick();
        follow(activity, "top-menu-shop:");
        assertEquals(home, loaded(activity));
        assertTrue(activity.findViewById(R.id.btnFooterHome).isSelected());

        // The map, event, movie and page paths also stay in the WebView, and the movie page hides
        // the share button.
        assertTrue(follow(activity, "http://shop-portal.example/sp/map?sid=3496"));
        assertEquals("http://shop-portal.example/sp/map?sid=3496", loaded(activity));
        assertTrue(activity.findViewById(R.id.btnFooterMap).isSelected());
        assertTrue(follow(activity, "http://shop-portal.example/sp/event?sid=3496"));
        assertEquals("http://shop-portal.example/sp/event?sid=3496", loaded(activity));
        assertTrue(follow(activity, "http://shop-portal.example/sp/movie?sid=3496&uid=" + uid));
        assertEquals(View.GONE, activity.findViewById(R.id.btnHeaderShare).getVisibility());
        assertTrue(follow(activity, "http://shop-portal.example/sp/page?id=5"));
        assertEquals("http://shop-portal.example/sp/page?id=5", loaded(activity));
        // None of the shop URLs above started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a finished page selects its footer button and shows its title, cut at 12
        String notice = "http://shop-portal.example/sp/notice?sid=3496&uid=" + uid;
        // The shadow WebView does not call the client back on its own, so onPageFinished is
        // invoked directly to reach the footer and title logic.
        web.loadUrl(notice);
        shadowOf(web).getWebViewClient().onPageFinished(web, notice);
        assertTrue(activity.findViewById(R.id.btnFooterPush).isSelected());
        assertEquals("http://shop-…", ((TextView) activity.findViewById(R.id.lblHeaderTitle)).getText().toString());
    }

    @Test
    public void appLinksOpenTheirPagesAndScreens() {
        Backend.start();
        String uid = SharedData.getUUID(app);
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        // Each app link must load exactly this URL; stamp: and top-menu-stamp: reach the same
        // page, and ticketlist: reaches the stamp/complete page.
        String[][] pages = {
                {"top-menu-menu:", "http://shop-portal.example/sp/menu?sid=3496&uid=" + uid},
                {"top-menu-stamp:", "http://shop-portal.example/sp/stamp?sid=3496&uid=" + uid},
                {"top-menu-event:", "http://shop-portal.example/sp/event?sid=3496&uid=" + uid},
                {"top-menu-movie:", "http://shop-portal.example/sp/movie?sid=3496&uid=" + uid},
                {"top-menu-push:", "http://shop-portal.example/sp/notice?sid=3496&uid=" + uid},
                {"top-menu-coupon:", "http://shop-portal.example/sp/coupon?sid=3496&uid=" + uid + "&top_menu_id="},
                {"top-menu-photo:", "http://shop-portal.example/sp/photo?sid=3496&uid=" + uid},
                {"top-menu-info:", "http://shop-portal.example/sp/setting?sid=3496&uid=" + uid},
                {"stamp:", "http://shop-portal.example/sp/stamp?sid=3496&uid=" + uid},
                {"ticketlist:", "http://shop-portal.example/sp/stamp/complete?sid=3496&uid=" + uid},
        };
        for (String[] c : pages) {
            follow(activity, c[0]);
            assertEquals(c[0], c[1], loaded(activity));
        }

        // setting: shows the native settings layout and hides the WebView layout instead of
        // loading a URL.
        assertTrue(follow(activity, "setting:"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laySetting).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layWebview).getVisibility());

        // profile: opens AccountActivity with the shop id as a string extra.
        assertTrue(follow(activity, "profile:"));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("3496", profile.getStringExtra("shopId"));

        // The shop record from the backend must be present before reserve: is followed.
        Backend.waitFor("the shop record", () -> activity.getLocalShopData() != null);
        assertTrue(follow(activity, "reserve:"));
        Intent reserve = shadowOf(activity).getNextStartedActivity();
        assertEquals(CponLandWebViewActivity.class.getName(), reserve.getComponent().getClassName());
        // The reservation URL and shop id are the same extras the reservation screen's own test
        // supplies.
        assertEquals("http://shop-portal.example/sp/reserve?sid=3496", reserve.getStringExtra("couponland_url"));
        assertEquals("3496", reserve.getStringExtra("shop_id"));
    }
}
