/*
 * A JsBridge web view that turns on JavaScript, DOM storage and file access, drives the back key,
 * and saves page downloads as local files that it then opens. A download runs through the download
 * listener, which takes a file name from the URL tail and posts the work to a Handler. The posted
 * work resets the target path and starts an HTTP download, and that download's success callback
 * fires an ACTION_VIEW intent. The back key walks web history, but it stays put on pages whose
 * last URL segment starts with examDetailPage. At the root of history, two presses within 2000 ms
 * finish the activity and end the process, and lastClickTime carries that timing between presses.
 */
package com.neusoft.learning.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.neusoft.learning.manager.StorageUtils;
import org.xutils.common.util.LogUtil;

import java.io.File;

public class MyWebView extends BridgeWebView {
	private Context context;
	private long lastClickTime;

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);// 支持js
		webSettings.setDefaultTextEncodingName("GBK");// 设置字符编码
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		// File URLs may not read other files or cross-origin content, even though file access as
		// such stays allowed.
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		this.context = context;
		// Both listeners are field initialisers, and these run right after super(), so they are
		// already non-null here.
		setOnKeyListener(keyListener);
		setDownloadListener(downloadListener);

		setDefaultHandler(new DefaultHandler());
		// 开启第三方cookie的支持
		enableThirdPartyCookies();
	}

	/**
	 * Only stores the context: the settings, key and download listeners, default handler and
	 * cookie support from the other constructor are not applied.
	 */
	public MyWebView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * WebView中支持下载
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			// 从url中获取文件名
			final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			// The Handler binds to the calling thread's looper, so the file reset and the download
			// start run only after this callback returns.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// The name is joined to the directory with no separator, so the directory
					// string must end with one.
					String filePath = StorageUtils.getAppDir() + fileName;
					StorageUtils.resetFile(filePath);
					downloadFile(url, filePath);
				}
			});
		}
	};
	
	private void downloadFile(final String url, final String filePath) {
		HttpUtils http = new HttpUtils();
		// The xUtils download writes straight to filePath and reports back through the callbacks
		// below.
		http.download(url, filePath, new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failure is only logged, and the user sees nothing.
				LogUtil.e("onFailure=" + msg);
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// Every finished download goes to the viewer typed as an Android package archive,
				// whatever the server's mimetype was.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					File file = new File(filePath);
					Uri imageUri = FileProvider.getUriForFile(context, "com.neusoft.learning.fileprovider", file);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// NEW_TASK is needed because the stored context might not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(imageUri, "application/vnd.android.package-archive");
				} else {
					Uri uri = Uri.fromFile(new File(filePath));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
				}
				context.startActivity(intent);
			}

			@Override
			public void onStart() {
				super.onStart();
			}
		});
	}
	
	private OnKeyListener keyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down is handled, and key-up falls through to return false.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (canGoBack()) {
						String url = getOriginalUrl();
						String tempStr = url.substring(url.lastIndexOf("/") + 1);

						// "examDetailPage.html?id=3" has an "examDetailPage" prefix, so the key is
						// consumed without navigating; "exam.html" is shorter than 14 characters
						// and goes back.
						if (tempStr.length() >= 14) {
							if (tempStr.substring(0, 14).equalsIgnoreCase("examDetailPage")) {
								return true;
							} else {
								goBack(); // goBack()表示返回webView的上一页面
								return true;
							}
						} else {
							goBack();
							return true;
						}
					} else {
						// 第一次按返回键时消费事件，退出时不消费
						return !exitOnDoubleBack();
					}
				}
			}
			// Other keys and key-up events are left to default handling.
			return false;
		}

	};
	
	/**
	 * 返回功能中对于双击的处理
	 */
	private boolean exitOnDoubleBack() {
		// Presses at t and t+1500 ms exit, while presses at t and t+2500 ms both show the toast.
		if (System.currentTimeMillis() - lastClickTime > 2000) {
			Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			lastClickTime = System.currentTimeMillis();
			return false;
		} else {
			// System.currentTimeMillis()无论何时调用，肯定大于2000
			((Activity) context).finish();
			System.exit(0);
			return true;
		}
	}
	
	private void enableThirdPartyCookies() {
		// setAcceptThirdPartyCookies exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		}
	}
	
}
