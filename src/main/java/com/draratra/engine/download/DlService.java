/*
 * Started service that sends three intent actions to the DlManager singleton: set up the queue,
 * toggle or add one task, or pause every running task. It also broadcasts a task's state code,
 * along with its id and url, through the application context held by ContextEngine.
 */
package com.draratra.engine.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draratra.engine.ContextEngine;

/**
 * 接收 DL 发来的指令，交给 DlManager
 */
public class DlService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; commands arrive only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent == null ? null : intent.getAction();
        DlManager manager = DlManager.getInstance();
        if (DlAction.DL_DLSERVICE_ACTION_INIT.equals(action)) {
            manager.initQueue();
        } else if (DlAction.DL_DLSERVICE_ACTION_FILTER.equals(action)) {
            // This action requires a DlTaskData extra under DL_TASK; its id decides whether the
            // task is already known.
            DlTaskData taskData = (DlTaskData) intent.getSerializableExtra(DlAction.DL_TASK);
            // 运行中或等待中则暂停，暂停中则继续，否则作为新任务
            if (!manager.checkRunningTask(taskData.id) && !manager.checkWaitingTask(taskData.id)
                    && !manager.checkPausingTask(taskData.id)) {
                manager.addNewTask(new DlTask(taskData));
            }
        } else if (DlAction.DL_DLSERVICE_ACTION_PAUSE_ALL_TASK.equals(action)) {
            manager.pauseAllRunningTask();
        }
        // With START_NOT_STICKY, a service killed with the process is not restarted until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    public static void sendDLStateCode(DlTask task, int code) {
        Intent intent = new Intent(DlAction.DL_ACTION_STATE);
        intent.putExtra(DlAction.DL_TASKID, task.mTaskData.id);
        intent.putExtra(DlAction.DL_URL, task.mTaskData.url);
        intent.putExtra(DlAction.DL_CODE, code);
        // ContextEngine must have been constructed first, or this line throws
        // NullPointerException.
        ContextEngine.getApplicationContext().sendBroadcast(intent);
    }
}
