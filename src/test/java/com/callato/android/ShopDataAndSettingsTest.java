/*
 * Robolectric tests of WebViewActivity's shop data, map, settings toggles and about box, and of
 * the member number AccountActivity shows. Each test builds an activity with
 * WebViewActivityTest.open or an ActivityController, clicks its views, and checks the results
 * through shadows of the map, toasts, dialogs and started intents. Tests that call Backend.start
 * receive their replies later, so they pass Backend.waitFor a condition instead of asserting at
 * once. Values saved in SharedData and the content provider carry state from one step to the next,
 * which is how a later activity sees what an earlier one stored.
 */
package com.callato.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.callato.android.common.SharedData;
import com.callato.android.db.DataProvider;
import com.callato.android.db.ShopDto;
import com.callato.android.ta03496.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.callato.android.WebViewActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopDataAndSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * map[0] stays null unless the getMapAsync callback runs before getMapAsync returns; the
     * one-element array exists only so the lambda can write the result.
     */
    private static GoogleMap mapOf(WebViewActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void shopIsFetchedStoredAndShownOnTheMap() {
        Backend.start();
        // Registers a package named com.google.android.gms with the shadow package manager, so a
        // package-manager lookup for it succeeds.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        GoogleMap map = mapOf(activity);

        // The marker appears only after the shop reply is in, so the test waits for a non-empty
        // marker list before it reads getLocalShopData.
        Backend.waitFor("the shop marker", () -> !map.getMarkers().isEmpty());
        ShopDto shop = activity.getLocalShopData();
        assertEquals("サンプルショップ本店", shop.getShopName());
        assertEquals("東京都千代田区丸の内1-1-1\nサンプルビル1F", shop.getAddress());
        // The coordinates are doubles and are compared within 1e-9. The camera target check below
        // reuses longitude 139.766084, which shows the camera moved to the shop.
        assertEquals(35.681382, shop.getLat(), 1e-9);
        assertEquals(139.766084, shop.getLng(), 1e-9);
        assertEquals("UA-3496-1", shop.getTrackingId());
        Marker marker = map.getMarkers().get(0);
        assertEquals(shop.getShopName(), marker.getTitle());
        assertEquals(shop.getAddress(), marker.getSnippet());
        assertEquals(139.766084, map.getCameraPosition().target.longitude, 1e-9);
        // The info window's R.id.title and R.id.snippet views must hold the same name and address
        // as the marker.
        assertEquals(shop.getShopName(), ((TextView) map.getInfoWindow().findViewById(R.id.title)).getText().toString());
        assertEquals(shop.getAddress(), ((TextView) map.getInfoWindow().findViewById(R.id.snippet)).getText().toString());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, clicking the map footer button is expected
        // to raise the GPS check dialog, whose title is asserted below.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.btnFooterMap).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layMap).getVisibility());
        assertTrue(activity.findViewById(R.id.btnFooterMap).isSelected());
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_gps_check_title), shadowOf(gps).getTitle());

        activity.findViewById(R.id.btnMapNavi).performClick();
        Intent navi = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", navi.getComponent().getPackageName());
        // The navigation URI puts lat and lng, joined by a comma, in ll and the shop name in q.
        // For example, the stored shop gives ll=35.681382,139.766084.
        assertEquals("google.navigation:///?ll=35.681382,139.766084&q=サンプルショップ本店", navi.getDataString());
    }

    @Test
    public void storedAddressLeavesOutASecondLineOfNull() {
        // The row goes straight into the content provider with address2 set to the text "null".
        // Opening with model_type shortcut and shop_id 7001 then reads this row, and the expected
        // address is address1 alone, with no newline and no second line.
        ContentValues row = new ContentValues();
        row.put("id", "7001");
        row.put("name", "支店");
        row.put("address1", "大阪府大阪市北区1-1");
        row.put("address2", "null");
        row.put("lat", "34.7");
        row.put("lng", "135.5");
        app.getContentResolver().insert(DataProvider.getUri(app), row);

        WebViewActivity activity = open(new Intent(app, WebViewActivity.class)
                .putExtra("model_type", "shortcut").putExtra("shop_id", "7001"));
        assertEquals("大阪府大阪市北区1-1", activity.getLocalShopData().getAddress());
    }

    @Test
    public void settingTogglesAreSavedSentAndWorkAgainAfterLeavingTheScreen() {
        Backend.start();
        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup();
        WebViewActivity activity = controller.get();
        ToggleButton push = activity.findViewById(R.id.togPush);
        assertTrue(push.isChecked());

        // Clicking the push toggle saves false in SharedData at once and makes the toggle
        // unclickable. The reply makes it clickable again and shows the registration-complete
        // toast.
        push.performClick();
        assertFalse(SharedData.getPush(app));
        assertFalse(push.isClickable());
        Backend.waitFor("the setting reply", push::isClickable);
        assertEquals(app.getString(R.string.msg_regist_complete), ShadowToast.getTextOfLatestToast());

        // the account screen opens over it and closes again
        controller.pause().stop().restart().start().resume();
        // Clearing the toasts means the assertion below can pass only on a toast shown after the
        // restart cycle.
        ShadowToast.reset();
        ToggleButton message = activity.findViewById(R.id.togMessage);
        message.performClick();
        assertFalse(SharedData.getMessage(app));
        // Waiting on message::isClickable after the stop and resume checks that the settings
        // request still completes once the activity has been through that cycle.
        Backend.waitFor("the setting reply after coming back", message::isClickable);
        assertEquals(app.getString(R.string.msg_regist_complete), ShadowToast.getTextOfLatestToast());

        // A fresh activity must show the saved values: push and message off from the two clicks,
        // and sound still on.
        WebViewActivity again = open(new Intent(app, WebViewActivity.class));
        assertFalse(((ToggleButton) again.findViewById(R.id.togPush)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.togSound)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.togMessage)).isChecked());
    }

    @Test
    public void fiveTapsOnAboutOpenTheAboutBox() {
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        View about = activity.findViewById(R.id.lblAbout);
        // Four clicks must open nothing. The fifth opens the about dialog, and afterwards the
        // click count in SharedData is back to 0.
        for (int i = 0; i < 4; i++) {
            about.performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        about.performClick();

        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(box.isShowing());
        String text = ((TextView) box.findViewById(R.id.aboutText)).getText().toString();
        // The about text must begin with the version line and the package name, and contain the
        // uuid line from SharedData followed by an empty rid line. The full text is the failure
        // message.
        assertTrue(text, text.startsWith("Version 1.0\ncom.callato.android.ta03496 ("));
        assertTrue(text, text.contains("uuid:" + SharedData.getUUID(app) + "\nrid:\n"));
        assertEquals(0, SharedData.getClickCount(app));
    }

    @Test
    public void comingBackRunsTheUserCheckWhoseMemberNumberTheAccountShows() {
        Backend.start();
        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup();
        // The user id starts empty and is filled only after a pause-to-resume cycle, which is what
        // runs the user check.
        assertEquals("", SharedData.getUserId(app));

        controller.pause().stop().restart().start().resume();
        Backend.waitFor("the user check", () -> !SharedData.getUserId(app).isEmpty());

        // AccountActivity opened for shop 3496 must show the user id the check stored, and a PIN
        // text exactly 4 characters long.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class,
                new Intent(app, AccountActivity.class).putExtra("shopId", "3496")).setup().get();
        assertEquals(SharedData.getUserId(app), ((TextView) account.findViewById(R.id.userIdText)).getText().toString());
        assertEquals(4, ((TextView) account.findViewById(R.id.pinText)).getText().length());
    }
}
