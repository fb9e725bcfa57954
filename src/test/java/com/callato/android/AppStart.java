/*
 * Resolves the app's launcher activity from the package manager's launch intent and builds it with
 * Robolectric once the backend is running. It then prints the launched class, the URL last loaded
 * by the first WebView in the window, and the services and activities started from then on.
 * findWebView walks the view tree depth first and returns the first WebView it meets, or null when
 * there is none.
 */
package com.callato.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the manifest's MAIN/LAUNCHER activity under Robolectric,
 * with the backend stand-in answering, and prints what the first screen loaded and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before the activity is built, so requests made during setup() can be answered.
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loaded by name from the launch intent's component, so a different launcher in the
        // manifest needs no change here; asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume and makes the activity visible, so the first
        // screen is complete before it is inspected.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("launched: " + launcher.getName());
        WebView webView = findWebView(activity.getWindow().getDecorView());
        // Prints "-" when the window holds no WebView.
        System.out.println("loaded: " + (webView == null ? "-" : shadowOf(webView).getLastLoadedUrl()));
        ShadowApplication shadowApp = shadowOf(app);
        // Each getNextStartedService call removes one queued intent, so the loop drains them in
        // start order and stops at null.
        for (Intent service; (service = shadowApp.getNextStartedService()) != null; ) {
            System.out.println("started service: " + service.getComponent().getClassName());
        }
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("opened: " + next.getComponent().getClassName() + " " + next.getExtras());
        }
    }

    /**
     * Pre-order search: a view is tested before its children, and children in index order, so with
     * two WebViews the one reached first is returned.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
