/*
 * Robolectric tests of getting stamps, either by typing a code into a dialog in WebViewActivity or
 * by scanning a QR code in StampQRActivity, along with barcode-reader results and stamp card
 * reset. A scan is simulated by encoding text with ZXing into a made-up preview frame and passing
 * it to onPreviewFrame. Steps that need a reply use Backend.start and Backend.waitFor. Dialogs are
 * found by tag with CouponAndTicketTest.dialog, and custom link schemes are fired with
 * MyWebViewClientTest.follow. One test swaps in BusyCamera so that Camera.open can be made to fail
 * on demand.
 */
package com.callato.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static com.callato.android.CouponAndTicketTest.dialog;
import static com.callato.android.MyWebViewClientTest.follow;
import static com.callato.android.WebViewActivityTest.loaded;
import static com.callato.android.WebViewActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StampTest {

    /**
     * Prefix of a stamp QR payload. Tests append a qid such as door, twice or gate, so each scan
     * names its own QR code and the repeat case can reuse one.
     */
    private static final String STAMP_QR = "http://stamp-service.example/api/stamp-qr/stamp?sid=3496&qid=";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's part: while busy, another app holds the camera. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Static so the test method can turn it on around controller.resume. The test sets it back
         * to false right after, so later opens succeed.
         */
        static boolean busy;

        @Implementation
        protected static Camera open() {
            // Throws while busy; otherwise returns whatever ShadowCamera.open returns.
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }
    }

    /**
     * URL that WebViewActivity must load after a stamp is got or the card is reset, built from the
     * device UUID in SharedData.
     */
    private String stampPage() {
        return "http://shop-portal.example/sp/stamp?sid=3496&uid=" + SharedData.getUUID(app);
    }

    /** The camera's part: a 640x480 preview frame (its Y plane) showing a QR code in the scan frame. */
    static byte[] frame(String text) throws Exception {
        // Encodes the text as a 200x200 QR bit matrix, in which qr.get(x, y) is true for a dark
        // cell.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int width = 640;
        int height = 480;
        // 640*480*3/2 = 460800 bytes: a 307200-byte Y plane that the loop writes, followed by
        // chroma bytes left at 0.
        byte[] data = new byte[width * height * 3 / 2];
        // the preview is landscape; the screen shows it turned a quarter clockwise
        for (int sx = 0; sx < height; sx++) {
            for (int sy = 0; sy < width; sy++) {
                // Screen coordinates run sx across the 480-wide portrait screen and sy down its
                // 640-pixel height. The offsets place the QR code at sx 140..339 and sy 190..389,
                // inside the scan frame.
                int qx = sx - 140;
                int qy = sy - 190;
                boolean dark = qx >= 0 && qx < 200 && qy >= 0 && qy < 200 && qr.get(qx, qy);
                // Turning a quarter clockwise maps screen (sx, sy) to preview column sy and row
                // height-1-sx. For example, screen (0, 0) lands at row 479, column 0, which is
                // index 479*640 = 306560. Dark cells become 0 and all others 255.
                data[sy + (height - 1 - sx) * width] = (byte) (dark ? 0 : 255);
            }
        }
        return data;
    }

    private StampQRActivity scanner(Intent intent) {
        // Location permission is granted before setup. The progress layout must be GONE
        // afterwards, which shows the scanner is idle before it gets any frame.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StampQRActivity activity = Robolectric.buildActivity(StampQRActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progress).getVisibility());
        return activity;
    }

    private DialogFragment stampAuth(WebViewActivity activity, String code, int count) {
        // Idles the main looper first so pending work from earlier steps, such as a dismissal,
        // runs before the stampauth: link opens the code dialog tagged "dialog".
        ShadowLooper.idleMainLooper();
        follow(activity, "stampauth:");
        DialogFragment auth = dialog(activity, "dialog");
        ((EditText) auth.getDialog().findViewById(R.id.codeText)).setText(code);
        ((Spinner) auth.getDialog().findViewById(R.id.count_spinner)).setSelection(count);
        auth.getDialog().findViewById(R.id.btn_ok).performClick();
        return auth;
    }

    private void waitForToast(int text) {
        // Compares the latest toast's text with the given string resource, so a test can wait for
        // a toast that comes with a reply.
        Backend.waitFor("toast", () -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void stampByCodeShowsTheStampImageThenTheStampPage() {
        Backend.start();
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        // Snapshot of the threads whose names start with com.android.volley., taken before the
        // request and passed to Backend.waitForThreadsToEnd at the end.
        Set<Thread> queues = Backend.threads("com.android.volley.");
        stampAuth(activity, "1234", 3);

        // Once the code is accepted, the code dialog is gone and a dialog tagged getstamp takes
        // its place. Its progress bar turns GONE once stampImg has a drawable.
        Backend.waitFor("the stamp dialog", () -> dialog(activity, "getstamp") != null);
        assertNull(dialog(activity, "dialog"));
        DialogFragment got = dialog(activity, "getstamp");
        Backend.waitFor("the stamp image", () -> got.getDialog().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) got.getDialog().findViewById(R.id.stampImg)).getDrawable());
        // Cancelling the stamp dialog loads the stamp page in the WebView.
        got.getDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(stampPage(), loaded(activity));
        Backend.waitForThreadsToEnd("com.android.volley.", queues);
    }

    @Test
    public void stampByCodeAnswersEmptyWrongUsedUpAndLocked() {
        Backend.start();
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));

        // A single space counts as empty. The empty-code toast is asserted right away, without
        // Backend.waitFor.
        DialogFragment auth = stampAuth(activity, " ", 0);
        assertEquals(app.getString(R.string.msg_auth_code_empty), ShadowToast.getTextOfLatestToast());
        auth.dismiss();

        // Code 0000 gets the used-up toast, and the code dialog closes.
        auth = stampAuth(activity, "0000", 1);
        waitForToast(R.string.msg_auth_code_end);
        assertNull(dialog(activity, "dialog"));

        // Two wrong tries with 9999 each show the invalid-code toast and leave the dialog open.
        // Toasts are reset so the next wait cannot match an old one. The third try below gets the
        // lock toast and the dialog closes.
        for (int i = 0; i < 2; i++) {
            auth = stampAuth(activity, "9999", 1);
            waitForToast(R.string.msg_auth_code_valid);
            assertTrue(auth.getDialog().isShowing());
            ShadowToast.reset();
            auth.dismiss();
        }
        stampAuth(activity, "9999", 1);
        waitForToast(R.string.msg_error_auth_lock);
        assertNull(dialog(activity, "dialog"));
    }

    @Test
    public void stampByQrShowsTheStampAndTheStampPageLoadsAgain() throws Exception {
        Backend.start();
        // A stored location is set before scanning. The next test shows the alert raised when no
        // location can be had.
        SharedData.setLat(app, "35.68");
        SharedData.setLng(app, "139.76");
        WebViewActivity page = open(new Intent(app, WebViewActivity.class));
        follow(page, "stampqr:");
        // The stampqr: link starts the scanner for a result. Its intent is used both to build the
        // scanner and to hand the result back later.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        StampQRActivity scanner = scanner(started.intent);

        // One frame holding a stamp QR shows the progress layout at once. Cancelling the getstamp
        // dialog then finishes the scanner.
        scanner.onPreviewFrame(frame(STAMP_QR + "door"), null);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.layout_progress).getVisibility());
        Backend.waitFor("the stamp dialog", () -> dialog(scanner, "getstamp") != null);
        dialog(scanner, "getstamp").getDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(scanner.isFinishing());

        // Handing the scanner's result code back to the page makes it load the stamp page again.
        shadowOf(page).receiveResult(started.intent, shadowOf(scanner).getResultCode(), null);
        assertEquals(stampPage(), loaded(page));
    }

    @Test
    public void stampByQrAnswersOtherQrNoLocationAndRepeats() throws Exception {
        Backend.start();
        Intent intent = new Intent(app, StampQRActivity.class).putExtra("shop_id", "3496");
        SharedData.setLat(app, "35.68");
        SharedData.setLng(app, "139.76");
        StampQRActivity scanner = scanner(intent);
        // A QR code that is not a stamp QR gives the unsupported-QR toast at once.
        scanner.onPreviewFrame(frame("http://www.example.com/"), null);
        assertEquals(app.getString(R.string.error_unsupported_qr), ShadowToast.getTextOfLatestToast());

        scanner.onPreviewFrame(frame(STAMP_QR + "twice"), null);
        Backend.waitFor("the stamp dialog", () -> dialog(scanner, "getstamp") != null);
        // A second scanner that reads the same twice qid gets the already-taken alert. A further
        // frame on that scanner must not bring the progress layout back.
        StampQRActivity again = scanner(intent);
        again.onPreviewFrame(frame(STAMP_QR + "twice"), null);
        Backend.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("このQRコードのスタンプは取得済みです。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        again.onPreviewFrame(frame(STAMP_QR + "twice"), null);
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.layout_progress).getVisibility());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, a new scanner raises the location alert. Its negative button,
        // once the looper idles, starts the location source settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StampQRActivity noLocation = scanner(intent);
        noLocation.onPreviewFrame(frame(STAMP_QR + "gate"), null);
        Backend.waitFor("the location alert", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("位置情報が取得できません"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(noLocation).getNextStartedActivity().getAction());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void scannerEndsItsAutofocusOnPauseAndResumesWhileTheCameraIsBusy() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<StampQRActivity> controller = Robolectric.buildActivity(StampQRActivity.class,
                new Intent(app, StampQRActivity.class).putExtra("shop_id", "3496")).setup();
        StampQRActivity scanner = controller.get();
        SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder();
        // Snapshot of the timer threads alive before the surface calls. After pause, the threads
        // started since then must end.
        Set<Thread> timers = Backend.threads("java.util.TimerThread");
        scanner.surfaceCreated(holder);
        // surfaceChanged is called twice with the same 480x640 size, so the setup runs a second
        // time on a surface that is already in use.
        scanner.surfaceChanged(holder, 0, 480, 640);
        scanner.surfaceChanged(holder, 0, 480, 640);
        controller.pause();
        Backend.waitForThreadsToEnd("java.util.TimerThread", timers);

        // The camera is busy only during resume. The scanner must not finish when opening its
        // camera fails there.
        BusyCamera.busy = true;
        controller.resume();
        BusyCamera.busy = false;
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void barcodeReaderOpensTheResultPageInTheAppOrTheBrowser() throws Exception {
        Backend.start();
        String uid = SharedData.getUUID(app);
        Intent inApp = new Intent(app, StampQRActivity.class).putExtra("shop_id", "3496")
                .putExtra("barcode_reader_flg", true).putExtra("top_menu_id", "21");
        StampQRActivity reader = scanner(inApp);
        // A 13-digit number in barcode-reader mode. With top_menu_id 21, the scanner starts
        // WebViewActivity with topmenu slide_link_page and a barcode-reader URL carrying the sid,
        // uid, menu id and read data, then finishes.
        reader.onPreviewFrame(frame("4901234567894"), null);
        Backend.waitFor("the result page", reader::isFinishing);
        Intent result = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("slide_link_page", result.getStringExtra("topmenu"));
        assertEquals("http://stamp-service.example/sp/setting/barcode-reader?sid=3496&uid=" + uid
                + "&top_menu_id=21&read_data=4901234567894", result.getStringExtra("page_id"));

        // Menu id 22 sends the result to the browser with ACTION_VIEW instead. With 99, an alert
        // shows and the scanner stays open.
        StampQRActivity browser = scanner(new Intent(inApp).putExtra("top_menu_id", "22"));
        browser.onPreviewFrame(frame("4901234567894"), null);
        Backend.waitFor("the browser", browser::isFinishing);
        assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());

        StampQRActivity unknown = scanner(new Intent(inApp).putExtra("top_menu_id", "99"));
        unknown.onPreviewFrame(frame("4901234567894"), null);
        Backend.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(unknown.isFinishing());

        // The link contains &, = and #, so read_data must be the Uri.encode form of the whole
        // text; for example, & becomes %26.
        String link = "http://www.example.com/?a=1&b=2#target=_blank";
        StampQRActivity linkReader = scanner(inApp);
        linkReader.onPreviewFrame(frame(link), null);
        Backend.waitFor("the link's result page", linkReader::isFinishing);
        assertTrue(shadowOf(linkReader).getNextStartedActivity().getStringExtra("page_id").endsWith("&read_data=" + Uri.encode(link)));
    }

    @Test
    public void stampCardResetAsksThenResetsTheCardAndLoadsTheStampPage() {
        Backend.start();
        String uid = SharedData.getUUID(app);
        // Calls the stamp auth endpoint with count=10 before the page opens, so the card already
        // holds stamps when it is reset.
        Backend.call("http://backend.example/api/stamp/auth?key=YOUR_API_KEY&uid=" + uid + "&sid=3496&code=1234&count=10");
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));

        // follow returns true for stampreset: and shows a confirmation with the new-stampcard
        // message. The positive button then leads to the stamp page loading.
        assertTrue(follow(activity, "stampreset:"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_new_stampcard), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor("the stamp page", () -> stampPage().equals(loaded(activity)));
        // A second stampreset: must build a new dialog rather than reuse the first one.
        assertTrue(follow(activity, "stampreset:"));
        assertNotSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        // After the reset, the ticket issue endpoint answers with statusCode 801 for this uid and
        // shop.
        assertEquals("801", Backend.call("http://backend.example/api/ticket/issue?key=YOUR_API_KEY&uid=" + uid
                + "&sid=3496").optString("statusCode"));
    }
}
