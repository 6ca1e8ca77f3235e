/*
 * Shows one draggable image button in an overlay window through WindowManager, held by a singleton
 * whose context and outside handler are replaced on each getManager call. createFloatBtn builds
 * the ImageView and its layout parameters, and it adds the view unless index is 2. It then posts
 * message 405 carrying the index to the outside handler, so the two-argument getManager must have
 * run first. A touch expands the button to full width, drags it, and on release snaps it to the
 * nearest side edge. Five seconds later the internal handler's message 404 halves the width and
 * shows the left or right image.
 */
package com.dordavex.gamebox.floatwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dordavex.gamebox.R;
import com.draratra.engine.LogEngine;

import java.io.IOException;
import java.io.InputStream;

public class FloatBtnManager {
    //顶部浮动按钮
    static private FloatBtnManager manager;
    /**
     * The manager keeps these statics; createFloatBtn refreshes windowManager and screenWidth on
     * each call.
     */
    private static WindowManager windowManager;
    private static int screenWidth;
    private static Context mContext;
    private static Handler mHandler;
    private WindowManager.LayoutParams params;
    private ImageView iv;
    private FloatBtnListener listener;
    /**
     * Set by any ACTION_MOVE in the current gesture, so a drag release never arms the click
     * listener.
     */
    private boolean isMove = false;
    /**
     * True while collapsed, starting that way. A release on a collapsed button only expands it and
     * clears this flag, so only a tap on an expanded button can fire the listener.
     */
    private boolean isHide = true;
    private String image_normal_url, image_left_url, image_right_url;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, and
     * that thread is where message 404 runs.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 404:
                    // 收起为半宽，并按所在一侧显示对应图片
                    params.width = params.width / 2;
                    // Uses the snapped x: -50 gives the left image, while screenWidth gives the
                    // right image.
                    if (params.x < screenWidth / 2) {
                        if (checkStr(image_left_url)) {
                            iv.setImageBitmap(getBitmap(image_left_url));
                        } else {
                            iv.setImageResource(R.drawable.left);
                        }
                    } else {
                        if (checkStr(image_right_url)) {
                            iv.setImageBitmap(getBitmap(image_right_url));
                        } else {
                            iv.setImageResource(R.drawable.right);
                        }
                    }
                    isHide = true;
                    windowManager.updateViewLayout(iv, params);
                    break;
            }
        }

        ;
    };
    /**
     * Prefix that marks a path as an asset; getBitmap strips it before opening the file through
     * AssetManager.
     */
    String wwwPath = "file:///android_asset/";


    static public FloatBtnManager getManager(Context context) {
        if (manager == null) {
            manager = new FloatBtnManager();
        }
        mContext = context;
        return manager;
    }

    static public FloatBtnManager getManager(Context context, Handler handler) {
        if (manager == null) {
            manager = new FloatBtnManager();
        }
        mContext = context;
        mHandler = handler;
        return manager;
    }

    public void createFloatBtn(final int width, int height, String img_normal_url,
                               String img_left_url, String img_right_url, final boolean onceTouch, int index, int startY) {
        // Uses the application context, so the window service does not depend on the activity
        // passed to getManager.
        windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        // Removes the previous button, and cancels its pending collapse, before iv is replaced. A
        // repeated call therefore does not leave an orphaned view.
        removeFloatBtn();
        this.image_normal_url = img_normal_url;
        this.image_left_url = img_left_url;
        this.image_right_url = img_right_url;
        //窗口参数
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
        iv = new ImageView(mContext);
        LogEngine.i("uri",img_left_url);
        if (checkStr(this.image_left_url)) {
            iv.setImageBitmap(getBitmap(img_left_url));
        } else {
            iv.setImageResource(R.drawable.left);
        }
        // Starts collapsed at half width with the left image, like the state after message 404.
        params.width = width / 2;
        params.height = height;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.RGBA_8888;
        // The window never takes key focus, and touches outside it pass to the windows behind.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.LEFT | Gravity.TOP;//方向
        params.y = startY;
        if (index != 2) {
            windowManager.addView(iv, params);
        }
        // Sent even when index is 2 and no view was added. This message needs mHandler, which only
        // the two-argument getManager sets.
        Message msg = mHandler.obtainMessage();
        msg.what = 405;
        msg.obj = index;
        mHandler.sendMessage(msg);
        iv.setOnTouchListener(new View.OnTouchListener() {
            private float lastX, lastY;
            private float nowX, nowY;
            private float tranX, tranY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        if (checkStr(image_normal_url)) {
                            iv.setImageBitmap(getBitmap(img_normal_url));
                        } else {
                            iv.setImageResource(R.drawable.all);
                        }
                        params.width = width;
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        // Cancels a pending collapse so the button cannot shrink while it is held
                        // or dragged.
                        handler.removeMessages(404);
                        windowManager.updateViewLayout(iv, params);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isMove = true;
                        nowX = event.getRawX();
                        nowY = event.getRawY();
                        tranX = nowX - lastX;
                        tranY = nowY - lastY;
                        // Moves the window by the finger's raw delta since the last event. For
                        // example, moving from 300 to 340 adds 40 to x.
                        params.x += tranX;
                        params.y += tranY;
                        windowManager.updateViewLayout(iv, params);
                        //记录末坐标
                        lastX = nowX;
                        lastY = nowY;
                        break;
                    case MotionEvent.ACTION_UP:
                        // 贴靠到最近的屏幕边缘，5秒后收起
                        params.x = lastX < screenWidth / 2 ? -50 : screenWidth;
                        windowManager.updateViewLayout(iv, params);
                        handler.sendEmptyMessageDelayed(404, 5000);
                        Log.i("ContentValues", "onTouch: isMove = " + isMove + "isHide =" + isHide);
                        // The click listener is attached or cleared during ACTION_UP. Because
                        // onTouch returns false, the view's own click handling then runs in the
                        // same gesture with whatever listener was just set.
                        if (isMove || isHide) {
                            iv.setOnClickListener(null);
                            isHide = false;
                        } else {
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.floatBtnListener();
                                        if (onceTouch) {
                                            // With onceTouch, the button is removed after its
                                            // first click that has a listener.
                                            removeFloatBtn();
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the ImageView process the event itself, and that processing
                // is what delivers the click.
                return false;
            }
        });
    }


    public void addFloatBtn() {
        try {
            // Re-adds the existing view with its last parameters. An exception, such as when the
            // view is already attached or was never created, is ignored.
            windowManager.addView(iv, params);
        } catch (Exception e) {
        }
    }

    public void removeFloatBtn() {
        try {
            // Exceptions are swallowed, so calling this with no attached view is harmless. In that
            // case, though, removeMessages is skipped.
            windowManager.removeView(iv);
            handler.removeMessages(404);
        } catch (Exception e) {
        }
    }

    public void setListener(FloatBtnListener listener) {
        this.listener = listener;
    }

    private boolean checkStr(String str) {
        // Needs at least two characters. For example, "a" or null falls back to the bundled
        // drawables.
        return !(str == null || "".equals(str) || str.length() < 2);
    }

    public interface FloatBtnListener {
        public void floatBtnListener();
    }

    private Bitmap getBitmap(String imgPath) {
        Bitmap bitmap = null;
        LogEngine.i("imgPath0 = ", imgPath);
        if (imgPath.startsWith(wwwPath)) {
            imgPath = imgPath.replace(wwwPath, "");
            LogEngine.i("imgPath = ", imgPath);
            InputStream is;
            try {
                is = mContext.getAssets().open(imgPath);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            bitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogEngine.i("imgPath bitmap = ", bitmap);
        } else {
            imgPath = imgPath.replace("file://", "");
            bitmap = BitmapFactory.decodeFile(imgPath);
        }
        return bitmap;

    }

}
