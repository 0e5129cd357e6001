/*
 * Thin wrappers over android.util.Log; only the debug method uses a fixed tag instead of the
 * caller's.
 */
package com.velnenor.centralappsbrasil.utils;

import android.util.Log;

public class Logger {

    private static final String DEFAULT_TAG = "CentralAppsBrasil";

    public static void LOGW(String tag, String text) {
        Log.w(tag, text);
    }

    public static void LOGI(String tag, String text) {
        Log.i(tag, text);
    }

    public static void LOGD(String text) {
        Log.d(DEFAULT_TAG, text);
    }
}
