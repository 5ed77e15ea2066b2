/*
 * Callbacks a download uses to report start, progress with byte counts and percent, waiting,
 * pause, cancel, the finished file, or failure text.
 */
package com.download.listener;

import java.io.File;

/**
 * 功能：下载的各个状态监听
 */

public interface DownloadListener {

    void onStart(long startPos,long totalSize,float currentPercent);
    void onProgress(long progressPos,long totalSize,float progressPercent);
    void onWait();
    void onPause();
    void onCancel();
    void onSuccess(File apk);
    void onFail(String errorInfo);
}
