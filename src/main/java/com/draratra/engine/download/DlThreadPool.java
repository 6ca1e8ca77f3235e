/*
 * Process-wide holder of a cached thread pool, which reuses idle threads and starts a new one
 * whenever none is free, so it never queues work itself.
 */
package com.draratra.engine.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 执行下载任务的线程池；同时运行的任务数由 DlManager 控制
 */
class DlThreadPool {
    private static final DlThreadPool sPool = new DlThreadPool();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static DlThreadPool getInstance() {
        return sPool;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
