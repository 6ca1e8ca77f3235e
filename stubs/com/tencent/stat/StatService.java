/*
 * Stand-in for Tencent MTA's analytics service (not served here): logs what it receives and
 * sends nothing.
 */
package com.tencent.stat;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void setContext(Application application) {
        Log.i(TAG, "context " + application);
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
        Log.i(TAG, "lifecycle callbacks of " + application);
    }

    public static boolean startStatService(Context context, String appKey, String sdkVersion) {
        Log.i(TAG, "start, app key " + appKey + ", sdk " + sdkVersion);
        // This always returns true here, while MTA returns false when startup fails.
        return true;
    }
}
