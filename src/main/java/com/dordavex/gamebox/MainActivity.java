/*
 * Hosts the app's web UI in a Cordova activity, loading the launch page or a file path passed in
 * the `uiDIR` extra. After `onCreate`, a handler message reads the `agent` value from the bundled
 * `dordavex.properties` asset. That value goes to a file, the statistics service and the guide
 * SDK, and is saved back through `PropertiesEngine`. The same handler is given to the
 * floating-button manager, and a message with `what` 405 sets `mIndex`, which `onResume` and
 * `onPause` read to show or hide the floating button. A back press on either start page closes the
 * activity.
 */
package com.dordavex.gamebox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.dordavex.gamebox.floatwindow.FloatBtnManager;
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
import java.util.Properties;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * Stays -1 until a 405 message arrives; 1 shows the floating button while resumed and hides it
     * on pause, 2 does the reverse, and any other value leaves it alone.
     */
    private int mIndex = -1;

    private FloatBtnManager manager;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A 405 message carries the index as a boxed int in `obj`; every other `what` runs
                // the channel setup below.
                if (msg.what == 405) {
                    mIndex = (int) msg.obj;
                } else {
                    // An `IOException` from opening or loading the asset skips all of the setup
                    // and is only printed by the outer catch.
                    Properties properties = new Properties();
                    InputStream in = getAssets().open("dordavex.properties");
                    properties.load(in);
                    in.close();
                    String agent = properties.getProperty("agent");
                    // Each of the three steps has its own catch, so a failure in one still lets
                    // the next run.
                    try {
                        FileEngine.createFile(FileEngine.getRootPath(getApplicationContext()) + File.separator + "49app"
                                        + File.separator, "hzagent.txt",
                                agent);
                    } catch (Exception ex) {
                    }
                    try {
                        StatConfig.setInstallChannel(MainActivity.this, agent);
                        initMTAConfig(false);
                        StatService.startStatService(MainActivity.this, "YOUR_MTA_APP_KEY",
                                "2.3.0");
                    } catch (Exception ex) {

                    }
                    try {
                        GuideSdk.init(MainActivity.this, "示例游戏盒子", "10", "示例游戏盒子_" + agent, "10326", 1);
                    } catch (Exception ex) {

                    }
                    PropertiesEngine.Danlimoshi().PropertiesSave("dordavex.properties", "agent", agent);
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
        // Initialised before the setup message is sent, because the handler later saves through
        // this same instance.
        PropertiesEngine.Danlimoshi().init(this);

        StatService.setContext(getApplication());
        StatService.registerActivityLifecycleCallbacks(getApplication());
        LogEngine.d(TAG, "onCreate() super.onCreate()");

        // enable Cordova apps to be started in the background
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

        LogEngine.d(TAG, "launchUrl=" + launchUrl);

        loadUrl(launchUrl);

        appView.getView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;//长按不弹出复制与粘贴
            }
        });
        // Any `what` other than 405 runs the setup branch; the handler is bound to the main
        // looper, so it runs only after `onCreate` returns and `manager` is set.
        mHandler.sendEmptyMessage(1);

        LogEngine.d(TAG, "onCreate()finish");

        // Receives `mHandler`, the one path by which a 405 message can reach `mIndex`.
        manager = FloatBtnManager.getManager(this, mHandler);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first key-down reacts, so holding back doesn't call `finish` repeatedly;
            // the event still goes on to Cordova either way.
            if (event.getRepeatCount() == 0) {
                String url = appView.getUrl();
                // back on the start pages closes the activity
                if (url != null && (url.endsWith("cordovaInit.html") || url.endsWith("dqy.html"))) {
                    finish();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * @param isDebugMode true表示开启debug模式,并关闭MTA的异常自动捕获
     */
    private void initMTAConfig(boolean isDebugMode) {
        // Called here only with false, so the release settings apply: debug off, automatic
        // exception capture on, and reports sent at app launch.
        if (isDebugMode) {
            StatConfig.setDebugEnable(true);
            StatConfig.setAutoExceptionCaught(false);
        } else {
            StatConfig.setDebugEnable(false);
            StatConfig.setAutoExceptionCaught(true);
            StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        switch (mIndex) {
            case 1:
                manager.addFloatBtn();
                break;
            case 2:
                manager.removeFloatBtn();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors `onResume` with the actions swapped, so the button's visibility flips between
        // the foreground and background states.
        switch (mIndex) {
            case 1:
                manager.removeFloatBtn();
                break;
            case 2:
                manager.addFloatBtn();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the page before Cordova's own teardown runs.
        appView.loadUrl("about:blank");
        super.onDestroy();
    }


}
