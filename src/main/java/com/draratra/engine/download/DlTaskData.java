/*
 * Serializable record of one download task. DlService reads it from an intent extra, and the
 * running DlTask updates filelength and downloadprogress on it in place.
 */
package com.draratra.engine.download;

import java.io.Serializable;

/**
 * 一条下载任务：下载 url，保存为 path 目录下的 file
 */
public class DlTaskData implements Serializable {
    public int id;
    public String url;
    public String md5;
    public String file;
    public String path;
    public String other;
    public long filelength;
    public int downloadstate;
    public long downloadprogress;
}
