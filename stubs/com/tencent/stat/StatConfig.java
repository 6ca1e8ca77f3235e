/*
 * Stand-in for Tencent MTA's settings (analytics SDK, not served here): logs what it is given.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatConfig {
    private static final String TAG = "StatConfig";

    public static void setInstallChannel(Context context, String channel) {
        Log.i(TAG, "install channel " + channel);
    }

    public static void setDebugEnable(boolean enable) {
        Log.i(TAG, "debug " + enable);
    }

    public static void setAutoExceptionCaught(boolean caught) {
        Log.i(TAG, "auto exception caught " + caught);
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        Log.i(TAG, "send strategy " + strategy);
    }
}
