/*
 * Static read and write access to the download table dl_table. Each public method that does not
 * take a database gets one from DlDbHelper.openExternalDb and releases it in a finally block,
 * which keeps the shared open count balanced even when a query throws. queryTask instead uses its
 * caller's database. Rows are found by the task id in CL_ID; the finished list is state 1 and the
 * unfinished list is any state below 0. The update and delete methods are synchronized on the
 * class, so they run one at a time.
 */
package com.draratra.engine.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratra.engine.LogEngine;

import java.util.ArrayList;

/**
 * DL数据库操作类 
 */
class DlDbManager {
    
	 private static final String TAG = "DlDbManager";
    
//----------------存储下载信息的表------------------
	 public static final String TABLE_NAME = "dl_table"; 
	 /**
	  * Holds the caller-supplied task id; _id is SQLite's own row key and no query here uses it.
	  */
	 public static final String CL_ID = "id"; 
	 public static final String CL_URL="cl_url";			              
	 public static final String CL_MD5="cl_md5";	
	 public static final String CL_PATH="cl_path";
	 public static final String CL_FILE="cl_file";
	 /**
	  * Free-form text that queryTaskIdByOther searches to map back to a task id.
	  */
	 public static final String CL_OTHER="cl_other";
	 /**
	  * Declared CHAR, which gives the column text affinity, so the length is kept as text; getLong
	  * in getDataFromCursor turns it back into a number.
	  */
	 public static final String COL_FILE_LENGTH = "file_length"; 
	 public static final String COL_DOWNLOAD_STATE = "download_state"; 

	 public static final String COL_DOWNLOAD_PROGRESS = "download_progress"; 


	 /**
	  * Not executed in this class. CL_ID has no unique constraint, so keeping one row per id
	  * depends on insertTask checking first.
	  */
	 public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
	        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
	        + CL_ID + " INTEGER, "
	        
	        + CL_URL + " CHAR, "

	        + CL_MD5 + " CHAR, "				             
	        + CL_FILE + " CHAR, "	        
	        + CL_PATH + " CHAR, "
	        
	        +CL_OTHER + " CHAR, "
	        
	        + COL_FILE_LENGTH + " CHAR, "	        
	        
	        + COL_DOWNLOAD_STATE + " INTEGER,"

	        + COL_DOWNLOAD_PROGRESS + " INTEGER"

	        + ")"; 

	 /**
	  * Fills every field of taskData from the cursor's current row by column name, so the cursor
	  * must be on a row selected with SELECT *. Queries that pick only some columns read those
	  * columns directly instead.
	  */
	 private static void getDataFromCursor(DlTaskData taskData, Cursor cursor) {
	        int tempIndex = cursor.getColumnIndex(CL_ID);
	        taskData.id = cursor.getInt(tempIndex);
	        tempIndex = cursor.getColumnIndex(CL_URL);
	        taskData.url = cursor.getString(tempIndex);
	        tempIndex = cursor.getColumnIndex(CL_MD5);
	        taskData.md5 = cursor.getString(tempIndex);
	        tempIndex = cursor.getColumnIndex(CL_FILE);
	        taskData.file = cursor.getString(tempIndex);
	        tempIndex = cursor.getColumnIndex(CL_PATH);
	        taskData.path = cursor.getString(tempIndex);
			tempIndex = cursor.getColumnIndex(CL_OTHER);
	        taskData.other = cursor.getString(tempIndex);

	        tempIndex = cursor.getColumnIndex(COL_FILE_LENGTH);
	        taskData.filelength = cursor.getLong(tempIndex);
	        tempIndex = cursor.getColumnIndex(COL_DOWNLOAD_STATE);
	        taskData.downloadstate = cursor.getInt(tempIndex);
	        tempIndex = cursor.getColumnIndex(COL_DOWNLOAD_PROGRESS);
	        taskData.downloadprogress = cursor.getInt(tempIndex);

	    }

	 /**
	  * 增加一条下载任务记录
	  */
	 public static void insertTask(DlTaskData dlTaskData) {
	        // Opened outside the try: if the open throws, no close is owed, because DlDbHelper has
	        // already taken the count back.
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        try {
	            Cursor cursor = null;
	            try {
	                cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
	                        + CL_ID + "=?", new String[] {
	                        String.valueOf(dlTaskData.id)
	                });
	                // Inserts only when no row has this id. An existing row is left as it is, so
	                // calling again with new values changes nothing.
	                if (!cursor.moveToFirst()) {
	                    db.execSQL(
	                                "INSERT INTO "
	                                        + TABLE_NAME
	                                        + "(" + CL_ID + ", " + CL_URL 
	                                        + ", " + CL_MD5 + ", " + CL_FILE + ", " + CL_PATH +  ", " + CL_OTHER
	                                        + ", " + COL_FILE_LENGTH + ", " + COL_DOWNLOAD_STATE + ", " + COL_DOWNLOAD_PROGRESS
	                                        + ") values (?,?,?,?,?,?,?,?,?)",
	                                new Object[] {
	                                        dlTaskData.id, dlTaskData.url, 
	                                        dlTaskData.md5, dlTaskData.file, dlTaskData.path, dlTaskData.other,
	                                        dlTaskData.filelength, dlTaskData.downloadstate, dlTaskData.downloadprogress
	                                        
	                                });
	                	 
	                }
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	           
	        } finally {
	            // Releases the open above whether the query and insert succeeded or threw.
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	 }

	    /**
	     * 通过ID查询单条下载任务记录
	     */
	    public static DlTaskData queryTask(SQLiteDatabase db, int id) {

	        // Uses the caller's db without opening or closing it, so the caller keeps the open
	        // count. Returns null when no row has this id; query errors are not caught here.
	        DlTaskData taskData = null;
	        Cursor cursor = null;
	        try {
	            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + CL_ID + "=?",
	                                 new String[] {
	                                     String.valueOf(id)
	            });
	            if (cursor.moveToFirst()) {
	                taskData = new DlTaskData();
	                getDataFromCursor(taskData, cursor);
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }

	        return taskData;
	    }

	 
	    /**
	     * 通过ID查询单条任务记录
	     * 
	     * @param id 任务ID
	     * @return DlTaskData
	     */
	    public static DlTaskData queryTaskById(int id) {
	    	// Returns null both when no row matches and when the query throws, since the error is
	    	// logged and swallowed; the cursor and the database are still released.
	    	DlTaskData taskData = null;
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        try {
	            Cursor cursor = null;
	            try {
	                /*
	                 * 正常关闭SQLiteDatabase时注意cursor是否为null
	                 */
	                cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
	                                         + CL_ID + "=?",
	                                     new String[] {
	                                         String.valueOf(id)
	                                     });
	                if (cursor.moveToFirst()) {
	                	taskData = new DlTaskData();
		                getDataFromCursor(taskData, cursor);
	                }
	            } catch (Exception e) {
	            	LogEngine.e(TAG, "queryTaskById()" + e.toString());
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	        } finally {
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	        return taskData;
	    }
	    
	    
	    /**
	     * 更新下载任务进度
	     */
	    public static synchronized void updateTaskProgress(int id, long downloadProgress) {
	        // The class-level lock is shared with the other update methods and deleteTask, so
	        // these writes never interleave. An id with no row updates nothing and raises no
	        // error.
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        try {
	            db.execSQL("UPDATE " + TABLE_NAME + " SET "
	                               + COL_DOWNLOAD_PROGRESS + "=? " + "WHERE " + CL_ID
	                               + "=?",
	                       new Object[] {
	                           downloadProgress, id
	            });
	        } finally {
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	    }


	    /**
	     * 更新下载任务长度
	     */
	    public static synchronized void updateTaskLength(int id, long downloadLength) {
	        // The length is bound as a number but stored as text, because the column is declared
	        // CHAR.
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        try {
	            db.execSQL("UPDATE " + TABLE_NAME + " SET "
	                               + COL_FILE_LENGTH + "=? " + "WHERE " + CL_ID
	                               + "=?",
	                       new Object[] {
	                           downloadLength, id
	            });
	        } finally {
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	    }
	    
	    /**
	     * 更新任务状态
	     * 
	     * @param id
	     * @param downloadState
	     */
	    public static synchronized void updateTaskState(int id, int downloadState) {
	        // Sets the state the list queries filter on: 1 puts a task in queryFinishTaskList, and
	        // any value below 0 puts it in queryUnfinishTaskList.
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        try {
	            db.execSQL("UPDATE " + TABLE_NAME + " SET "
	                               + COL_DOWNLOAD_STATE + "=? " + "WHERE " + CL_ID
	                               + "=?",
	                       new Object[] {
	                           downloadState, id
	            });
	        } finally {
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	    }
	    
	    /**
	     * 删除任务记录
	     */
	    public static synchronized void deleteTask(int id) {
	        // Removes every row with this id, not just the first.
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        try {
	            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + CL_ID + "=?",
	                       new Object[] {
	                           id
	            });
	        } finally {
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	    }
	    
	    
	    /**
	     * 通过other字段查询任务ID
	     */
	    public static int queryTaskIdByOther(String other) {
	        // Returns the CL_ID of the first row whose CL_OTHER equals the argument, or -1 when
	        // none matches. "" + other turns a null argument into the text "null", so it never
	        // matches a row whose CL_OTHER is SQL NULL.
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        Cursor cursor = null;
	        int taskId = -1;
	        try {
	            cursor = db.rawQuery("SELECT " +CL_ID + " FROM " + TABLE_NAME + " WHERE " + CL_OTHER+ "=?",
	                                 new String[] {
	                                    "" + other
	            });
	            if (cursor.moveToFirst()) {
	               taskId = cursor.getInt(cursor.getColumnIndex(CL_ID)); 
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	            // Closing the database in the same finally as the cursor keeps the open count
	            // balanced on error.
	            DlDbHelper.getInstance().closeExternalDb();

	        }
	        return taskId;
	    }
    
	    
	    /**
	     * 通过任务状态查询多条任务记录
	     * 
	     * @param downloadState 任务状态
	     * @return ArrayList<DlTaskData>
	     */
	    public static ArrayList<DlTaskData> queryTaskList(int downloadState) {
	        // The state is bound as text, and SQLite compares it as a number against the INTEGER
	        // column, so "1" matches rows with state 1. Returns an empty list, not null, when
	        // nothing matches.
	        ArrayList<DlTaskData> taskList = new ArrayList<DlTaskData>();
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        Cursor cursor = null;
	        try {
	            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
	                                         + COL_DOWNLOAD_STATE + "=?", new String[] {
	                                         String.valueOf(downloadState)
	                                     });
	 
	            while (cursor.moveToNext()) {
	            	DlTaskData taskData = new DlTaskData();
	            	getDataFromCursor(taskData, cursor);
	                taskList.add(taskData);
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	 
	        return taskList;
	    }
	    

	    /**
	     * 查询所有未完成的任务记录（下载状态小于0）
	     * 
	     * @return ArrayList<DlTaskData>
	     */
	    public static ArrayList<DlTaskData> queryUnfinishTaskList() {
	        // A state below 0 counts as unfinished, so -1 is included. Rows with state 0, or above
	        // 1, appear in neither this list nor the finished one.
	        ArrayList<DlTaskData> taskList = new ArrayList<DlTaskData>();
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        Cursor cursor = null;
	        try {
	            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
	                                         + COL_DOWNLOAD_STATE + "<0" , null);
	 
	            while (cursor.moveToNext()) {
	            	DlTaskData taskData = new DlTaskData();
	                getDataFromCursor(taskData, cursor);
	                taskList.add(taskData);
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	        return taskList;
	    }
	 
	    /**
	     * 查询所有已完成的下载记录
	     * 
	     * @return ArrayList<DlTaskData>
	     */
	    public static ArrayList<DlTaskData> queryFinishTaskList() {
	        ArrayList<DlTaskData> finishTaskList = new ArrayList<DlTaskData>();
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	        Cursor cursor = null;
	        try {
	            // Only a state of exactly 1 counts as finished.
	            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
	                                         + COL_DOWNLOAD_STATE + "=1" , null);
	 
	            while (cursor.moveToNext()) {
	            	DlTaskData taskData = new DlTaskData();
	                getDataFromCursor(taskData, cursor);
	                finishTaskList.add(taskData);
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	        return finishTaskList;
	    }
	    
	    
	    /**
	     * 给入参赋值，以保证下载状态与数据库一致
	     * 
	     * @param dataList
	     */
	    public static void updateTaskList(ArrayList<DlTaskData> dataList) {
	        // Copies the stored state into each task in place, under one open for the whole loop.
	        // A task whose id has no row keeps its old downloadstate; progress and length are not
	        // refreshed.
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	 
	        try {
	            for (DlTaskData taskData : dataList) {
	                Cursor cursor = null;
	                try {
	                    cursor = db.rawQuery("SELECT "
	                            +COL_DOWNLOAD_STATE+ " FROM " + TABLE_NAME 
	                            + " WHERE " + CL_ID + "=?" , new String[] {
	                            String.valueOf(taskData.id)
	                    });
	 
	                    // On a new cursor moveToNext moves to the first row, so this reads the
	                    // first matching row.
	                    if (cursor.moveToNext()) {
	                    	taskData.downloadstate = cursor.getInt(
	                                cursor.getColumnIndex(COL_DOWNLOAD_STATE));
	                    }
	                } finally {
	                    if (cursor != null) {
	                        cursor.close();
	                    }
	                }
	            }
	        } finally {
	            DlDbHelper.getInstance().closeExternalDb();
	        }
	        
	    }
	    
	    /**
	     * Writes nothing to the database: it reads the row's state back into taskData, as
	     * updateTaskList does for one task, and leaves the other fields unchanged.
	     */
	    public static void updateTask(DlTaskData taskData) {
	        SQLiteDatabase db = DlDbHelper.getInstance().openExternalDb();
	 
	        try 
            {
                Cursor cursor = null;
                try 
                {
                    cursor = db.rawQuery("SELECT "+ COL_DOWNLOAD_STATE+ " FROM " + TABLE_NAME 
                            + " WHERE " + CL_ID + "=?" , new String[] {
                            String.valueOf(taskData.id)
                    });
     
                    if (cursor.moveToNext()) {
                        taskData.downloadstate = cursor.getInt(
                                cursor.getColumnIndex(COL_DOWNLOAD_STATE));
                    }
                } 
                finally 
                {
                    if (cursor != null) 
                    {
                        cursor.close();
                    }
                }
            } 
            finally 
            {
                DlDbHelper.getInstance().closeExternalDb();
            }
        
	        
	    }

}
