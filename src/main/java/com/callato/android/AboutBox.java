/*
 * Builds a plain-text report and shows it in a cancellable alert dialog that has a single OK
 * button. The report holds the app's version name, package, device model, OS release, default
 * locale, a fixed sid tag, the stored uuid, the GCM registration id and the default display's
 * metrics. Show calls VersionName for the version line and needs an Activity for the window
 * manager, layout inflater and dialog.
 */
package com.callato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import java.util.Locale;

public class AboutBox {

    /**
     * アプリのバージョン名を取得する
     *
     * @param act
     * @return VersionName
     */
    static String VersionName(final Context act) {
        // Looks up this app's own package with no extra flags; a missing package yields the
        // literal "Unknown" instead of an exception, so Show can append it directly.
        try {
            PackageManager pm = act.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(act.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    /**
     * アプリ情報ダイアログ表示
     *
     * @param act
     */
    public static void Show(final Activity act) {
        // Fills a fresh DisplayMetrics from the default display; the same Display object is read
        // again below for size, orientation, refresh rate, pixel format and rotation.
        Display di = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        di.getMetrics(dm);
        final SpannableString text = new SpannableString("Version "
                + VersionName(act)
                + "\n" + act.getPackageName()
                + " (" + Build.MODEL
                + "; " + Build.VERSION.RELEASE
                + "; Android; "
                + Locale.getDefault() + ")"
                + "\n\n" + "sid:3496"
                + "\nuuid:" + SharedData.getUUID(act)

                + "\nrid:" + GCMRegistrar.getRegistrationId(act)

                + "\n\n" + "widthPixels:" + String.valueOf(dm.widthPixels)
                + "\nheightPixels:" + String.valueOf(dm.heightPixels)
                + "\nxdpi:" + String.valueOf(dm.xdpi)
                + "\nydpi:" + String.valueOf(dm.ydpi)
                + "\ndensity:" + String.valueOf(dm.density)
                + "\nscaledDensity:" + String.valueOf(dm.scaledDensity)
                + "\nwidth:" + String.valueOf(di.getWidth())
                + "\nheight:" + String.valueOf(di.getHeight())
                + "\norientation:" + String.valueOf(di.getOrientation())
                + "\nrefreshRate:" + String.valueOf(di.getRefreshRate())
                + "\npixelFormat:" + String.valueOf(di.getPixelFormat())
                + "\nrotation:" + String.valueOf(di.getRotation())
        );

        View aboutView;
        TextView aboutText;
        try {
            final LayoutInflater inflater = act.getLayoutInflater();
            // When the activity has a view with id aboutView, inflate attaches the layout to it
            // and returns that parent; otherwise it returns the inflated layout. Either way the
            // aboutText view is then searched beneath the returned view.
            aboutView = inflater.inflate(R.layout.aboutbox, (ViewGroup) act.findViewById(R.id.aboutView));
            aboutText = (TextView) aboutView.findViewById(R.id.aboutText);
        } catch (InflateException e) {
            // If inflation fails, one bare TextView built in code serves as both the dialog
            // content and the text target, so the report is still shown.
            aboutText = new TextView(act);
            aboutView = aboutText;
        }
        aboutText.setText(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        // OK has no listener and only dismisses; setCancelable(true) also lets back close the
        // dialog.
        builder.setTitle(act.getString(R.string.app_name)).setCancelable(true).setIcon(R.drawable.ic_launcher)
                .setPositiveButton("OK", null).setView(aboutView).show();
    }
}
