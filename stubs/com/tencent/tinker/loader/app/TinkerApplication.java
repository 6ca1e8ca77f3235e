/*
 * Stand-in for Tencent Tinker's hot-fix loader application, which is not served here.
 * It keeps the constructor that the app calls and loads no patches.
 */
package com.tencent.tinker.loader.app;

import android.app.Application;

public class TinkerApplication extends Application {

    /**
     * All arguments are ignored here, unlike Tinker, which uses them for loading.
     */
    protected TinkerApplication(int tinkerFlags, String delegateClassName, String loaderClassName,
                                boolean tinkerLoadVerifyFlag) {
    }
}
