/*
 * Covers push delivery and location reporting. deliver() hands a RemoteMessage to a
 * MyFirebaseMessagingService built by Robolectric. The tests then read the posted notification,
 * its tap intent and the PushDialogActivity started straight away, and follow the dialog's OK into
 * WebViewActivity. A push-model WebViewActivity is shown opening its notice in the browser. The
 * last test starts LocationService without and then with fine-location permission, simulates a GPS
 * fix, and checks that SharedData and the backend both hold it and that destroying the service
 * removes its listener and lets its Volley queue end.
 */
package com.callato.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.callato.android.common.SharedData;
import com.callato.android.fcm.MyFirebaseMessagingService;
import com.callato.android.ta03496.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static com.callato.android.WebViewActivityTest.loaded;
import static com.callato.android.WebViewActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndLocationTest {

    private static final String NOTICE = "http://shop-portal.example/sp/notice/detail?sid=3496&pk=pk3496a";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The host's part: FCM delivers a message to the app's service. */
    private void deliver(String pushKey, boolean withData) {
        // push_key and push_id come back as extras on the tap intent; without data only the body
        // text is sent, and the second test shows that nothing is posted then.
        Map<String, String> data = new HashMap<String, String>();
        if (withData) {
            data.put("title", "本日限定セール");
            data.put("push_id", "11");
            data.put("push_key", pushKey);
            data.put("contents_type", "1");
            data.put("link", NOTICE);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("shop", data, "本日限定セール"));
    }

    @Test
    public void pushNotificationOpensTheNoticeInTheShopPage() throws Exception {
        Backend.start();
        deliver("pk3496a", true);

        // The title is the app name; the text and the channel name both come from the message
        // body.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("本日限定セール", shadowOf(notification).getContentText());
        assertEquals("本日限定セール", notifications.getNotificationChannel(notification.getChannelId()).getName());
        // The saved intent of the content PendingIntent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushDialogActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("pk3496a", tap.getStringExtra("push_key"));
        assertEquals("11", tap.getStringExtra("push_id"));

        // The dialog activity is also started straight away from the application.
        Intent atOnce = shadowOf(app).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), atOnce.getComponent().getClassName());
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, atOnce).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_push_received), shadowOf(alert).getMessage());
        // OK finishes the dialog activity and starts the page it names, which is then built as a
        // real WebViewActivity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());

        WebViewActivity page = open(shadowOf(dialog).getNextStartedActivity());
        // The notice link from the message loads once the backend answers, and the Push footer
        // button is selected.
        Backend.waitFor("the notice", () -> NOTICE.equals(loaded(page)));
        assertTrue(page.findViewById(R.id.btnFooterPush).isSelected());
        assertEquals("", SharedData.getEventType(app));

        Thread.sleep(1000); // the notification id counts seconds
        // After a second push with another key, the first notification's tap intent still holds
        // pk3496a, which is why the one-second sleep comes first.
        deliver("pk3496b", true);
        assertEquals("pk3496a", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("push_key"));
    }

    @Test
    public void pushWithoutDataPostsNothingAndTheMessageSettingOffOpensNothing() {
        // A message without data posts no notification.
        deliver("pk3496a", false);
        assertEquals(0, shadowOf(notifications).size());

        // With the message setting off, a notification is still posted but no activity is started.
        SharedData.setMessage(app, false);
        deliver("pk3496a", true);
        assertEquals(1, shadowOf(notifications).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noticeOfContentsTypeThreeOpensOutsideTheApp() {
        Backend.start();
        SharedData.setEventType(app, "1");
        // These extras name the notice pk3496b; the wait ends when the application starts an
        // activity, a VIEW intent for the campaign page.
        open(new Intent(app, WebViewActivity.class).putExtra("model_type", "push")
                .putExtra("shop_id", "3496").putExtra("push_key", "pk3496b"));
        Backend.waitFor("the browser", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://www.example.com/campaign", out.getDataString());
    }

    @Test
    public void locationServiceStoresAndSendsEachGpsFixOnlyWithThePermission() {
        Backend.start();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without the location permission the service registers no location listener.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Queues alive before the second start are recorded, so the final wait covers only this
        // service's queue.
        Set<Thread> queues = Backend.threads("com.android.volley.");
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Idling the main looper lets the work queued by the fix run before the stored values are
        // read.
        ShadowLooper.idleMainLooper();

        // The coordinates are stored as the same decimal strings that were set, and the backend
        // holds them for this UUID as "lat,lng".
        assertEquals("35.6812", SharedData.getLat(app));
        assertEquals("139.7671", SharedData.getLng(app));
        Backend.waitFor("the fix at the server",
                () -> "35.6812,139.7671".equals(backend.BackendStub.storedGeo(SharedData.getUUID(app))));

        // stopped, the service no longer listens and its request queue ends
        service.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Backend.waitForThreadsToEnd("com.android.volley.", queues);
    }
}
