/*
 * Hosts a bridged WebView that loads a bundled HTML page and answers calls from its JavaScript
 * through named native handlers: QR scanning, video and document viewing, per-user file downloads,
 * storage queries, device and network details, and host lookup and ping. A handler that opens
 * another activity keeps the JS callback in a field and answers it later in onActivityResult,
 * chosen by request code: 101 for the player, 102 for the web viewer, 2 for the camera and 3 for
 * the gallery; scanner results are recognised by IntentIntegrator. File chooser requests from the
 * page go through a camera-or-gallery dialog and are answered through filePathCallback. onCreate
 * checks permissions, sets up the WebView and asks a server for update info, which may open a
 * dialog that downloads and launches an APK. Work done on background threads is posted back
 * through webView.post or uiHandler before the JS callback is called.
 */
package com.neusoft.learning;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.download.core.DownloadFactory;
import com.download.listener.DownloadListener;
import com.download.task.DownloadManager;
import com.download.util.DownloadUtils;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.neusoft.learning.api.UpdateApi;
import com.neusoft.learning.manager.DeviceUtils;
import com.neusoft.learning.manager.NetworkUtils;
import com.neusoft.learning.manager.PermissionUtils;
import com.neusoft.learning.manager.StorageUtils;
import com.neusoft.learning.view.MyWebView;
import com.neusoft.learning.view.ProgressInfoDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    /**
     * Filled by the xUtils injector in onCreate, so it is null until inject runs.
     */
    @ViewInject(R.id.webview)
    private MyWebView webView;
    /**
     * Set to this activity in onCreate; every handler, dialog and FileProvider call below uses it.
     */
    private Context context;
    /**
     * Pending reply for a scan; onActivityResult answers it and then clears it.
     */
    private CallBackFunction qrCodeCallback;
    /**
     * One field shared by the player (101) and web viewer (102) handlers, so a second open before
     * the first returns replaces the earlier callback.
     */
    private CallBackFunction activityCallback;
    /**
     * Target file handed to the camera; onActivityResult checks whether it exists to tell a taken
     * photo from a cancelled one.
     */
    String cameraImagePath;
    Uri cameraImageUri;
    /**
     * Single-Uri chooser callback; onActivityResult and the cancel path answer it when
     * filePathCallback is null.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Set by onShowFileChooser; while non-null, further chooser requests are refused with an empty
     * URI.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private CallBackFunction downloadCallback;
    /**
     * Checked and requested together at startup with request code 103.
     */
    private String[] requiredPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String downloadedFilePath;
    /**
     * Replaced by each new download, so onDestroy cancels every recorded URL through whichever
     * manager was built last.
     */
    private DownloadManager downloadManager;
    /**
     * URLs of downloads and update packages started in this session, each recorded once, so
     * onDestroy can cancel them.
     */
    private ArrayList<String> downloadUrls;

    /**
     * Stores the callback and starts the scanner; the scanned text reaches JS from
     * onActivityResult.
     */
    private BridgeHandler qrCodeHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            qrCodeCallback = callback;
            openScanner();
        }
    };

    /**
     * Expects JSON with url, time and isFinish; empty time or isFinish becomes "0", and an empty
     * url sends no reply.
     */
    private BridgeHandler openPlayerHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            LogUtil.i("handler = openPlayer, data from js = " + data);

            // Empty data sends no reply, so the page's callback is never called.
            if (!data.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String path = jsonObject.optString("url");
                    String time = jsonObject.optString("time");
                    String isFinish = jsonObject.optString("isFinish");
                    if (time.isEmpty())time ="0";
                    if (isFinish.isEmpty())isFinish ="0";
                    if (!path.isEmpty()) {
                        activityCallback = callback;
                        Intent intent = new Intent(context, VideoViewActivity.class);
                        try {
                            // A time of "125000" is passed as the long 125000; a non-numeric time
                            // such as "abc" throws here and position becomes the int 0.
                            intent.putExtra("position", Long.valueOf(time));
                        } catch (NumberFormatException ex) {
                            intent.putExtra("position", 0);
                        }
                        intent.putExtra("path", path);
                        intent.putExtra("isFinish", isFinish);
                        // Request code 101 makes onActivityResult report the playback position
                        // back through activityCallback.
                        startActivityForResult(intent, 101);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onCallBack("-1");
                }
            }
        }
    };

    private BridgeHandler networkTypeHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            callback.onCallBack(getNetworkType());
        }
    };

    /**
     * Deletes the userID folder under the download directory and replies "1" on success or "-1" on
     * failure or bad JSON; a missing userID sends no reply.
     */
    private BridgeHandler clearCacheHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            LogUtil.i("handler = clearCache, data from js = " + data);

            if (!data.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String userId = jsonObject.optString("userID");
                    if (!userId.isEmpty()) {
                        callback.onCallBack(StorageUtils.deleteAny(StorageUtils.getDownloadDir() + userId) ? "1" : "-1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onCallBack("-1");
                }
            }
        }
    };

    /**
     * Replies with the formatted size of the user's download folder, "0" when userID is missing,
     * or "-1" on error.
     */
    private BridgeHandler getMemoryHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            if (!data.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String userId = jsonObject.optString("userID");

                    if (userId.isEmpty()) {
                        callback.onCallBack("0");
                    } else {
                        callback.onCallBack(StorageUtils.getFormattedSize(StorageUtils.getDownloadDir() + userId + "/"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onCallBack("-1");
                }
            }
        }
    };

    /**
     * Chooses a viewer by type: ZO, SIK and html go to MyWebViewActivity with request 102 whatever
     * the path; image types open ImageViewActivity; any other type opens an existing file in an
     * external office app.
     */
    private BridgeHandler openTextHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            LogUtil.i("handler = openTEXT, data from js = " + data);

            String path = "";
            String type = "";

            // Malformed JSON leaves path and type empty, so neither branch below runs and no reply
            // is sent.
            if (!data.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    path = jsonObject.optString("url");
                    type = jsonObject.optString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only this branch stores the callback; the image and office branches never answer JS.
            if (type.equalsIgnoreCase("ZO") || type.equalsIgnoreCase("SIK") || type.equalsIgnoreCase("html")) {
                activityCallback = callback;
                Intent intent = new Intent(MainActivity.this, MyWebViewActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("type", type);
                startActivityForResult(intent, 102);
            } else if (!path.isEmpty() && !type.isEmpty()) {
                File file = new File(path);
                // A path that is not an existing file is silently ignored.
                if (file != null && file.isFile()) {
                    if (type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("png") || type.equalsIgnoreCase("bmp")) {
                        Intent intent = new Intent(MainActivity.this, ImageViewActivity.class);
                        intent.putExtra("path", path);
                        startActivity(intent);
                    } else {
                        //判断是否安装WPS
                        Intent intent = getPackageManager().getLaunchIntentForPackage("cn.wps.moffice_eng");
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context, "com.neusoft.learning.fileprovider", file);
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(uri, "*/*");
                            }
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        // A null launch intent means the office package is not installed, so a
                        // toast is shown instead.
                        if (intent != null) {
                            intent.setDataAndType(uri, "*/*");
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, "哟，赶紧下载安装wps office吧", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Created during field initialisation on the main thread, so runnables posted to it run on the
     * main thread.
     */
    Handler uiHandler = new Handler();

    /**
     * Downloads url into the user's folder and replies with the local path or "-1"; a missing url
     * or userID, or the literal userID "null", is refused at once.
     */
    private BridgeHandler downloadHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            LogUtil.i("handler = download, data from js = " + data);

            downloadCallback = callback;
            final String userId;

            if (!data.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    final String url = jsonObject.optString("url");
                    userId = jsonObject.optString("userID");

                    if (url.isEmpty() || userId.isEmpty() || "null".equalsIgnoreCase(userId)) {
                        downloadCallback.onCallBack("-1");
                        downloadCallback = null;
                        return;
                    }

                    if (downloadUrls == null) {
                        downloadUrls = new ArrayList<String>();
                    }
                    if (!downloadUrls.contains(url)) {
                        downloadUrls.add(url);
                    }

                    final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                    // Resets any earlier file at that path before the new download starts.
                    StorageUtils.resetFile(StorageUtils.getDownloadDir() + userId + "/" + fileName);

                    // Looper.prepare gives this worker a message queue before the download starts,
                    // and Looper.loop keeps the thread running to serve it; nothing in this class
                    // quits that loop.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();

                            // Builds a download with three child tasks and stores the manager in
                            // the shared field, replacing any earlier one.
                            downloadManager = DownloadFactory.newBuilder(context)
                                    .setUrl(url)
                                    .setPath(StorageUtils.getDownloadDir() + userId + "/")
                                    .setName(fileName)
                                    .setChildTaskCount(3)
                                    .build()
                                    .start(new DownloadListener() {
                                        @Override
                                        public void onStart(long currentBytes, long totalBytes, float progress) {

                                        }

                                        @Override
                                        public void onWait() {

                                        }

                                        @Override
                                        public void onSuccess(File file) {
                                            LogUtil.i("DownloadManger onFinish");
                                            // Kept as the last downloaded path; the JS reply below
                                            // uses the file directly.
                                            downloadedFilePath = file.getPath();
                                            // The reply is posted to the WebView's thread because
                                            // this listener runs off the main thread.
                                            webView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onCallBack(file.getPath());
                                                    downloadCallback = null;
                                                    // Cancels the finished URL so the manager drops the
                                                    // task.
                                                    downloadManager.cancel(url);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onProgress(long currentBytes, long totalBytes, float progress) {
                                        }

                                        @Override
                                        public void onFail(String msg) {
                                            LogUtil.e("DownloadManger onError:" + msg.toString());
                                            webView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onCallBack("-1");
                                                    downloadCallback = null;
                                                    downloadManager.cancel(url);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onPause() {
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });

                            Looper.loop();
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                    downloadCallback.onCallBack("-1");
                    downloadCallback = null;
                }
            }
        }
    };

    private BridgeHandler getPhoneIdHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            LogUtil.i("handler = getPhoneID, " + DeviceUtils.getDeviceId(context));
            callback.onCallBack(DeviceUtils.getDeviceId(context));
        }
    };

    /**
     * Replies with JSON {"IP": device address, "Version": "2.0"}; a JSON error sends no reply.
     */
    private BridgeHandler getIpHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            LogUtil.i("handler = getIP, ");
            JSONObject object = new JSONObject();
            try {
                object.put("IP", NetworkUtils.getIpAddress(context));
                object.put("Version", "2.0");
                callback.onCallBack(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Resolves a host name on a worker thread and posts the result through uiHandler; an empty
     * host or bad JSON replies "error".
     */
    private BridgeHandler getHostHandler = new BridgeHandler() {
        @Override
        public void handler(String data, final CallBackFunction callback) {
            LogUtil.i("handler = getHost:" + data);

            if (!data.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    final String host = jsonObject.optString("host");

                    if (host.isEmpty()) {
                        callback.onCallBack("error");
                        return;
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final String ip = NetworkUtils.resolveHost(host);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onCallBack(ip);
                                    }
                                });
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onCallBack("error");
                }
            }
        }
    };

    private BridgeHandler getVersionCodeHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            callback.onCallBack(String.valueOf(DeviceUtils.getVersionCode(context)));
        }
    };

    private BridgeHandler getVersionNameHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            callback.onCallBack(String.valueOf(DeviceUtils.getVersionName(context)));
        }
    };

    private BridgeHandler getFontSizeHandler = new BridgeHandler() {
        @Override
        public void handler(String data, CallBackFunction callback) {
            callback.onCallBack(String.valueOf(context.getResources().getConfiguration().fontScale));
        }
    };

    /**
     * Pings the "ip" field on a worker thread and replies with the result as a string; bad JSON
     * replies "false".
     */
    private BridgeHandler pingHandler = new BridgeHandler() {
        @Override
        public void handler(String data, final CallBackFunction callback) {
            LogUtil.i("handler = ping, data from js = " + data);
            if (!data.isEmpty()) {
                try {
                    final JSONObject json = new JSONObject(data);
                    if (json!=null){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final String status = String.valueOf(NetworkUtils.pingHost(json.optString("ip")));
                                LogUtil.i("handler = status= "+status);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onCallBack(status);
                                    }
                                });
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onCallBack("false");
                }
            }
        }
    };


    /**
     * Adds a MediaStore row pointing at the existing file path as a JPEG; the file itself is not
     * copied.
     */
    private void saveImageToGallery(File imageFile) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Downloads the APK with xUtils, showing received bytes in updateDialog, which checkUpdate
     * must already have created; on success it opens the package installer, and on failure it only
     * dismisses the dialog.
     */
    private void downloadApk(String url, final String path) {
        HttpUtils utils = new HttpUtils();
        utils.download(url, path, new RequestCallBack<File>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // Shows only the bytes received so far, formatted by DownloadUtils, not a
                // percentage.
                updateDialog.getProgressView().setText("" + DownloadUtils.formatSize(current));
                super.onLoading(total, current, isUploading);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtil.e("onFailure=" + s);
                updateDialog.dismiss();
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // As with documents, Android 7 and later need a FileProvider URI and a read grant
                // for the installer to open the file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(path);
                    Uri contentUri = FileProvider.getUriForFile(context, "com.neusoft.learning.fileprovider", file);
                    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    Uri uri = Uri.fromFile(new File(path));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                }
                context.startActivity(intent);
            }

        });
    }

    private ProgressInfoDialog updateDialog;

    /**
     * Acts only when isUpdate is exactly "1" and url is non-empty; the dialog can't be dismissed
     * by touch or back, so the user must choose OK to download or Cancel, which also closes the
     * activity.
     */
    private void checkUpdate(JSONObject jsonObject) {
        try {
            final String url = jsonObject.optString("url");
            String isUpdate = jsonObject.optString("isUpdate");

            if (url.isEmpty() || isUpdate.isEmpty() || !isUpdate.equals("1"))
                return;

            if (downloadUrls == null) {
                downloadUrls = new ArrayList<String>();
            }
            if (!downloadUrls.contains(url)) {
                downloadUrls.add(url);
            }
            final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());

            updateDialog = new ProgressInfoDialog(context, R.style.MyDialog);
            updateDialog.display();
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
            updateDialog.setInfoText(R.string.update);
            updateDialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading state is set first; the download itself starts from a later
                    // main-thread message.
                    updateDialog.setLoading();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateDialog.setInfoText(R.string.update1);
                            String savePath = StorageUtils.getAppDir() + fileName;
                            StorageUtils.resetFile(savePath);
                            downloadApk(url, savePath);
                        }
                    });
                }
            });
            updateDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    finish();
                }
            });
        } catch (Exception e) {
            LogUtil.e("update:" + e.getMessage());
        }
    }

    /**
     * Installs a chrome client for alerts and file choosing, loads the bundled page, then
     * registers each handler under the name the page calls.
     */
    private void initWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows JS alerts as a native dialog whose button confirms the result, which the
                // page needs before its alert call returns.
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage(message).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                // Not cancelable, so the only way out is the button that calls result.confirm.
                b.setCancelable(false);
                b.create();
                b.show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Only one chooser request at a time; a second one is answered at once with an
                // empty URI so the page is not left waiting.
                if (MainActivity.this.filePathCallback == null) {
                    MainActivity.this.filePathCallback = filePathCallback;
                    chooseImageSource();
                } else {
                    filePathCallback.onReceiveValue(new Uri[]{Uri.parse("")});
                }
                return true;
            }

        });

        webView.loadUrl("file:///android_asset/index.html");

        webView.registerHandler("QRCode", qrCodeHandler);
        webView.registerHandler("OpenPlayer", openPlayerHandler);
        // The page asks for the network type under the name getES, which maps to
        // networkTypeHandler.
        webView.registerHandler("getES", networkTypeHandler);
        webView.registerHandler("clearCache", clearCacheHandler);
        webView.registerHandler("getMemory", getMemoryHandler);
        webView.registerHandler("download", downloadHandler);
        webView.registerHandler("OpenTEXT", openTextHandler);
        webView.registerHandler("getPhoneID", getPhoneIdHandler);
        webView.registerHandler("getIP", getIpHandler);
        webView.registerHandler("getVersion", getVersionCodeHandler);
        webView.registerHandler("getFontSize", getFontSizeHandler);
        webView.registerHandler("getHost", getHostHandler);
        webView.registerHandler("getVersionName", getVersionNameHandler);
        webView.registerHandler("getPING", pingHandler);
    }

    /**
     * Scans only QR codes with ScanActivity and a locked orientation;
     * IntentIntegrator.parseActivityResult picks up the result.
     */
    private void openScanner() {
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * Replies "WIFI" when Wi-Fi is connected, "WWAN" for any other connection, and "NULL" when
     * offline.
     */
    private String getNetworkType() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (NetworkUtils.isWifiConnected())
                return "WIFI";
            else
                return "WWAN";
        } else
            return "NULL";
    }

    /**
     * Asks the camera to write a new timestamped JPEG in the photo folder, with request code 2.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        cameraImagePath = StorageUtils.getPhotoDir() + System.currentTimeMillis() + ".jpg";
        File photoFile = new File(cameraImagePath);

        // Removes any file left at the same name so its existence later means the camera wrote it.
        if (photoFile.exists()) {
            photoFile.delete();
        }

        // 兼容7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(this, "com.neusoft.learning.fileprovider", photoFile);
            // Lets the camera app use the content URI; before Android 7 a plain file URI is
            // passed.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            cameraImageUri = Uri.fromFile(photoFile);
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(cameraIntent, 2);
    }

    private void addCapturedImageToGallery() {
        File imageFile = new File(cameraImagePath);
        saveImageToGallery(imageFile);
    }

    /**
     * Picks any image through a system chooser with no title, with request code 3.
     */
    private void openGallery() {
        Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        imageIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(imageIntent, null), 3);
    }

    /**
     * Sends the current version code and "0" as update parameters, GETs the signed query through
     * Volley and passes the JSON reply to checkUpdate; errors are only logged.
     */
    private void requestUpdateInfo() {
        UpdateApi.addUpdateParams(String.valueOf(DeviceUtils.getVersionCode(context)), "0");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "http://portal.example:6699/mobile/router?" + UpdateApi.getSignedQuery(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        checkUpdate(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.e("update:" + error.toString());
            }
        });
        // The tag "11" marks this request in the app's request queue.
        request.setTag("11");
        MyApplication.getInstance().addToRequestQueue(request, "11");
    }

    /**
     * Runtime permissions exist only from Android 6, so earlier versions skip the request.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!PermissionUtils.hasAllPermissions(requiredPermissions, context))) {
            this.requestPermissions(requiredPermissions, 103);
        }
    }

    /**
     * Offers camera (index 0) or gallery (index 1); cancelling the dialog, or a device that can't
     * pick images, answers the pending chooser with an empty URI.
     */
    protected final void chooseImageSource() {
        if (DeviceUtils.canPickImage(context)) {
            String[] types = new String[]{"camera", "photo"};
            new AlertDialog.Builder(this).setItems(types, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            launchCamera();
                            break;
                        case 1:
                            openGallery();
                            break;
                        default:
                            break;
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The multi-Uri callback takes priority; otherwise the single-Uri one is
                    // answered, and both are cleared so a new chooser request is accepted.
                    if (filePathCallback != null) {
                        Uri[] uris = {Uri.parse("")};
                        filePathCallback.onReceiveValue(uris);
                        filePathCallback = null;
                    } else {
                        uploadMessage.onReceiveValue(Uri.parse(""));
                        uploadMessage = null;
                    }
                }
            }).show();
        } else {
            filePathCallback.onReceiveValue(new Uri[]{Uri.parse("")});
            filePathCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri result = null;

        // Returns non-null only for the scanner's request code; an empty scan sends no reply, and
        // any other result also clears a pending scan callback.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            String content = scanResult.getContents();
            if (content != null && qrCodeCallback != null) {
                qrCodeCallback.onCallBack(content);
            }
            qrCodeCallback = null;
        } else {
            qrCodeCallback = null;
        }

        switch (requestCode) {
            // Reports back only when both position and duration are non-empty and neither "0" nor
            // "-1"; position "3000" and duration "60000" send {"time":"3000","totalTime":"60000"}.
            case 101:
                if (data != null && data.getExtras() != null) {
                    String position = data.getExtras().getString("position");
                    String totalTime = data.getExtras().getString("duration");
                    String isFinish = data.getExtras().getString("isFinish");
                    if (!position.isEmpty() && !position.equals("0") && !position.equals("-1") && !totalTime.isEmpty() && !totalTime.equals("0") && !totalTime.equals("-1")) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("time", position);
                            object.put("totalTime", totalTime);
                            activityCallback.onCallBack(object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                activityCallback = null;
                break;
            // The web viewer always replies {"finish":"1"}, whatever its result code.
            case 102:
                JSONObject object = new JSONObject();
                try {
                    object.put("finish", "1");
                    activityCallback.onCallBack(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                activityCallback = null;
                break;
            default:
                // Any other request code is a chooser result; with no pending chooser callback it
                // returns here.
                if (uploadMessage == null && filePathCallback == null)
                    return;

                // A missing camera file means no photo was taken, so an empty URI is returned;
                // otherwise the photo is added to the gallery and its URI returned.
                if (requestCode == 2) {
                    // If cameraImageUri is "", the photo was not taken
                    if (cameraImageUri != null) {
                        if (!new File(cameraImagePath).exists()) {
                            cameraImageUri = Uri.parse("");
                        } else {
                            addCapturedImageToGallery();
                        }
                    } else {
                        cameraImageUri = Uri.parse("");
                    }

                    result = cameraImageUri;
                } else if (requestCode == 3) {
                    result = data == null ? null : data.getData();
                    if (result == null) {
                        result = Uri.parse("");
                    }
                }

                if (filePathCallback != null) {
                    Uri[] uris = {result};
                    filePathCallback.onReceiveValue(uris);
                } else {
                    uploadMessage.onReceiveValue(result);
                }

                // Both callbacks are cleared so onShowFileChooser accepts the next request.
                filePathCallback = null;
                uploadMessage = null;
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must run before initWebView, which needs the injected webView.
        org.xutils.x.view().inject(this);
        context = this;

        checkPermissions();
        initWebView();
        requestUpdateInfo();
    }

    @Override
    protected void onDestroy() {
        // Cancels every recorded URL through the last manager so downloads stop with the activity.
        if (downloadManager != null) {
            if (downloadUrls != null && downloadUrls.size() > 0) {
                for (int i = 0; i < downloadUrls.size(); i++) {
                    downloadManager.cancel(downloadUrls.get(i));
                }
            }
            downloadManager = null;
        }
        super.onDestroy();
    }
}
