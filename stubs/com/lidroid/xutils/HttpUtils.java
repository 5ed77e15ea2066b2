// A small working stand-in for xUtils 2's HttpUtils (com.lidroid.xutils), which no registry serves;
// written from this app's callers. download() fetches with OkHttp on a background thread and reports
// to the RequestCallBack on the UI thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** Saves url to the file target: onStart, onLoading as bytes arrive, then onSuccess or onFailure. */
    public void download(final String url, final String target, final RequestCallBack<File> callback) {
        // This download returns nothing, so a caller has no handle to cancel it, unlike xUtils,
        // whose download returns an HttpHandler for that.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        String msg = "HTTP " + response.code() + " " + response.message();
                        fail(callback, new HttpException(msg), msg);
                        return;
                    }
                    final long total = response.body().contentLength();
                    long current = 0;
                    final File file = new File(target);
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            current += n;
                            final long loaded = current;
                            // One onLoading is posted for each buffer read of up to 8192 bytes,
                            // with no spacing by time, unlike xUtils, which paces onLoading by the
                            // callback's rate.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoading(total, loaded, false);
                                }
                            });
                        }
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (IOException | IllegalArgumentException e) {
                    fail(callback, new HttpException(e.toString(), e), e.toString());
                }
            }
        }).start();
    }

    private void fail(final RequestCallBack<File> callback, final HttpException error, final String msg) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error, msg);
            }
        });
    }
}
