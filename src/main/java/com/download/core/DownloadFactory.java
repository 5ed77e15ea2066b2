/*
 * Gives callers a DownloadBuilder bound to the application context of the passed context.
 */
package com.download.core;

import android.content.Context;

import com.download.task.DownloadBuilder;

/**
 * 功能：下载构造器
 */

public class DownloadFactory {

    public static DownloadBuilder newBuilder(Context context) {
        return new DownloadBuilder(context);
    }

}
