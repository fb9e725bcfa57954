/*
 * Logs an API URL under the given tag only when the app carries the debuggable flag, so release
 * builds log nothing.
 */
package com.callato.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * デバッグビルド用ユーティリティ
 */
public class DeployUtil {

    /**
     * APIのURLをログ出力（デバッグビルドのみ）
     */
    public static void debugLog(Context context, String name, String url) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(name, url);
        }
    }
}
