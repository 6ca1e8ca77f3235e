/*
 * Process-wide store of key/value properties files in the app's files directory. init must run
 * before any get or save, because the folder is null until then. Each get reads the file again,
 * and each save reads the file, changes one key and rewrites the whole file.
 */
package com.draratra.engine;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 读写应用 files 目录下的 properties 文件
 */
public class PropertiesEngine {

    private static PropertiesEngine instance;

    private File mDir;

    /**
     * Creates the single instance on first use; synchronized so two threads can't each build one.
     */
    public static synchronized PropertiesEngine Danlimoshi() {
        if (instance == null) {
            instance = new PropertiesEngine();
        }
        return instance;
    }

    public void init(Context context) {
        mDir = context.getApplicationContext().getFilesDir();
    }

    /**
     * A file that is absent, or that fails to read, yields an empty Properties, so callers get
     * null values instead of exceptions.
     */
    private Properties load(File file) {
        Properties properties = new Properties();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LogEngine.e("PropertiesEngine", e.toString());
            }
        }
        return properties;
    }

    public String PropertiesGet(String fileName, String key) {
        // Returns null when either the file or the key is absent.
        return load(new File(mDir, fileName)).getProperty(key);
    }

    /**
     * synchronized makes each read, change and write finish before the next save starts, so two
     * saves on the same instance don't drop each other's keys. A failed write is only logged.
     */
    public synchronized void PropertiesSave(String fileName, String key, String value) {
        File file = new File(mDir, fileName);
        Properties properties = load(file);
        properties.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            LogEngine.e("PropertiesEngine", e.toString());
        }
    }
}
