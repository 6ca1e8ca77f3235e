/*
 * Renders a Drawable into an ARGB bitmap, saves it as a PNG in an icon folder under the external
 * storage root, and returns the file's absolute path.
 */
package com.dordavex.gamebox.appsinfo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.draratra.engine.FileEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * 把 drawable 画成 png，保存到根目录下的 49app/icon 中，返回文件路径
     */
    public static String drawable2File(Drawable drawable, String name) throws IOException {
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes of zero or
        // less, so each side is clamped to at least 1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        File dir = new File(FileEngine.getRootPath(null), "49app" + File.separator + "icon");
        // The result of mkdirs is not checked; if the folder can't be made, the FileOutputStream
        // constructor throws FileNotFoundException, which reaches the caller as an IOException.
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
