/*
 * Small string helpers that turn null into "" before encoding or quoting, so none of them returns
 * null.
 */
package com.callato.android.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 文字列ユーティリティ
 */
public class StringUtil {

    /**
     * null を空文字に変換
     */
    public static String null2string(String s) {
        return s == null ? "" : s;
    }

    /**
     * URLエンコード（UTF-8）
     */
    public static String url2encode(String s) {
        try {
            // Spaces become "+", and non-ASCII text becomes percent-escaped UTF-8 bytes.
            return URLEncoder.encode(null2string(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * SQLの文字列リテラル（シングルクォートで囲む）
     */
    public static String singlequote(String s) {
        // Doubles each single quote, so O'Neil becomes 'O''Neil' and null becomes ''.
        return "'" + null2string(s).replace("'", "''") + "'";
    }
}
