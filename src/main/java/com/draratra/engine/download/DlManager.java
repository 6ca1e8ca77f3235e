/*
 * Schedules download tasks so that at most TASK_SIZE run at once. Each task sits in one of three
 * collections by its state: running (-1), waiting (-2) or paused (-3). A single shared instance
 * comes from getInstance. initQueue rebuilds the collections from unfinished rows in the database
 * and resubmits the running ones to the thread pool. Each state change writes the new code to the
 * task data, then the database, then DlService, and only then moves the task between collections.
 * Freeing a slot by finishing or pausing a running task starts the head of the waiting queue.
 */
package com.draratra.engine.download;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

class DlManager {
    //同一时间最多同时下载的任务数
    private static final int TASK_SIZE = 2;
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built manager to other
     * threads.
     */
    private static volatile DlManager sManager;

    public static DlManager getInstance() {
        if (sManager == null) {
            synchronized (DlManager.class) {
                if (sManager == null) {
                    sManager = new DlManager();
                }
            }
        }
        return sManager;
    }

    private DlManager() {
    }

    //正在下载任务
    private final ConcurrentHashMap<Integer, DlTask> mRunningTaskMap =
            new ConcurrentHashMap<>();
    //等待下载任务
    private final ConcurrentLinkedQueue<DlTask> mWaitingTaskQueue =
            new ConcurrentLinkedQueue<>();
    //暂停下载任务
    private final ConcurrentHashMap<Integer, DlTask> mPausingTaskMap =
            new ConcurrentHashMap<>();

    /**
     * Empties all three collections first, so calling it again replaces tasks rather than
     * duplicating them; rows with a state other than -3, -2 or -1 are skipped.
     */
    void initQueue() {
        mRunningTaskMap.clear();
        mWaitingTaskQueue.clear();
        mPausingTaskMap.clear();
        //query unfinish task data from db
        ArrayList<DlTaskData> taskDatas = DlDbManager.queryUnfinishTaskList();
        for (DlTaskData taskData : taskDatas) {
            switch (taskData.downloadstate) {
                case -3:
                    mPausingTaskMap.put(taskData.id, new DlTask(taskData));
                    break;
                case -2:
                    mWaitingTaskQueue.offer(new DlTask(taskData));
                    break;
                case -1:
                    mRunningTaskMap.put(taskData.id, new DlTask(taskData));
                    break;
            }
        }

        // Only tasks restored as running are started here; waiting ones stay queued until a slot
        // frees.
        for (Map.Entry<Integer, DlTask> entry : mRunningTaskMap.entrySet()) {
            DlTask task = entry.getValue();
            task.setStart();
            DlThreadPool.getInstance().execute(task);
        }
    }

    public void pauseAllRunningTask() {

        for (Map.Entry<Integer, DlTask> entry : mRunningTaskMap.entrySet()) {
            entry.getValue().setPause();
        }
    }

    /**
     * Returns false and changes nothing when the id is not in the running map.
     */
    public boolean checkRunningTask(int taskID) {
        boolean isChecked = false;

        DlTask task = mRunningTaskMap.get(taskID);
        if (task != null) {
            isChecked = true;
            pauseRunningTask(task);
        }

        return isChecked;
    }

    /**
     * Scans the queue from head to tail and pauses only the first task with the id.
     */
    public boolean checkWaitingTask(int taskID) {
        boolean isChecked = false;

        for (DlTask task : mWaitingTaskQueue) {
            if (task.mTaskData.id == taskID) {
                isChecked = true;
                pauseWaitingTask(task);
                break;
            }
        }

        return isChecked;
    }

    /**
     * A paused task found here is resumed through runOrWait, so it may land in the waiting queue
     * instead of running.
     */
    public boolean checkPausingTask(int taskID) {
        boolean isChecked = false;

        DlTask task = mPausingTaskMap.get(taskID);
        if (task != null) {
            isChecked = true;
            startPausingTask(task);
        }

        return isChecked;
    }

    /**
     * The row is inserted before scheduling so the state updates that runOrWait writes have a row
     * to change.
     */
    public void addNewTask(DlTask task) {
        // insert db
        DlDbManager.insertTask(task.mTaskData);

        runOrWait(task);
    }

    // The methods that take or free a slot hold the manager's lock, so a size check and the start
    // that follows it are one step and the running count stays within TASK_SIZE.
    synchronized void runOrWait(DlTask task) {
        // Example: with two tasks running, a third gets -2 and joins the tail of the queue; when
        // one of the two finishes, the third is polled and started.
        if (mRunningTaskMap.size() < TASK_SIZE) {
            startTask(task);
        } else {
            task.mTaskData.downloadstate = -2;
            DlDbManager.updateTaskState(task.mTaskData.id, -2);
            DlService.sendDLStateCode(task, -2);
            mWaitingTaskQueue.offer(task);
        }
    }

    public void startTask(DlTask task) {
        task.mTaskData.downloadstate = -1;
        DlDbManager.updateTaskState(task.mTaskData.id, -1);
        DlService.sendDLStateCode(task, -1);
        // The task enters the running map before the pool runs it, so a lookup by id made while it
        // downloads finds it.
        mRunningTaskMap.put(task.mTaskData.id, task);
        task.setStart();
        DlThreadPool.getInstance().execute(task);
    }

    /**
     * A task no longer in the running map, such as one already paused or deleted, is ignored and
     * frees no slot.
     */
    public synchronized void finishTask(int taskID) {
        DlTask task = mRunningTaskMap.get(taskID);
        if (task != null) {
            task.mTaskData.downloadstate = 1;
            DlDbManager.updateTaskState(task.mTaskData.id, 1);
            DlService.sendDLStateCode(task, 1);
            mRunningTaskMap.remove(task.mTaskData.id);

            // take a task from waiting Task
            startTaskFromWaitingQueue();
        }
    }

    public void startTaskFromWaitingQueue() {
        // poll may still return null if another caller emptied the queue after the isEmpty check.
        if (!mWaitingTaskQueue.isEmpty()) {
            DlTask waitingTask = mWaitingTaskQueue.poll();
            if (waitingTask != null)
                startTask(waitingTask);
        }
    }

    public synchronized void pauseRunningTask(DlTask task) {
        task.setPause();
        task.mTaskData.downloadstate = -3;
        DlDbManager.updateTaskState(task.mTaskData.id, -3);
        DlService.sendDLStateCode(task, -3);
        mRunningTaskMap.remove(task.mTaskData.id);
        mPausingTaskMap.put(task.mTaskData.id, task);

        // take a task from waiting Task
        startTaskFromWaitingQueue();
    }

    /**
     * Leaves the running count unchanged, so nothing is promoted from the queue.
     */
    public void pauseWaitingTask(DlTask task) {
        task.mTaskData.downloadstate = -3;
        DlDbManager.updateTaskState(task.mTaskData.id, -3);
        DlService.sendDLStateCode(task, -3);
        mWaitingTaskQueue.remove(task);
        mPausingTaskMap.put(task.mTaskData.id, task);
    }

    public void startPausingTask(DlTask task) {
        mPausingTaskMap.remove(task.mTaskData.id);
        runOrWait(task);
    }

    public void deleteTaskByID(int taskID) {
        try {
            mRunningTaskMap.remove(taskID);
        } catch (Exception ignored) {
        }

        try {
            // the queue holds tasks, so match them by id
            for (DlTask task : mWaitingTaskQueue) {
                if (task.mTaskData.id == taskID) {
                    mWaitingTaskQueue.remove(task);
                }
            }
        } catch (Exception ignored) {
        }

        try {
            mPausingTaskMap.remove(taskID);
        } catch (Exception ignored) {
        }
    }
}
