/*
 * Drives the floating button manager inside a running MainActivity and reads back what
 * Robolectric's window manager shows. The first test creates an index 1 button and checks its
 * size, position and image; that pausing and resuming the activity hides and shows it; and that a
 * touch opens it, a drag moves it and a release snaps it to the edge. It also checks that the
 * button folds after five seconds and that only a tap reaches the listener. The second test
 * creates an index 2 button that shows only while MainActivity is paused, with images from assets
 * and from a file.
 */
package com.dordavex.gamebox.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dordavex.gamebox.MainActivity;
import com.dordavex.gamebox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatBtnManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    /**
     * Width of the test display; the snap to the right edge is checked against it.
     */
    private final int screenWidth = windowManager.getDefaultDisplay().getWidth();

    /** The float buttons that the window manager shows (the activity's own window aside). */
    private List<View> shown() {
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Filtering by ImageView counts only the float buttons, since the activity window's
            // root view is not an ImageView.
            if (view instanceof ImageView) {
                views.add(view);
            }
        }
        return views;
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static int resourceOf(ImageView view) {
        // Robolectric records which resource id a drawable was built from, which tells the left,
        // right and full images apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static ShadowBitmap bitmapOf(ImageView view) {
        // The ShadowBitmap records the stream or path the bitmap was decoded from.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the last argument 0 is the meta state;
        // dispatching sends the event through the view's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs the messages posted during setup before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void indexOneShowsDragsSnapsFoldsAndClicks() {
        ActivityController<MainActivity> main = startMain();
        FloatBtnManager manager = FloatBtnManager.getManager(main.get());
        final int[] clicks = {0};
        manager.setListener(new FloatBtnManager.FloatBtnListener() {
            @Override
            public void floatBtnListener() {
                clicks[0]++;
            }
        });
        // The first argument 200 is the width the opened button takes, as the touch below shows,
        // while the folded button starts at 100. Index 1 is used, with y 300.
        manager.createFloatBtn(200, 80, "", null, "", true, 1, 300);
        // Idling lets any work posted during creation run before the first check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shown().size());
        ImageView button = (ImageView) shown().get(0);
        assertEquals(100, params(button).width);
        assertEquals(300, params(button).y);
        assertEquals(R.drawable.left, resourceOf(button));

        // MainActivity got message 405: it hides the button on pause and shows it on resume
        main.pause();
        assertTrue(shown().isEmpty());
        main.resume();
        assertEquals(1, shown().size());

        touch(button, MotionEvent.ACTION_DOWN, 10, 300);
        assertEquals(200, params(button).width);
        assertEquals(R.drawable.all, resourceOf(button));
        touch(button, MotionEvent.ACTION_MOVE, screenWidth - 10, 340);
        assertEquals(screenWidth - 20, params(button).x);
        // The move is 40 pixels below the press, so y goes from 300 to 340.
        assertEquals(340, params(button).y);
        touch(button, MotionEvent.ACTION_UP, screenWidth - 10, 340);
        // The release near the right edge snaps x to the screen width.
        assertEquals(screenWidth, params(button).x);

        // Five seconds of looper time lets the delayed fold run: the button narrows to 100 and,
        // now on the right side, shows the right-hand image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(100, params(button).width);
        assertEquals(R.drawable.right, resourceOf(button));

        // a drag is no click; a tap on the opened button calls the listener once, then removes it
        touch(button, MotionEvent.ACTION_DOWN, 100, 340);
        touch(button, MotionEvent.ACTION_UP, 100, 340);
        // The release at x 100 snaps the button back to the left side, at x -50.
        assertEquals(-50, params(button).x);
        shadowOf(Looper.getMainLooper()).idle();
        // The first press and release moved the button across the screen, so they count as a drag
        // and the listener is not called.
        assertEquals(0, clicks[0]);
        touch(button, MotionEvent.ACTION_DOWN, 100, 340);
        touch(button, MotionEvent.ACTION_UP, 100, 340);
        shadowOf(Looper.getMainLooper()).idle();
        // The second pair has no travel between down and up, so it counts as a tap.
        assertEquals(1, clicks[0]);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void indexTwoShowsOnlyWhileMainIsPausedWithImagesFromAssetsAndFiles() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // An empty file is enough here: the test checks only the path the bitmap is decoded from,
        // never its pixels.
        File image = new File(app.getFilesDir(), "normal.png");
        new FileOutputStream(image).close();
        FloatBtnManager.getManager(main.get()).createFloatBtn(200, 80, "file://" + image.getPath(),
                "file:///android_asset/www/login.html", "", false, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // An index 2 button stays hidden while MainActivity is resumed and appears once it pauses,
        // the reverse of index 1.
        assertTrue(shown().isEmpty());
        main.pause();
        assertEquals(1, shown().size());
        ImageView button = (ImageView) shown().get(0);
        // Before any touch, the image is decoded from an asset stream.
        assertTrue(bitmapOf(button).getCreatedFromStream() instanceof AssetManager.AssetInputStream);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(image.getPath(), bitmapOf(button).getCreatedFromPath());
        main.resume();
        assertTrue(shown().isEmpty());
    }
}
