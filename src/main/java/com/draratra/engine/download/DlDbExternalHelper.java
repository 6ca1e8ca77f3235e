/*
 * SQLiteOpenHelper for the download task database; the caller supplies its file name and version.
 * A new database gets its table from DlDbManager.CREATE_TABLE.
 */
package com.draratra.engine.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 外部存储上的下载任务数据库
 */
class DlDbExternalHelper extends SQLiteOpenHelper {

    DlDbExternalHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DlDbManager.CREATE_TABLE);
    }

    /**
     * Upgrades do nothing, so a version bump keeps the existing schema and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
