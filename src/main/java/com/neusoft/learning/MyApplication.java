/*
 * Keeps a static handle to the running Application, a lazily created Volley request queue, and a
 * list of download tasks registered for later cancellation. The static handle is assigned in
 * onCreate, so getInstance returns null before the application has been created.
 */
package com.neusoft.learning;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.download.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：网络请求队列与下载任务
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private RequestQueue requestQueue;
    private List<DownloadTask> tasks = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        if (requestQueue == null) {
            // The queue is created on first use and bound to the application context.
            requestQueue = Volley.newRequestQueue(this);
        }
        // The tag lets Volley's cancelAll(tag) cancel this request together with others that share
        // the tag.
        request.setTag(tag);
        requestQueue.add(request);
    }

    public void addTask(DownloadTask task) {
        tasks.add(task);
    }

    /**
     * 取消保存的下载任务
     */
    public void removeTasks(String userId) {
        // Every stored task is cancelled first, and only then is the list emptied.
        for (DownloadTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }
}
