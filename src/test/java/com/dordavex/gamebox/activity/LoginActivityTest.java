/*
 * Checks how the login activity builds its URL from the intent. An action that is itself an asset
 * URL is loaded with is49SDK=yes and then the extras as a query. The main action loads the start
 * page, or the url extra when one is given. Any other action loads login.html with the action and
 * extras. A uiDir value saved in GL.dat replaces the asset folder for other actions but not for
 * the start page.
 */
package com.dordavex.gamebox.activity;

import static com.dordavex.gamebox.MainActivityTest.loadedUrl;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.draratra.engine.PropertiesEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static String urlFor(Intent intent) {
        // setClass keeps the action and the extras but points the intent at the login activity, so
        // one helper serves every case.
        intent.setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        return loadedUrl(Robolectric.buildActivity(LoginActivity.class, intent).setup().get());
    }

    @Test
    public void assetActionLoadsThatPageWithExtras() {
        String url = urlFor(new Intent("file:///android_asset/www/pay.html").putExtra("money", "6"));
        assertEquals("file:///android_asset/www/pay.html?is49SDK=yes&money=6", url);
    }

    @Test
    public void mainAndOtherActionsPickTheirPages() {
        assertEquals("file:///android_asset/www/cordovaInit.html", urlFor(new Intent(Intent.ACTION_MAIN)));
        assertEquals("file:///android_asset/www/news.html",
                urlFor(new Intent(Intent.ACTION_MAIN).putExtra("url", "file:///android_asset/www/news.html")));
        assertEquals("file:///android_asset/www/login.html?action=com.game.LOGIN&appid=9",
                urlFor(new Intent("com.game.LOGIN").putExtra("appid", "9")));
    }

    @Test
    public void uiDirFromGlDatReplacesAssetFolderButNotStartPage() {
        // The store's folder is unset until init runs, so init comes before the save. The saved
        // file stays in the files directory for both assertions that follow.
        PropertiesEngine.Danlimoshi().init(RuntimeEnvironment.getApplication());
        PropertiesEngine.Danlimoshi().PropertiesSave("GL.dat", "uiDir", "file:///sdcard/ui/");

        assertEquals("file:///sdcard/ui/login.html?action=com.game.LOGIN",
                urlFor(new Intent("com.game.LOGIN")));
        assertEquals("file:///android_asset/www/cordovaInit.html", urlFor(new Intent(Intent.ACTION_MAIN)));
    }
}
