/*
 * Stand-in for Alipay's billing SDK (its served versions lack pay(String) and
 * checkAccountIfExist()). It takes no payment: pay answers unpaid (6001, cancelled) in Alipay's
 * result format, unless a test's own call to answerWith sets another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
    private static volatile String sResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only. */
    public static void answerWith(String resultStatus) {
        sResultStatus = resultStatus;
    }

    public String getVersion() {
        // This is fixed text here, whereas Alipay returns its SDK version.
        return "stand-in";
    }

    public boolean checkAccountIfExist() {
        return false;
    }

    public String pay(String payInfo) {
        Log.i("PayTask", "pay " + payInfo);
        return "resultStatus={" + sResultStatus + "};memo={};result={" + payInfo + "}";
    }
}
