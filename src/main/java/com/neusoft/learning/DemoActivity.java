/*
 * Shows a bundled HTML page in a WebView and exposes the inner JsBridge to it as Native. Through
 * it, page script can start per-user downloads, open documents and videos in other apps, ask for
 * the network type, scan QR codes and clear a user's files. WebView runs bridge methods off the UI
 * thread, so results go back by posting a javascript: URL that calls page functions such as
 * ESFinish, clearCacheFinish, downLoadFinish, QRFinish and OpenPlayerFinish. Download and delete
 * targets are checked with isInsideDownloadDir first, and downloads are cancelled by URL in
 * onDestroy.
 */
package com.neusoft.learning;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.core.DownloadFactory;
import com.download.listener.DownloadListener;
import com.download.task.DownloadManager;
import com.download.util.DownloadUtils;
import com.neusoft.learning.manager.FileWiper;
import com.neusoft.learning.manager.NetworkUtils;
import com.neusoft.learning.manager.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_demo)
public class DemoActivity extends BaseActivity {

    @ViewInject(R.id.webview)
    private WebView webView;
    @ViewInject(R.id.tip)
    private TextView tip;
    @ViewInject(R.id.progress)
    private TextView progressText;
    @ViewInject(R.id.progress_bar)
    private ProgressBar progressBar;
    /**
     * Set to this in onCreate, so bridge methods and anonymous callbacks can use the activity as a
     * Context.
     */
    private Context context;

    /**
     * Path of the last finished download. It is written in onSuccess and read later inside the
     * Runnable posted to the WebView.
     */
    private String localPath;
    /**
     * Every URL accepted by startDownload, kept so onDestroy can cancel each one; the list is
     * created on the first download.
     */
    private ArrayList<String> urls;
    /**
     * Holds the manager returned by the latest start() call; each download replaces it from its
     * own worker thread.
     */
    private DownloadManager downloader;

    Handler handler = new Handler();

    class  JsBridge {
        @JavascriptInterface
        public void downloadAndUserID(String url,String id) {
            LogUtil.d(url);
            // Both the URL and the user id must be non-empty, or the request is silently dropped.
            if(!url.isEmpty()&&!id.isEmpty()){
                startDownload(url,id);
            }
        }

        @JavascriptInterface
        public void OpenTEXT(String url) {
            LogUtil.d("OpenTEXT:url=" + url);
            if(!url.isEmpty()){
                PackageManager packageManager = getPackageManager();
                // Asks PackageManager for the launch intent of the hard-coded office app package;
                // null means that app is not installed, so a toast is shown instead.
                Intent openWps = packageManager.getLaunchIntentForPackage("cn.wps.moffice_eng");
                if (openWps !=  null) {
                    openWps.setData(Uri.parse(url));
                    startActivity(openWps);
                } else {
                    Toast.makeText(DemoActivity.this,"哟，赶紧下载安装wps office吧",Toast.LENGTH_LONG).show();
                }
            }
        }

        @JavascriptInterface
        public void OpenPlayerAndTime(String url,String time) {
            LogUtil.d("OpenPlayer");
            if(!url.isEmpty()&&!time.isEmpty()){
                Intent intent = new Intent(context,VideoViewActivity.class);
                // time must be a decimal long string: "1500" becomes the Long extra 1500, while a
                // non-numeric value makes Long.valueOf throw NumberFormatException.
                intent.putExtra("position",Long.valueOf(time));
                intent.putExtra("path",url);
                // Request code 3 is matched in onActivityResult, which hands the returned position
                // back to the page.
                startActivityForResult(intent, 3);
            }
        }

        @JavascriptInterface
        public void getMemory(Object arr) {
            LogUtil.e("");
        }

        @JavascriptInterface
        public void getES() {
            LogUtil.d("getES");
            String status;
            // Availability is tested first, so a device with no network reports NULL before the
            // Wi-Fi test runs; any connected network other than Wi-Fi reports WWAN.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                status = "NULL";
            } else if (NetworkUtils.isWifiConnected()) {
                status = "WIFI";
            } else {
                status = "WWAN";
            }
            // The bridge thread must not touch the WebView, so the callback into the page is
            // posted to the view's UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    DemoActivity.this.webView.loadUrl("javascript:ESFinish('" + status + "')");
                }
            });
        }

        @JavascriptInterface
        public void QRCode(String params) {
            LogUtil.d("QRCode" + params);
            startQrScan();
        }

        @JavascriptInterface
        public void clearCache(String userId) {
            LogUtil.d("clearCache");
            final String result;
            // Builds the same per-user directory that startDownload writes into: the download
            // directory string followed directly by the user id.
            String target = StorageUtils.getDownloadDir()+userId;
            // Nothing is deleted unless the canonical target stays inside the download directory;
            // a user id such as "../x" resolves outside it, so "0" is reported. "1" means
            // deleteAny succeeded.
            if(isInsideDownloadDir(target) && StorageUtils.deleteAny(target)){
                result = "1";
            } else {
                result = "0";
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:clearCacheFinish('" + result + "')");
                }
            });
        }
    }

    /**
     * 开始下载
     */
    private void startDownload(final String url,final String userId){
        LogUtil.d("initDownLoad");
        // The file name is everything after the last slash, so ".../p/a.mp4" gives "a.mp4"; a URL
        // with no slash gives the whole URL, because lastIndexOf returns -1.
        final String fileName = url.substring(url.lastIndexOf("/")+1, url.length());
        // Rejects any user id or file name that would resolve outside the download directory,
        // before anything is recorded or started.
        if (!isInsideDownloadDir(StorageUtils.getDownloadDir() + userId + "/" + fileName)) {
            return;
        }
        if (urls == null) {
            urls = new ArrayList<>();
        }
        urls.add(url);
        // Each download runs on its own new thread. Looper.loop() at the end blocks, so the thread
        // keeps running after start() returns instead of ending.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 为子线程准备Looper
                Looper.prepare();
                downloader = DownloadFactory.newBuilder(context)
                        .setUrl(url)
                        .setPath(StorageUtils.getDownloadDir() + userId +"/")
                        .setName(fileName)
                        .setChildTaskCount(3)
                        .build()
                        .start(new DownloadListener() {
                            @Override
                            public void onPause() {
                                LogUtil.e("DownloadManger onPause");
                            }
                            @Override
                            public void onStart(long soFarBytes, long totalBytes, float percent) {
                                LogUtil.d("DownloadManger onStart");
                                // Listener callbacks come in on the worker side, so every view
                                // update is posted to its own view instead of being made directly.
                                tip.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tip.setText("准备下载中...");
                                    }
                                });
                            }
                            @Override
                            public void onCancel() {
                                LogUtil.e("DownloadManger onCancel");
                            }

                            @Override
                            public void onProgress(long soFarBytes, long totalBytes, float percent) {
                                tip.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tip.setText("准备下载中...");
                                    }
                                });
                                progressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // percent is truncated for the bar, so 42.7 shows as 42,
                                        // while the text below prints the full float.
                                        progressBar.setProgress((int)percent);
                                    }
                                });
                                progressText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressText.setText(DownloadUtils.formatSize(soFarBytes) + " / "
                                                + DownloadUtils.formatSize(totalBytes) + "--------"+percent+"%");
                                    }
                                });
                            }

                            @Override
                            public void onWait() {
                                LogUtil.e("DownloadManger onWait");
                            }

                            @Override
                            public void onSuccess(File file) {
                                LogUtil.e("DownloadManger onFinish");
                                // The stored path is handed to the page's downLoadFinish once the
                                // posted Runnable runs on the UI thread.
                                localPath = file.getPath();
                                FileWiper.getInstance().wipeFile(localPath);
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:downLoadFinish('"+localPath+"')");
                                    }
                                });
                            }
                            @Override
                            public void onFail(String e) {
                                LogUtil.e("DownloadManger onError:"+e.toString());
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failure also calls downLoadFinish, but with the string
                                        // '1' in place of a file path.
                                        webView.loadUrl("javascript:downLoadFinish('1')");
                                    }
                                });
                            }
                        });
                Looper.loop();
            }
        }).start();

    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //缓存策略
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pages that declare no charset are decoded as GBK.
        webSettings.setDefaultTextEncodingName("GBK");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        // Only methods of JsBridge annotated @JavascriptInterface can be called from page script
        // through the name Native.
        webView.addJavascriptInterface(new JsBridge(), "Native");
        webView.loadUrl("file:///android_asset/demo.html");
    }

    /**
     * 判断路径是否位于下载目录之内
     */
    private static boolean isInsideDownloadDir(String path) {
        try {
            // Both paths are made canonical, so ".." segments and symlinks are resolved before the
            // comparison; an IOException during that counts as outside.
            String base = new File(String.valueOf(StorageUtils.getDownloadDir())).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding the separator stops a sibling such as ".../downloads2" from matching the base
            // ".../downloads"; the base directory itself also passes.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 开始扫描二维码
     */
    private void startQrScan() {
        // Launches ScanActivity through the zxing IntentIntegrator, for QR codes only and with the
        // orientation locked; the scan result comes back through onActivityResult.
        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * 把任意文本转成单引号JS字符串字面量，非字母数字字符一律用\\u转义
     */
    private static String toJsString(String value) {
        StringBuilder builder = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 128 && Character.isLetterOrDigit(ch)) {
                builder.append(ch);
            } else {
                builder.append(String.format("\\u%04x", (int) ch));
            }
        }
        return builder.append("'").toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //返回二维码结果
        com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            final String contents = result.getContents();
            if (contents != null) {
                // The scanned text can be anything, so it goes through toJsString before being
                // placed into script.
                webView.loadUrl("javascript:QRFinish(" + toJsString(contents) + ")");
            }
        }

        switch (requestCode) {
            case 3:
                //返回视频截取位置
                if (data != null && data.getExtras() != null) {
                    // Request code 3 comes from OpenPlayerAndTime; the returned position extra is
                    // passed to the page's OpenPlayerFinish.
                    webView.loadUrl("javascript:OpenPlayerFinish('" + data.getExtras().getString("position") + "')");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the @ContentView layout and fills the @ViewInject fields; this must come before
        // initWebView, which uses webView.
        org.xutils.x.view().inject(this);
        context = this;
        initWebView();
    }

    @Override
    protected void onDestroy() {
        // Each URL recorded by startDownload is cancelled through the most recently built manager
        // before the activity is torn down.
        if (downloader != null) {
            if (urls != null&& urls.size() > 0) {
                for (int i = 0; i < urls.size(); i++) {
                    downloader.cancel(urls.get(i));
                }
            }
            downloader = null;
        }
        super.onDestroy();
    }
}
