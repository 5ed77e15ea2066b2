/*
 * Keeps one process-wide registry of downloads keyed by url, holding each download's DownloadInfo,
 * listener, DownloadWorker and DownloadTask. Callers first call prepare (through
 * DownloadBuilder.build) to stage a pending record, then call start to register it and run its
 * worker on the DownloadExecutor pool. startTask ignores a url that is already registered; cancel
 * and finish remove all four map entries, so the same url can be started again.
 */
package com.download.task;

import android.content.Context;

import com.download.listener.DownloadListener;
import com.download.model.DownloadInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：下载管理器类，通过他的实例对象DownloadBuilder来实例化进行操作
 */

public class DownloadManager {

    private Context context;
    private DownloadInfo pendingInfo;
    private Map<String, DownloadTask> tasks = new HashMap<>();
    private Map<String, DownloadInfo> infos = new HashMap<>();
    private Map<String, DownloadListener> listeners = new HashMap<>();
    private Map<String, DownloadWorker> workers = new HashMap<>();

    private static volatile DownloadManager instance = null;

    private DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field; the context from the first call is the one
     * that is kept.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    private synchronized void startTask(DownloadInfo info,DownloadListener listener) {
        final DownloadTask task;
        final DownloadWorker worker;
        // A second start for a url still in tasks does nothing, so the first listener keeps
        // receiving the callbacks.
        if (tasks.get(info.getUrl()) == null) {
            // A count of 0 becomes 1, so the pause and cancel counters in DownloadTask, which
            // compare against this count, can reach it.
            if (info.getChildTaskCount() == 0)
                info.setChildTaskCount(1);
            task = new DownloadTask(context, info, listener);
            worker = new DownloadWorker(context, info, task.getHandler());
            task.setWorker(worker);

            infos.put(info.getUrl(),info);
            listeners.put(info.getUrl(),listener);
            workers.put(info.getUrl(),worker);
            tasks.put(info.getUrl(), task);

            // onWait is sent when the active threads equal the core pool size; the worker is still
            // queued by the execute call below.
            if (DownloadExecutor.getInstance().getExecutor().getActiveCount()
                    ==DownloadExecutor.getInstance().getCorePoolSize()) {
                /* 说明当前线程池已满，任务添加队列等待执行 */
                listener.onWait();
            }

            DownloadExecutor.getInstance().getExecutor().execute(worker);
        }
    }

    public DownloadManager start(DownloadListener listener) {
        // Registers the record staged by the latest prepare; pendingInfo is not cleared after use.
        startTask(pendingInfo,listener);
        return instance;
    }

    protected void resume(String url) {
        // Looks up the stored info and listener for url and passes them to startTask.
        startTask(infos.get(url),listeners.get(url));
    }

    /**
     * 传入参数
     * @param url 下载路径
     * @param path 文件所在目录
     * @param name 文件名称
     * @param childTaskCount 子任务数量
     */

    public synchronized void prepare(String url, String path, String name, int childTaskCount) {
        pendingInfo = new DownloadInfo();
        pendingInfo.setUrl(url);
        pendingInfo.setPath(path);
        pendingInfo.setName(name);
        pendingInfo.setChildTaskCount(childTaskCount);
    }

    /**
     * 任务成功或失败后移出管理器，同一url可再次下载；只移出仍登记为该url的任务
     */
    protected synchronized void finish(String url, DownloadTask task) {
        if (tasks.get(url) == task)
            cancel(url);
    }

    public synchronized void cancel(String url) {
        // An unknown url is ignored; the task is told to cancel before its entries are dropped.
        if (tasks.containsKey(url)) {
            tasks.get(url).cancel();
            tasks.remove(url);
            listeners.remove(url);
            infos.remove(url);
            workers.remove(url);
        }

    }
}
