/*
 * Runnable that downloads one task's URL into a temp file named after its id. It resumes from the
 * temp file's length with an HTTP Range request and records the length and progress in the task
 * data and through DlDbManager as it goes. A run that is not stopped moves the temp file to its
 * target and reports the finish to DlManager; on an error it asks DlManager to pause it. setStart
 * and setPause end an ongoing run through two volatile fields.
 */
package com.draratra.engine.download;

import com.draratra.engine.LogEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一个任务到 TEMP_DOWNLOAD_DIR/<id>.temp，暂停后从已下载处续传，完成后移到 path/file
 */
class DlTask implements Runnable {
    private static final String TAG = "DlTask";

    final DlTaskData mTaskData;
    /**
     * Checked before each read, so a pause takes effect after at most one more chunk.
     */
    private volatile boolean mPause;
    // 每次开始加一：暂停后又继续时，旧的一轮看到变化便退出
    private volatile int mStarts;

    DlTask(DlTaskData taskData) {
        mTaskData = taskData;
    }

    /**
     * The pause flag is cleared and the counter bumped together. A run begun before this call sees
     * a changed count and stops, even if it never saw the pause flag set.
     */
    public void setStart() {
        mPause = false;
        mStarts++;
    }

    public void setPause() {
        mPause = true;
    }

    /** 已暂停，或这一轮之后又开始了新的一轮 */
    private boolean stopped(int start) {
        return mPause || start != mStarts;
    }

    /**
     * synchronized makes a new run of the same task wait until the previous run returns, so two
     * runs never write the temp file at once.
     */
    @Override
    public synchronized void run() {
        // Captured on entry; any later setStart makes this run stale.
        int start = mStarts;
        int id = mTaskData.id;
        File temp = new File(DL.TEMP_DOWNLOAD_DIR, id + ".temp");
        try {
            // File.length() is 0 for a file that does not exist, so a first run sends no Range
            // header.
            long done = temp.length();
            HttpURLConnection conn = (HttpURLConnection) new URL(mTaskData.url).openConnection();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            // Only a 206 reply means the server honoured the range. Any other code, such as 200
            // with the full body, resets done to 0, and the stream then truncates the temp file.
            boolean append = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            // The header gives only the remaining part: with 4000 bytes on disk and a 206 reply of
            // 6000, the total is 10000. A value of -1 means unknown and leaves the stored length
            // unchanged.
            long length = conn.getContentLengthLong();
            if (length >= 0) {
                mTaskData.filelength = done + length;
                DlDbManager.updateTaskLength(id, mTaskData.filelength);
            }
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[8192];
                int read;
                // stopped is tested before each read, so bytes already written are kept, and the
                // next run resumes from temp.length().
                while (!stopped(start) && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    mTaskData.downloadprogress = done;
                    DlDbManager.updateTaskProgress(id, done);
                }
            } finally {
                conn.disconnect();
            }
            // A stopped run leaves the temp file in place for a later resume and does not touch
            // the target.
            if (stopped(start)) {
                return;
            }
            // The final byte count replaces the header's figure, which also covers servers that
            // sent no length.
            mTaskData.filelength = done;
            DlDbManager.updateTaskLength(id, done);
            File target = new File(mTaskData.path, mTaskData.file);
            target.getParentFile().mkdirs();
            // Any old target is removed first so the rename can replace it.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
            DlManager.getInstance().finishTask(id);
        } catch (Exception e) {
            LogEngine.e(TAG, "task " + id + ": " + e);
            // 传输失败：任务转为暂停，腾出位置，之后可继续
            if (!stopped(start)) {
                DlManager.getInstance().pauseRunningTask(this);
            }
        }
    }
}
