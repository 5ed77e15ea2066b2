/*
 * Wraps one shared OkHttpClient with three kinds of request. The first is a blocking plain GET.
 * The second is a blocking whole-file range request that can be made conditional on a stored
 * Last-Modified value. The third is an asynchronous request for one inclusive byte range, whose
 * Call is returned so the caller can cancel it.
 */
package com.download.request;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能：下载请求，基于 OkHttp
 */

public class RequestManager {

    private static RequestManager instance;

    /**
     * One client for all requests, so its connection pool and dispatcher threads are reused.
     */
    private OkHttpClient client = new OkHttpClient();

    private RequestManager() {
    }

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * 同步 GET 请求
     */
    public Response execute(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // Blocks the calling thread. It throws IOException only on transport failure, because
        // OkHttp returns HTTP error statuses as normal responses.
        return client.newCall(request).execute();
    }

    /**
     * 带 If-Range 的分块请求：文件未修改时服务器返回 206
     */
    public Response executeWithLastModify(String url, String lastModify) throws IOException {
        // "bytes=0-" asks for the whole file as a range. When If-Range still matches, the answer
        // is partial (206); when it does not, a compliant server sends the full body with 200,
        // which tells the caller the stored partial data is stale.
        Request.Builder builder = new Request.Builder().url(url).header("Range", "bytes=0-");
        if (lastModify != null)
            builder.header("If-Range", lastModify);
        return client.newCall(builder.build()).execute();
    }

    /**
     * 异步请求 start 到 end（含）的区间
     */
    public Call enqueueRange(String url, long start, long end, Callback callback) {
        // Both ends are inclusive: start 0 and end 99999 ask for 100000 bytes.
        Request request = new Request.Builder().url(url).header("Range", "bytes=" + start + "-" + end).build();
        Call call = client.newCall(request);
        // The callback runs on OkHttp's dispatcher threads, not on the caller's thread.
        call.enqueue(callback);
        return call;
    }
}
