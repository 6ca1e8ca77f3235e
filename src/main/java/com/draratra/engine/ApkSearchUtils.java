/*
 * Walks a directory tree and sorts what it finds. APK archives become MyApk records holding
 * package name, version, size, an icon saved as PNG, and an install state found by comparing
 * against installed packages. Files ending in .log and files named log.txt become FILELOG MyFile
 * entries, and directories whose names end in "cache" become one CACHE entry sized by folderSize.
 * addAllSize walks the tree in the same way but only collects sizes. Results build up in the
 * instance lists across calls and are read through the getters.
 */
package com.draratra.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dordavex.gamebox.appsinfo.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkSearchUtils {
    
    /**
     * Filled by FindAllAPKFile and never cleared here, so a second walk appends to the first one's
     * results; getMyApks returns this same list object.
     */
    private List<MyApk> myAPKs = new ArrayList<MyApk>();
    private List<MyFile> myFiles = new ArrayList<MyFile>();
    /**
     * apkSize and otherFileSize are filled only by addAllSize, one entry per matched item, in walk
     * order.
     */
    private List<Long> apkSize = new ArrayList<Long>();
    private List<Long> otherFileSize = new ArrayList<Long>();
    private Context context;
    /**
     * Values stored in MyFile's file type: FILELOG for log files, CACHE for cache directories.
     */
    public  static final int FILELOG = 3;
    public  static final int CACHE = 4;
    /**
     * Install states returned by doType: 0 means the same or a newer version is installed, 1
     * means not installed, 2 means an older version is installed.
     */
    private static final int UNINSTALLED = 1;
    private static final int INSTALLED = 0;
    private static final int INSTALLED_UPDATE = 2;

    
    public  ApkSearchUtils (Context context){
        this.context = context;
    };
    //得到apk
    public List<MyApk> getMyApks(){
        return myAPKs;
    }
  //得到其他文件
    public List<MyFile> getMyFiles(){
        return myFiles;
    }
    //得到apk的大小
    public List<Long>  getApkSize() {
        return apkSize;
    }
    //得到其他文件大小
    public List<Long> getOtherFileSize() {
        return otherFileSize;
    }
    
    /**
     * Recurses depth-first. Matching uses the lowercased name, so "Game.APK" counts as an APK, but
     * "mylog.txt" is not a log, since only a .log suffix or an exact "log.txt" matches. A path
     * that is neither a file nor a directory falls to the last branch, where listFiles gives null
     * and nothing happens.
     */
    public void FindAllAPKFile(File f) {
        if (f.isFile()) {
            if (f.getName().toLowerCase().endsWith(".apk")) {
                MyApk myApk = new MyApk();
                String apk_path= f.getAbsolutePath();
                // Any failure while reading the archive, including one PackageManager cannot
                // parse, is caught and the walk goes on without that APK. The record is added only
                // at the end, so no half-filled MyApk is kept.
                try {
                    PackageManager pm = context.getPackageManager();  
                    PackageInfo info = pm.getPackageArchiveInfo(apk_path,  
                            PackageManager.GET_ACTIVITIES);  
                    ApplicationInfo appInfo = info.applicationInfo;   
                  //得到 apk的名字  
                    String apkName = f.getName();
                    myApk.setApkName(apkName);
                    LogEngine.d("kk", apkName);
                    // The ApplicationInfo comes from an archive that is not installed, so both
                    // source paths must point at the file before loadIcon can load its icon.
                    appInfo.sourceDir = apk_path;  
                    appInfo.publicSourceDir = apk_path;  
                    //得到 icon  
                    Drawable apk_icon = appInfo.loadIcon(pm);
					// The icon file name is built from the APK's whole path, so two APKs with the
					// same name in different folders keep their own .png.
					String iconPath = BitmapUtil.drawable2File(apk_icon,
							apk_path.replace(File.separatorChar, '_')+".png");
                    // Example: with '/' as the separator, /sdcard/a.apk gives the name
                    // _sdcard_a.apk.png; the stored value is whatever path drawable2File returns.
                    myApk.setApk_icon(iconPath);
                    //得到包名  
                    String packageName = info.packageName;  
                    myApk.setPackageName(packageName);
                    //file文件路径
                    myApk.setFilePath(f.getAbsolutePath());
                    //版名
                    String versionName = info.versionName;
                    myApk.setVersionName(versionName);
                  //版本号
                    int   versionCode = info.versionCode; 
                    myApk.setVersionCode(versionCode);
                    //安装的状态
                     int installed  = doType(pm,packageName,versionCode);
                    myApk.setInstalled(installed);
                  //得到 size
                    long fileLength = f.length();
                    myApk.setFileLength(fileLength);
                      
                    myAPKs.add(myApk);
                }  catch (Exception e) {  
                    e.printStackTrace();  
                }  
            } else if(f.getName().toLowerCase().endsWith(".log")  ||
            		f.getName().toLowerCase().equals("log.txt")){
           	 String filePath= f.getAbsolutePath();
                MyFile myFile = new MyFile();
                myFile.setFileType(FILELOG);
                myFile.setFilePath(filePath);
                myFile.setFileName(f.getName());
                myFile.setFileLength(f.length());
                myFiles.add(myFile);
           }
        } else if(f.getName().toLowerCase().endsWith("cache") && 
        		f.isDirectory()){
           	 String filePath= f.getAbsolutePath();
                MyFile myFile = new MyFile();
                myFile.setFileType(CACHE);
                myFile.setFilePath(filePath);
                myFile.setFileName(f.getName());
                // A directory's size is the total size of what it holds.
                myFile.setFileLength(folderSize(f));
                myFiles.add(myFile);
              
        } else {
            File[] files = f.listFiles();

            // listFiles returns null for a directory it cannot read; those directories and empty
            // ones are skipped.
            if (files != null && files.length > 0) {
                for (File child : files) {
                    FindAllAPKFile(child);
                }
            }
        }
    }
    
    /**
     * Compares the archive's package and version with installed packages of exactly that name: an
     * installed version equal to or higher than the archive's is INSTALLED, a lower one
     * INSTALLED_UPDATE, and no such package UNINSTALLED.
     */
    private int doType(PackageManager pm, String packageName, int versionCode) {
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        int installState = UNINSTALLED;
        // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept, so such a
        // package still counts as installed here. The loop stops at the first package whose name
        // matches.
        for (PackageInfo pi : packageInfos) {
            String oldpackName = pi.packageName;
            int oldVersionCode = pi.versionCode;
            if ((packageName.equals(oldpackName))){
                // Example: an archive with versionCode 5 against an installed 5 or 7 gives
                // INSTALLED; against an installed 3 it gives INSTALLED_UPDATE.
                if (versionCode <= oldVersionCode){
                    Log.i("test", "已经安装，不用更新，可以卸载该应用");
                    installState = INSTALLED;
                    break;
                }else {
                    Log.i("test", "已经安装，有更新");
                    installState = INSTALLED_UPDATE;
                    break;
                }
            }else {
                installState = UNINSTALLED;
            }
        }
        if (installState == UNINSTALLED) {
            Log.i("test", "未安装该应用，可以安装");
        }
        return installState;

}
    
    /**
     * Sums file lengths through all subdirectories, not counting the directory entries themselves.
     * A folder whose listFiles returns null adds 0, so an empty or unreadable folder measures 0.
     */
    private static long folderSize(File f) {
        File[] files = f.listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? folderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Uses the same walk and the same name rules as FindAllAPKFile, so both must change together
     * for the sizes to match the listed items. APK sizes go to apkSize; log and cache sizes both
     * go to otherFileSize.
     */
    public void addAllSize(File f) {
        if (f.isFile()) {
            if (f.getName().toLowerCase().endsWith(".apk")) {
               try {
                   long  l2  = f.length();
                   LogEngine.d("kk", "apklength ="+l2);
                   apkSize.add(l2);
               }catch (Exception e){
                   e.printStackTrace();
               }
            }else if(f.getName().toLowerCase().endsWith(".log")  ||
            		f.getName().toLowerCase().equals("log.txt")){
            	  
                  try {
                      Long l1  =  f.length();
                      LogEngine.d("kk", "L1 ="+l1);
                      otherFileSize.add(l1);
                  }catch (Exception e){
                  }
            }
        } else if(f.getName().toLowerCase().endsWith("cache") && 
        		f.isDirectory()){
        	 
                try {
                    Long l2  =  folderSize(f);
                    LogEngine.d("kk", "L2 ="+l2);
                    otherFileSize.add(l2);
                }catch (Exception e){
                }
          
       } else {
            File[] files = f.listFiles();

            if (files != null && files.length > 0) {
                for (File child : files) {
                    addAllSize(child);
                }
            }
        }
    }

}
