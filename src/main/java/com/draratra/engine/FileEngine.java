/*
 * Gives the external storage root path and writes a string to a UTF-8 file, creating its folder
 * first.
 */
package com.draratra.engine;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件操作：外部存储根目录与写入文本文件
 */
public class FileEngine {

    /**
     * 外部存储根目录；context 可为 null
     */
    public static String getRootPath(Context context) {
        // The path comes from Environment alone, so the result is the same for any context.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void createFile(String dir, String name, String text) throws IOException {
        File folder = new File(dir);
        // Missing parent folders are created. An existing file is truncated and overwritten, never
        // appended to.
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
