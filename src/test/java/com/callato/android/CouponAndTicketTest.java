/*
 * Drives the coupon and ticket flows against the running backend. A page asks WebViewActivity to
 * load a couponuse:, ticketuse: or ticketdelete: URL, the dialog fragment tagged "dialog" offers
 * the action button, and the test waits until the backend's answer closes the dialog, reloads a
 * page or shows a toast. fillCard and the ticket issue call play the shop's server side over plain
 * HTTP, keyed by this device's UUID from SharedData. The last test goes from TopWebViewActivity to
 * the stamp page and back, handing the stamp page's result to the top screen itself to check the
 * title alert.
 */
package com.callato.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.Button;

import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static com.callato.android.MyWebViewClientTest.follow;
import static com.callato.android.WebViewActivityTest.loaded;
import static com.callato.android.WebViewActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CouponAndTicketTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper first because fragment transactions commit asynchronously; once the
     * fragment is removed this returns null, which the waits below use as the dialog-closed
     * signal.
     */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The shop's side: stamps from its code fill this device's card. */
    private void fillCard() {
        // Adds 10 stamps for shop 3496 with code 1234; in the full-card test, complete: is refused
        // until this call has been made.
        Backend.call("http://backend.example/api/stamp/auth?key=YOUR_API_KEY&uid=" + SharedData.getUUID(app)
                + "&sid=3496&code=1234&count=10");
    }

    private void waitForToast(String text) {
        // Only the most recent toast is compared, so a later toast hides an earlier match.
        Backend.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void couponIsUsedOnceThenThePageReloads() {
        Backend.start();
        // The topmenu extra opens the activity on the coupon page, whose URL is kept to check the
        // reload.
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class).putExtra("topmenu", "top_coupon"));
        String page = loaded(activity);

        follow(activity, "couponuse://?coupon_id=501");
        // After the use click another URL is loaded, so the check after the dialog closes shows
        // that a successful use brings the coupon page back.
        dialog(activity, "dialog").getDialog().findViewById(R.id.btn_ticket).performClick();
        ((WebView) activity.findViewById(R.id.webView)).loadUrl("http://shop-portal.example/sp/other");
        Backend.waitFor("the coupon dialog to close", () -> dialog(activity, "dialog") == null);
        assertEquals(page, loaded(activity));

        // Using the same coupon a second time is refused with error 801 in a toast, and the dialog
        // stays open.
        follow(activity, "couponuse://?coupon_id=501");
        dialog(activity, "dialog").getDialog().findViewById(R.id.btn_ticket).performClick();
        waitForToast("エラー: 801");
        assertNotNull(dialog(activity, "dialog"));
    }

    @Test
    public void ticketIsUsedOnceThenDeletedAndTheTicketPageLoads() {
        Backend.start();
        fillCard();
        // Issues a ticket from the full card; the returned tid is what the ticketuse: and
        // ticketdelete: URLs carry.
        String tid = Backend.call("http://backend.example/api/ticket/issue?key=YOUR_API_KEY&uid="
                + SharedData.getUUID(app) + "&sid=3496").optString("tid");
        String ticketPage = "http://shop-portal.example/sp/stamp/complete?sid=3496&uid=" + SharedData.getUUID(app);
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        // Volley threads already alive are recorded, so the final wait covers only queues started
        // by this test.
        Set<Thread> queues = Backend.threads("com.android.volley.");

        follow(activity, "ticketuse://?tid=" + tid);
        Button use = dialog(activity, "dialog").getDialog().findViewById(R.id.btn_ticket);
        // One dialog layout serves both actions; its button text tells use (msg_btn_ticket_use)
        // from delete (msg_btn_ticket_del).
        assertEquals(app.getString(R.string.msg_btn_ticket_use), use.getText().toString());
        use.performClick();
        Backend.waitFor("the ticket dialog to close", () -> dialog(activity, "dialog") == null);
        // A successful use loads this shop's ticket-list page for this UID.
        assertEquals(ticketPage, loaded(activity));

        // The second use shows a toast and leaves the dialog up, so it is dismissed and the looper
        // idled before the next lookup by the same tag.
        follow(activity, "ticketuse://?tid=" + tid);
        dialog(activity, "dialog").getDialog().findViewById(R.id.btn_ticket).performClick();
        waitForToast("このチケットは使用済みです。");
        dialog(activity, "dialog").dismiss();
        ShadowLooper.idleMainLooper();

        // Switching to the home tab first means the ticket page seen after the delete was loaded
        // by the delete itself.
        activity.findViewById(R.id.btnFooterHome).performClick();
        follow(activity, "ticketdelete://?tid=" + tid);
        Button delete = dialog(activity, "dialog").getDialog().findViewById(R.id.btn_ticket);
        assertEquals(app.getString(R.string.msg_btn_ticket_del), delete.getText().toString());
        delete.performClick();
        waitForToast("削除しました。");
        assertEquals(ticketPage, loaded(activity));
        // Returns only after each Volley thread started during the test has ended.
        Backend.waitForThreadsToEnd("com.android.volley.", queues);
    }

    @Test
    public void fullCardTicketTitleShowsOnTheTopScreen() {
        Backend.start();
        SharedData.setFirstSegment(app, false);
        TopWebViewActivity top = Robolectric.buildActivity(TopWebViewActivity.class).setup().get();
        WebView topWeb = top.findViewById(R.id.webViewTop);
        // Following top-menu-stamp: on the top WebView starts the stamp page for a result; that
        // intent is then used to build a real WebViewActivity.
        shadowOf(topWeb).getWebViewClient().shouldOverrideUrlLoading(topWeb, "top-menu-stamp:");
        ShadowActivity.IntentForResult stampPage = shadowOf(top).getNextStartedActivityForResult();
        WebViewActivity stamp = Robolectric.buildActivity(WebViewActivity.class, stampPage.intent).setup().get();

        // With too few stamps, complete: only shows a toast and the page stays open.
        follow(stamp, "complete:");
        waitForToast("スタンプが足りません。");
        assertFalse(stamp.isFinishing());

        fillCard();
        follow(stamp, "complete:");
        Backend.waitFor("the stamp page to close", stamp::isFinishing);
        // The two activities are built separately, so the stamp page's result code and intent are
        // delivered to the top screen here.
        shadowOf(top).receiveResult(stampPage.intent, shadowOf(stamp).getResultCode(), shadowOf(stamp).getResultIntent());
        // The top screen answers that result with an alert showing the ticket title, which its OK
        // button dismisses.
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("スタンプカード特典 ドリンク1杯無料", shadowOf(title).getMessage());
        Button ok = title.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.button_ok), ok.getText().toString());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(title.isShowing());
    }
}
