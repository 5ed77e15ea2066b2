/*
 * Collects the url, directory, file name and child task count through chainable setters. build()
 * then hands these values to the shared DownloadManager through prepare and returns that manager,
 * ready for start. The context constructor stores the application context.
 */
package com.download.task;

import android.content.Context;

/**
 * 功能：与DownloadManager构建者模式配套使用
 */

public class DownloadBuilder {

    private String url;
    private String path;
    private String name;
    private Context context;
    private int childTaskCount;

    /**
     * With this constructor context stays null, and build() passes null to
     * DownloadManager.getInstance.
     */
    public DownloadBuilder() {
    }

    public DownloadBuilder(Context context) {
        // The application context is what build() passes to DownloadManager.getInstance, which
        // keeps it in a process-wide singleton.
        this.context = context.getApplicationContext();
    }

    public DownloadBuilder setChildTaskCount(int childTaskCount) {
        this.childTaskCount = childTaskCount;
        return this;
    }

    public DownloadBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * 构建DownloadManager对象，使前期配置的文件参数预加载到对象中
     */

    public DownloadManager build() {
        // getInstance returns the existing manager if there is one, so this context is used only
        // on the very first build.
        DownloadManager manager = DownloadManager.getInstance(context);
        manager.prepare(url,path,name,childTaskCount);
        return manager;
    }


    public DownloadBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public DownloadBuilder setName(String name) {
        this.name = name;
        return this;
    }
}
