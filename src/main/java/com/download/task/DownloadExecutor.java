/*
 * Supplies one shared thread pool for download tasks. getInstance returns the single instance
 * built by the nested holder class on first access, and getExecutor creates the pool on its first
 * call and returns that same pool afterwards. Its threads are named download_task#0,
 * download_task#1 and so on, numbered by one counter.
 */
package com.download.task;

import android.support.annotation.NonNull;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 单例获取ThreadPool
 */
public class DownloadExecutor {

    private int cpuCount;
    private int corePoolSize;
    private int maxPoolSize;
    private long keepAliveTime;
    private ThreadPoolExecutor executor;
    private ThreadFactory threadFactory;

    private DownloadExecutor(){
        cpuCount = Runtime.getRuntime().availableProcessors();
        corePoolSize = 3;
        maxPoolSize = 20;
        keepAliveTime = 10;
        threadFactory = new ThreadFactory() {
            private final AtomicInteger integer = new AtomicInteger();
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r , "download_task#" + integer.getAndIncrement());
            }
        };
    }

    private static class InstanceHolder{
        private static final DownloadExecutor INSTANCE = new DownloadExecutor();
    }

    public static DownloadExecutor getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public ThreadPoolExecutor getExecutor(){
        if(executor == null){
            // The deque has no capacity bound, so the pool never grows past corePoolSize. With a
            // core of 3, a fourth task waits in the queue instead of getting a new thread, so
            // maxPoolSize has no effect.
            executor = new ThreadPoolExecutor(corePoolSize ,
                    maxPoolSize , keepAliveTime , TimeUnit.SECONDS ,
                    new LinkedBlockingDeque<Runnable>() , threadFactory);
        }
        return executor;
    }
}
