/*
 * Lazily built singleton that owns the SQLiteOpenHelper for the external download database and
 * counts opens. Many DlDbManager calls, possibly on different threads, share one SQLiteDatabase,
 * which closes only when the last holder releases it.
 */
package com.draratra.engine.download;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draratra.engine.ContextEngine;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 封装SQLiteOpenHelper的实例，在DlDbManager中需要SQLiteOpenHelper，但不直接调用getWritableDatabase()
 * 而是调用openExternalDb()以支持多线程的SQLiteDatabase对象引用计数
 */
class DlDbHelper {
    
    public static final int DATABASE_VERSION = 1;
    private SQLiteDatabase mExternalDb;
    /**
     * Number of opens not yet closed; open and close both run under this object's lock.
     */
    private AtomicInteger mExternalOpenCounter = new AtomicInteger();
    private SQLiteOpenHelper mExternalDbHelper;
    
    /**
     * volatile lets the double-checked locking in getInstance see a fully built helper.
     */
    private static volatile DlDbHelper instance;
    public static DlDbHelper getInstance() {
        if (instance == null) {
            synchronized (DlDbHelper.class) {
                if (instance == null) {
                    instance = new DlDbHelper();
                }
            }
        }
        return instance;
    }
    
    private DlDbHelper() {
        // Uses DL.EXTERNAL_DB_NAME as it stands at the first getInstance, so DL.init must have run
        // by then.
        mExternalDbHelper = new DlDbExternalHelper(ContextEngine.Danlimoshi().mApplicationContext, DL.EXTERNAL_DB_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * 打开Db时调用此方法以统计打开计数
     * 
     * @return SQLiteDatabase
     */
    public synchronized SQLiteDatabase openExternalDb() {
        // Only the first opener calls getWritableDatabase. If that call throws, the count is taken
        // back here, because callers open outside their try and so never close a failed open.
        if (mExternalOpenCounter.incrementAndGet() == 1) {
            // 此处可能抛出RuntimeException
            try {
                mExternalDb = mExternalDbHelper.getWritableDatabase();
            } catch (RuntimeException e) {
                mExternalOpenCounter.decrementAndGet();
                throw e;
            }
        }
        
        return mExternalDb;
    }
    
    /**
     * 关闭Db时调用此方法以统计打开计数
     */
    public synchronized void closeExternalDb() {
        // Each successful open needs exactly one close. With two holders the count goes 2, 1, 0,
        // and only the last close shuts the database.
        if (mExternalOpenCounter.decrementAndGet() == 0) {
            mExternalDb.close();
        }
    }
}
