/*
 * Static front end for the download engine. init stores the context, places the database file and
 * temp folder under a per-package folder, creates them and starts DlService. filterTask hands a
 * task to that service by intent, while the query and delete methods go straight to DlDbManager
 * and DlManager. init must run first, because it sets the paths and the application context that
 * the other calls use.
 */
package com.draratra.engine.download;

import android.content.Context;
import android.content.Intent;

import com.draratra.engine.ContextEngine;
import com.draratra.engine.FileEngine;
import com.draratra.engine.LogEngine;

import java.io.File;
import java.util.ArrayList;

public class DL {

	private static final String TAG = "DL";
	
	/**
	 * These defaults lack the package segment and init replaces both. DlDbHelper reads
	 * EXTERNAL_DB_NAME once, when it is first built, so init must come before any database call.
	 */
	public static String EXTERNAL_DB_NAME =  FileEngine.getRootPath(null)+File.separator+"tExternal.db";	
	public static String TEMP_DOWNLOAD_DIR =  FileEngine.getRootPath(null)+File.separator+"tTemp" ;	

	
	    	
	public static void init(Object aContext)
	{
	    new ContextEngine(aContext);		
		Context aContextApp = ContextEngine.getApplicationContext();		
		
		// Example: for package com.example.app the folder is <root>/Tcom.example.app/tTemp/,
		// ending with a separator, and the database is <root>/Tcom.example.app/tExternal.db.
		TEMP_DOWNLOAD_DIR =  FileEngine.getRootPath(null)+File.separator+"T"+ aContextApp.getPackageName()+ File.separator+"tTemp"  +File.separator;	
		LogEngine.d(TAG, "TEMP_DOWNLOAD_DIR="+TEMP_DOWNLOAD_DIR);
		
		File tmp=new File(TEMP_DOWNLOAD_DIR);
		tmp.mkdirs();

		EXTERNAL_DB_NAME =  FileEngine.getRootPath(null)+File.separator+"T"+ aContextApp.getPackageName()+ File.separator+"tExternal.db";		
		LogEngine.d(TAG, "EXTERNAL_DB_NAME="+EXTERNAL_DB_NAME);
		
		File file = new File(EXTERNAL_DB_NAME);
		if(file.getParent()!=null)
		{
			file.getParentFile().mkdirs();
		}
		
		Intent initService = new Intent(aContextApp, DlService.class);
		initService.setAction(DlAction.DL_DLSERVICE_ACTION_INIT);
		aContextApp.startService(initService);			
	}

	public static void filterTask(DlTaskData aTaskData)
	{
		Context aContextApp = ContextEngine.getApplicationContext();		

		Intent actionService = new Intent(aContextApp, DlService.class);
		actionService.setAction(DlAction.DL_DLSERVICE_ACTION_FILTER);
		actionService.putExtra(DlAction.DL_TASK, aTaskData);
		
		aContextApp.startService(actionService);
	}
	public static DlTaskData queryApkById(int downloadId) {
	    return  DlDbManager.queryTaskById(downloadId);
	}

	public static ArrayList<DlTaskData> queryDownloading(){
	    return  DlDbManager.queryUnfinishTaskList();
	}
	public static ArrayList<DlTaskData> queryDownloaded(){
	    return  DlDbManager.queryFinishTaskList();
	}

	/**
	 * Removes the finished file and both possible .temp partial files, each in its own try so one
	 * failed delete does not stop the rest. It then drops the database row and the in-memory task,
	 * and returns true even when no record with that id exists.
	 */
	public static boolean deleteTask(int taskid) {
	    DlTaskData tdata=DlDbManager.queryTaskById(taskid);
	    if(null!=tdata) 
	    {
             try {
               File file2=new File(tdata.path,tdata.file);
               if(file2.exists())
                   file2.delete();
            } catch (Exception e) {

            }
            try {
                File file1=new File(tdata.path,taskid+".temp");
                if(file1.exists())
                    file1.delete();
            } catch (Exception e) {
                     
            }
            try {
                File file0=new File(TEMP_DOWNLOAD_DIR,taskid+".temp");
                if(file0.exists())
                    file0.delete();
            } catch (Exception e) {
            }
            
         }
    DlDbManager.deleteTask(taskid);
    DlManager.getInstance().deleteTaskByID(taskid);
		return true;
	}	

}
