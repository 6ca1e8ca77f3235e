/*
 * Robolectric tests for the main activity. One starts whichever activity the manifest's launcher
 * intent names, then checks the page its web view loads, the agent value written both to a storage
 * file and to the properties store, that long presses are consumed, and that back finishes the
 * activity. The other passes a uiDIR extra and checks that the page comes from that path and that
 * back leaves the activity open. The login activity tests also use loadedUrl.
 */
package com.dordavex.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.draratra.engine.FileEngine;
import com.draratra.engine.PropertiesEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The page that Cordova's web view (id 100) was told to load. */
    public static String loadedUrl(Activity activity) {
        // If the view with that id is absent, getUrl throws NullPointerException; if the view is
        // not a WebView, the cast throws ClassCastException.
        return ((WebView) activity.findViewById(100)).getUrl();
    }

    /** Starts the launcher activity that the manifest names, as Android would, and prints its page. */
    @Test
    public void launcherLoadsStartPageAndSavesAgent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest must name SampleApplication as the application class.
        assertTrue(app instanceof SampleApplication);
        // Resolving the launcher through PackageManager tests the manifest's launcher entry rather
        // than assuming the class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible. Idling the main looper then
        // runs the messages posted during startup.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String url = loadedUrl(activity);
        // The launcher and its URL are printed before any assertion, so they appear even when a
        // check fails.
        System.out.println(launcher.getName() + " loads " + url);
        assertEquals(MainActivity.class, launcher);
        assertEquals("file:///android_asset/www/cordovaInit.html", url);
        // The agent file sits at a fixed path under the storage root and must hold exactly this
        // text, with no trailing newline.
        File agent = new File(FileEngine.getRootPath(app), "49app/hzagent.txt");
        assertEquals("10001", new String(Files.readAllBytes(agent.toPath()), "UTF-8"));
        assertEquals("10001", PropertiesEngine.Danlimoshi().PropertiesGet("dordavex.properties", "agent"));
        View web = activity.findViewById(100);
        // Returning true from the long-click listener means the press is consumed.
        assertTrue("long press is swallowed", shadowOf(web).getOnLongClickListener().onLongClick(web));

        // A single ACTION_DOWN is enough to finish the activity, so back is handled on key down,
        // not key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uiDirExtraReplacesStartPageAndBackStaysOpen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("uiDIR", "/sdcard/ui/index.html");
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("file:///sdcard/ui/index.html", loadedUrl(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }
}
