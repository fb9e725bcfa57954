/*
 * Stores per-device settings and member data in one private SharedPreferences file, through a
 * static getter and setter for each key so callers never handle keys. Writes go through apply, so
 * they are stored in the background while later reads in this process see them at once. A missing
 * key gives "" from most string getters, but null from name, birthday and gender. The push, sound,
 * message and first-segment flags default to true, and the counts default to 0. getUUID creates
 * and saves a random id on first use and returns that same id afterwards.
 */
package com.callato.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

import java.util.Locale;
import java.util.UUID;

/**
 * 端末に保存する設定値
 */
public class SharedData {

    /**
     * Every key lives in this one file, so renaming it or any key leaves earlier values unread.
     */
    private static final String PREF_NAME = "callato";

    private static final String KEY_UUID = "uuid";
    private static final String KEY_FIRST_SEGMENT = "first_segment";
    private static final String KEY_NAME = "name";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_TEL = "tel";
    private static final String KEY_MAIL = "mail";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_PIN = "user_pin";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_STARTED = "started";
    private static final String KEY_EVENT_TYPE = "event_type";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_PUSH = "push";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CLICK_COUNT = "click_count";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as "", never null; the getters that need null read prefs directly.
     */
    private static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void putString(Context context, String key, String value) {
        // apply returns before the disk write finishes.
        prefs(context).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * 端末のUUID（初回に作成して保存）
     */
    public static String getUUID(Context context) {
        String uuid = getString(context, KEY_UUID);
        // An empty stored value counts as absent, so a new random id is created and saved here.
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            putString(context, KEY_UUID, uuid);
        }
        return uuid;
    }

    /**
     * ユーザーエージェント（アプリとバージョン、端末）
     */
    public static String getUA(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the package manager cannot find this package.
            version = "Unknown";
        }
        // Produces "<package>/<version> (<model>; <release>; Android; <locale>)", with the locale
        // in Locale.toString form such as ja_JP.
        return context.getPackageName() + "/" + version + " (" + Build.MODEL + "; " + Build.VERSION.RELEASE
                + "; Android; " + Locale.getDefault() + ")";
    }

    public static boolean isFirstSegment(Context context) {
        // Stays true until setFirstSegment(false) has been called.
        return prefs(context).getBoolean(KEY_FIRST_SEGMENT, true);
    }

    public static void setFirstSegment(Context context, boolean value) {
        putBoolean(context, KEY_FIRST_SEGMENT, value);
    }

    public static String getName(Context context) {
        // The null default tells a profile never saved apart from one saved with an empty name.
        return prefs(context).getString(KEY_NAME, null);
    }

    public static void setName(Context context, String value) {
        putString(context, KEY_NAME, value);
    }

    public static String getBirthDay(Context context) {
        return prefs(context).getString(KEY_BIRTHDAY, null);
    }

    public static void setBirthDay(Context context, String value) {
        putString(context, KEY_BIRTHDAY, value);
    }

    public static String getGender(Context context) {
        return prefs(context).getString(KEY_GENDER, null);
    }

    public static void setGender(Context context, String value) {
        putString(context, KEY_GENDER, value);
    }

    public static String getTel(Context context) {
        return getString(context, KEY_TEL);
    }

    public static void setTel(Context context, String value) {
        putString(context, KEY_TEL, value);
    }

    public static String getMail(Context context) {
        return getString(context, KEY_MAIL);
    }

    public static void setMail(Context context, String value) {
        putString(context, KEY_MAIL, value);
    }

    public static String getUserId(Context context) {
        return getString(context, KEY_USER_ID);
    }

    public static void setUserId(Context context, String value) {
        putString(context, KEY_USER_ID, value);
    }

    public static String getUserPin(Context context) {
        return getString(context, KEY_USER_PIN);
    }

    public static void setUserPin(Context context, String value) {
        putString(context, KEY_USER_PIN, value);
    }

    public static String getRegistrationId(Context context) {
        // Read from GCMRegistrar each time rather than from this preference file.
        return GCMRegistrar.getRegistrationId(context);
    }

    public static String getLat(Context context) {
        return getString(context, KEY_LAT);
    }

    public static void setLat(Context context, String value) {
        putString(context, KEY_LAT, value);
    }

    public static String getLng(Context context) {
        return getString(context, KEY_LNG);
    }

    public static void setLng(Context context, String value) {
        putString(context, KEY_LNG, value);
    }

    public static int getStarted(Context context) {
        return prefs(context).getInt(KEY_STARTED, 0);
    }

    public static String getEventType(Context context) {
        return getString(context, KEY_EVENT_TYPE);
    }

    public static void setEventType(Context context, String value) {
        putString(context, KEY_EVENT_TYPE, value);
    }

    public static void setEventId(Context context, String value) {
        putString(context, KEY_EVENT_ID, value);
    }

    public static boolean getPush(Context context) {
        return prefs(context).getBoolean(KEY_PUSH, true);
    }

    public static void setPush(Context context, boolean value) {
        putBoolean(context, KEY_PUSH, value);
    }

    public static boolean getSound(Context context) {
        return prefs(context).getBoolean(KEY_SOUND, true);
    }

    public static void setSound(Context context, boolean value) {
        putBoolean(context, KEY_SOUND, value);
    }

    public static boolean getMessage(Context context) {
        return prefs(context).getBoolean(KEY_MESSAGE, true);
    }

    public static void setMessage(Context context, boolean value) {
        putBoolean(context, KEY_MESSAGE, value);
    }

    public static int getClickCount(Context context) {
        return prefs(context).getInt(KEY_CLICK_COUNT, 0);
    }

    public static void setClickCount(Context context, int value) {
        // Written directly because the helpers cover only strings and booleans.
        prefs(context).edit().putInt(KEY_CLICK_COUNT, value).apply();
    }
}
