/*
 * Thin wrappers over android.util.Log. i() accepts any object and logs String.valueOf, so a null
 * message is logged as "null".
 */
package com.draratra.engine;

import android.util.Log;

/**
 * 日志输出，统一走 android.util.Log
 */
public class LogEngine {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
