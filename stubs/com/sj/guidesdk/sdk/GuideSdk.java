/*
 * Stand-in for the guide SDK (not served here): logs what it receives.
 */
package com.sj.guidesdk.sdk;

import android.content.Context;
import android.util.Log;

public class GuideSdk {

    public static void init(Context context, String appName, String gameId, String channel,
                            String appId, int type) {
        Log.i("GuideSdk", "init " + appName + " " + gameId + " " + channel + " " + appId + " " + type);
    }
}
