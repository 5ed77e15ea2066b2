/*
 * Turns status messages from a DownloadWorker into listener callbacks, database updates and file
 * cleanup. The worker posts to the handler returned by getHandler. Each message's what value
 * becomes both the task state and the stored info's status, and the switch acts on it: start,
 * progress bytes in arg1, pause, cancel, failure, success, or a plain progress save. Pause and
 * cancel count one message per child worker and act once all of them have arrived. DownloadManager
 * calls setWorker before the task is used, which cancel needs outside the paused state.
 */
package com.download.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.download.db.DownloadDatabase;
import com.download.listener.DownloadListener;
import com.download.model.DownloadInfo;
import com.download.util.DownloadUtils;

import java.io.File;

/**
 * 功能：下载任务分配类，具体执行工作交给DownloadWorker，通过Handler通信
 */

public class DownloadTask {


    private DownloadInfo info;
    private String url;
    private String path;
    private String name;
    private boolean supportRange;
    private int childTaskCount;
    /**
     * Starts at 4096, the same value as DownloadInfo's default status, and afterwards holds the
     * what value of the last handled message.
     */
    private int state = 4096; /* 记录下载状态 */
    private Context context;
    private DownloadListener listener;
    private boolean restartPending; /* 是否需要重启的下载 */
    private int currentLength = 0; /* 当前已经下载的文件大小 */
    private int totalLength = 0; /* 下载文件总大小 */
    private int finishedChildCount = 0; /* 子任务计数器 */
    private long lastUpdateTime;
    private DownloadWorker worker; /* 具体下载工作者 */

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds this task, and every case runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // oldState is kept so the cancel case can tell whether the task was already paused or
            // had failed.
            int oldState = state;
            state = msg.what;
            info.setStatus(state);
            switch (state) {
                case 4097: /* 开始下载 */
                    Bundle bundle = msg.getData();
                    // These values come from Bundle keys filled by the worker; a missing key reads
                    // as 0, null or false.
                    totalLength = bundle.getInt("totalLength");
                    currentLength = bundle.getInt("currentLength");
                    String lastModify = bundle.getString("lastModify");
                    supportRange = bundle.getBoolean("isSupportRange");

                    // Without range support a single child is assumed, so one pause or cancel
                    // message completes the count.
                    if (!supportRange) /* 如果不支持分块下载（断点续传） */
                        childTaskCount = 1;
                    else {
                        /* 支持断点，并且是第一次下载，记录下载信息 */
                        if (currentLength == 0)
                            DownloadDatabase.getInstance(context).insert(new DownloadInfo(url, path, childTaskCount, name, currentLength,
                                    totalLength, lastModify, System.currentTimeMillis()));
                    }

                    if (listener != null)
                        listener.onStart(currentLength, totalLength, DownloadUtils.getPercentage(currentLength, totalLength));
                    break;
                case 4098: /* 下载中 */
                    synchronized (this) {
                        // arg1 carries the bytes written since the last message; for example, 300
                        // added to 700 of 1000 gives 1000 and triggers success below.
                        currentLength += msg.arg1; /* Add Offsets */
                        info.setPercentage(DownloadUtils.getPercentage(currentLength, totalLength));
                        if (listener != null) {    /* 避免频繁调用影响更新 UI 的性能 */
                            // Callbacks are limited to one per 20 ms, except the final one when
                            // the two counts meet.
                            if ((System.currentTimeMillis() - lastUpdateTime >= 20) || (currentLength == totalLength)) {
                                listener.onProgress(currentLength, totalLength, DownloadUtils.getPercentage(currentLength, totalLength));
                                lastUpdateTime = System.currentTimeMillis();
                            }
                        }
                        // Success is posted as a new message instead of being handled inline, so
                        // it runs after this message finishes.
                        if (currentLength == totalLength)
                            sendEmptyMessage(4103);
                        break;
                    }
                case 4099: /* 暂停 */
                    synchronized (this) {
                        // Progress is saved only for ranged downloads, because only those get a
                        // database row at start.
                        if (supportRange)
                            DownloadDatabase.getInstance(context).updateProgress(currentLength, DownloadUtils.getPercentage(currentLength,
                                    totalLength), 4099, url);

                        // Each child worker posts its own pause; with 3 children the listener
                        // hears onPause on the third message, and then the counter resets.
                        if (++finishedChildCount == childTaskCount) { /* 同步子任务 */
                            if (listener!=null)
                                listener.onPause();
                            finishedChildCount = 0; /* 复位 */
                        }
                        break;
                    }
                case 4101: /* 取消 */
                    synchronized (this) {
                        // Cleanup runs when every child has reported, or at once if the previous
                        // state was pause or failure.
                        if (++finishedChildCount == childTaskCount || oldState == 4099
                                || oldState == 4104) {
                            finishedChildCount = 0; /* 复位 */

                            // The listener first sees progress reset to 0, then the files are
                            // deleted, and then onCancel is called.
                            if (listener!=null)
                                listener.onProgress(0,totalLength,0.0f);
                            currentLength = 0;
                            /* 如果支持断点续传需要删除数据库数据 */
                            if (supportRange) {
                                DownloadDatabase.getInstance(context).delete(url);
                                // The name.temp file and the database row exist only for ranged
                                // downloads.
                                DownloadUtils.deleteFile(new File(path, name + ".temp"));
                            }
                            DownloadUtils.deleteFile(new File(path, name));
                            if (listener != null)
                                listener.onCancel();

                            /* 是否需要重新进行下载工作 */
                            if (restartPending) {
                                restartPending = false;
                                DownloadManager.getInstance(context).resume(url);
                            }
                        }
                        break;
                    }
                case 4104: /* 下载失败 */
                    // Removes this task from the manager first, so the same url can be started
                    // again.
                    DownloadManager.getInstance(context).finish(url, DownloadTask.this);
                    if (supportRange) {
                        // The row keeps the bytes reached so far, together with the failure
                        // status.
                        DownloadDatabase.getInstance(context).updateProgress(currentLength, DownloadUtils.getPercentage(currentLength,
                                totalLength), 4104, url);
                    }
                    if (listener != null) {
                        listener.onFail((String) msg.obj);
                    }
                    break;
                case 4103: /* 下载成功 */
                    DownloadManager.getInstance(context).finish(url, DownloadTask.this);
                    if (supportRange) { /* 如果支持断点则下载完成后需要删除以下两个文件 */
                        DownloadUtils.deleteFile(new File(path, name + ".temp"));
                        DownloadDatabase.getInstance(context).delete(url);
                    }
                    if (listener != null) {
                        // The finished file is path/name; for ranged downloads the name.temp file
                        // has already been removed.
                        listener.onSuccess(new File(path, name));
                    }

                    break;
                case 4112: /* 仅记录当前进度 */
                    synchronized (this) {
                        // Saves progress without touching the listener or the counters.
                        if (supportRange)
                            DownloadDatabase.getInstance(context).updateProgress(currentLength, DownloadUtils.getPercentage(currentLength,
                                    totalLength), 4112, url);
                        break;
                    }
            }

        }
    };


    /**
     * Takes url, path, name and child count from the passed info, but keeps the stored database
     * record as info when one exists for the url, so status and percentage updates go to that
     * record.
     */
    public DownloadTask(Context context, DownloadInfo info, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
        this.url = info.getUrl();
        this.path = info.getPath();
        this.name = info.getName();
        this.childTaskCount = info.getChildTaskCount();

        /* 拿到下载信息，如果没有则使用默认的 */
        DownloadInfo childInfo = DownloadDatabase.getInstance(context).query(url);
        this.info = childInfo == null ? info : childInfo;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setWorker(DownloadWorker worker) {
        this.worker = worker;
    }

    /**
     * 取消一个任务
     */
    public void cancel() {
        // A cancelled task needs nothing more. When paused, the cancel message is posted here
        // directly; otherwise worker.cancel is called, which needs setWorker to have run.
        if (state == 4101) {
            return;
        } else if (state == 4099) {
            handler.sendEmptyMessage(4101);
        } else {
            worker.cancel();
        }
    }
}
