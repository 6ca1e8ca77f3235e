/*
 * Builds a start URL from the launching intent's action and extras, rewrites it onto a stored UI
 * directory if one exists, and loads it in a Cordova web view. A handler message sent at the end
 * of `onCreate` reads the `agent` value from the bundled `dordavex.properties` asset. That value
 * is then passed to a file write, the statistics service and the guide SDK.
 */
package com.dordavex.gamebox.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.sj.guidesdk.sdk.GuideSdk;
import com.draratra.engine.FileEngine;
import com.draratra.engine.LogEngine;
import com.draratra.engine.PropertiesEngine;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.cordova.CordovaActivity;

public class LoginActivity extends CordovaActivity {
    private static final String TAG = "LoginActivity";
    private String action;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message runs this setup; if the asset cannot be opened or read, nothing below
            // runs and the error is only printed.
            try {
                Properties properties = new Properties();
                InputStream in = getAssets().open("dordavex.properties");
                properties.load(in);
                in.close();
                String agent = properties.getProperty("agent");
                // Each step is caught separately, so a failure in one doesn't stop the ones after
                // it.
                try {
                    FileEngine.createFile(FileEngine.getRootPath(getApplicationContext()) + File.separator + "49app"
                                    + File.separator, "hzagent.txt",
                            agent);
                } catch (Exception ex) {

                }
                try {
                    StatConfig.setInstallChannel(LoginActivity.this, agent);
                    initMTAConfig(false);
                    StatService.startStatService(LoginActivity.this, "YOUR_MTA_APP_KEY",
                            "2.3.0");
                } catch (Exception ex) {

                }
                try {
                    GuideSdk.init(LoginActivity.this, "示例社区@656", "9", agent, "9656", 1);
                } catch (Exception e) {
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogEngine.d(TAG, "onCreate()start");

        super.onCreate(savedInstanceState);
        action = getIntent().getAction();
        StatService.setContext(getApplication());
        StatService.registerActivityLifecycleCallbacks(getApplication());

        LogEngine.d(TAG, "onCreate() super.onCreate()");

        // Must come before the `GL.dat` lookup further down, which reads through this same
        // instance.
        PropertiesEngine.Danlimoshi().init(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        LogEngine.d(TAG, "launchUrl=" + launchUrl);

        if (extras != null) {
            String ui = extras.getString("uiDIR");
            if (ui != null) {
                launchUrl = "file://" + ui;
            }
        }

        String action = getIntent().getAction();

        LogEngine.d(TAG, "action=" + action);
        // Each extra is appended as "&key=value", e.g. extras {id=5} give "&id=5"; with no extras
        // it stays empty.
        String extrasStr = "";
        if (extras != null) {
            Iterator<String> keys = extras.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                extrasStr = extrasStr + "&" + key + "=" + extras.get(key);
                LogEngine.d(TAG, "extrasStr=" + extrasStr);
            }
        }

        String url = action;
        if (action != null && action.startsWith("file:///android_asset")) {
            url = action + "?is49SDK=yes" + extrasStr;
        } else if ("android.intent.action.MAIN".equals(action)) {
            url = null;
            if (extras != null) {
                url = extras.getString("url");
            }
            if (url == null) {
                url = "file:///android_asset/www/cordovaInit.html";
            }
        } else {
            url = "file:///android_asset/www/login.html?action=" + action + extrasStr;
        }

        String uiDir = PropertiesEngine.Danlimoshi().PropertiesGet("GL.dat", "uiDir");
        if (uiDir != null && !url.equals("file:///android_asset/www/cordovaInit.html")) {
            url = url.replace("file:///android_asset/www/", uiDir);
        }

        LogEngine.d(TAG, url);
        loadUrl(url);

        appView.getView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;//长按不弹出复制与粘贴
            }
        });
        // Handled on the main looper after `onCreate` returns.
        mHandler.sendEmptyMessage(1);

        LogEngine.d(TAG, "onCreate()finish");

    }

    /**
     * @param isDebugMode true表示开启debug模式,并关闭MTA的异常自动捕获
     */
    private void initMTAConfig(boolean isDebugMode) {
        // Only ever called with false here, so the release branch runs.
        if (isDebugMode) {
            StatConfig.setDebugEnable(true);
            StatConfig.setAutoExceptionCaught(false);
        } else {
            StatConfig.setDebugEnable(false);
            StatConfig.setAutoExceptionCaught(true);
            StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
        }
    }
}
