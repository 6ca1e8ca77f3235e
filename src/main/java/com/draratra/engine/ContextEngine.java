/*
 * Keeps the application Context of the most recently constructed instance in a static field, so
 * other code can reach it without passing a Context around.
 */
package com.draratra.engine;

import android.content.Context;

/**
 * 保存应用 Context 的单例
 */
public class ContextEngine {

    private static ContextEngine instance;

    public Context mApplicationContext;

    public ContextEngine(Object aContext) {
        mApplicationContext = ((Context) aContext).getApplicationContext();
        instance = this;
    }

    public static ContextEngine Danlimoshi() {
        return instance;
    }

    /**
     * Throws NullPointerException until a ContextEngine has been constructed.
     */
    public static Context getApplicationContext() {
        return instance.mApplicationContext;
    }
}
