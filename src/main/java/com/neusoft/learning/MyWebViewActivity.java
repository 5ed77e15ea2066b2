/*
 * Shows a web page given by the "path" intent extra in an AdvancedWebView, with a video controller
 * overlay whose fullscreen toggle switches the screen orientation and the window's fullscreen
 * flag. onCreate injects the views, then reads the extras, then runs initWebView, which needs both
 * extras and the context field already set. For type "SIK" the URL must contain "/lease/szrq" and
 * gets a timestamp and MD5 signature appended; otherwise the activity closes. The
 * WebChromeClient's custom-view callbacks go to showCustomView and hideCustomView, which share
 * customView and customViewContainer. Page completion and touches show the controller for about
 * three seconds, except for types "ZO" and "SIK".
 */
package com.neusoft.learning;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import im.delight.android.webview.AdvancedWebView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import com.download.util.DownloadUtils;
import com.neusoft.learning.view.VideoControllerView;

@ContentView(R.layout.activity_my_web_view)
public class MyWebViewActivity extends BaseActivity {

	@ViewInject(R.id.webview)
	private AdvancedWebView webView;

	@ViewInject(R.id.video_layout)
	private FrameLayout videoLayout;

	private String type;

	/**
	 * Created in initWebView; the progress and touch callbacks use it without a null check, so it
	 * must exist before they can fire.
	 */
	private VideoControllerView controlView;
	/**
	 * Built during field initialisation of the activity, so its delayed runnables run on the main
	 * thread and may touch views.
	 */
	private Handler handler = new Handler();

	private String path;
	private WebSettings webSettings;
	private Context context;
	/**
	 * Non-null exactly while a page-supplied fullscreen view is shown; showCustomView sets it and
	 * hideCustomView clears it.
	 */
	private View customView;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Shared by both addView calls so the video view fills the container and the container fills
	 * the decor view.
	 */
	protected static final FrameLayout.LayoutParams MATCH_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * 签名使用key
	 */
	private String signKey = "YOUR_SIGN_KEY";

	/**
	 * 链接全屏处理方法
	 *
	 * @param view
	 * @param callback
	 */
	private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// if a view already exists then immediately terminate the new one
		if (customView != null) {
			// Only one custom view is kept; the new one is reported hidden right away so the
			// WebView does not keep waiting on it.
			callback.onCustomViewHidden();
			return;
		}

		getWindow().getDecorView();

		// The container goes into the window's decor view, so it covers the whole activity
		// content, toolbar included.
		FrameLayout decor = (FrameLayout) getWindow().getDecorView();
		// The container paints black and consumes every touch, so nothing reaches the page
		// underneath while video is fullscreen.
		customViewContainer = new FullscreenContainer(this);
		customViewContainer.addView(view, MATCH_PARAMS);
		decor.addView(customViewContainer, MATCH_PARAMS);
		customView = view;
		// Passing false sets FLAG_FULLSCREEN: show=false gives fullScreenFlag = FLAG_FULLSCREEN,
		// which is written under the FLAG_FULLSCREEN mask.
		setFullscreenFlag(false);
		customViewCallback = callback;
	}

	/**
	 * 视频全屏横向处理方法
	 *
	 * @param full 是否全屏
	 */
	private void setFullScreen(boolean full) {

		// Both branches give MATCH_PARENT layout params to the video layout and the WebView; only
		// the orientation and the fullscreen flag differ.
		if (full) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			videoLayout.setLayoutParams(layoutParams);
			RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(webViewLayoutParams);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			videoLayout.setLayoutParams(layoutParams);
			RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(webViewLayoutParams);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}

	private void setFullscreenFlag(boolean show) {
		// The flag value is applied only within the FLAG_FULLSCREEN mask, so show=true writes 0
		// there and clears the bit without touching other window flags.
		int fullScreenFlag = show ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setFlags(fullScreenFlag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// 视频屏幕
	static class FullscreenContainer extends FrameLayout {
		public FullscreenContainer(Context context) {
			super(context);
			setBackgroundColor(context.getResources().getColor(android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning true consumes the event for this container.
			return true;
		}
	}

	/**
	 * Either value may be null if the caller omitted it; path is dereferenced only in the "SIK"
	 * branch of initWebView.
	 */
	private void readIntentExtras() {
		path = getIntent().getStringExtra("path");
		type = getIntent().getStringExtra("type");
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private void initWebView() {

		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setUseWideViewPort(true);
		// 设置此属性，可任意比例缩放
		webSettings.setSupportZoom(true);
		webSettings.setSaveFormData(true);
		webSettings.setDomStorageEnabled(true);

		// File URLs may not reach other file or universal origins, while plain file access stays
		// enabled.
		webSettings.setAllowFileAccessFromFileURLs(false);

		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(true);

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView arg0, SslErrorHandler arg1, SslError arg2) {
				// Any certificate error cancels that load instead of proceeding.
				arg1.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded inside this WebView; returning true tells the WebView
				// the app has handled the URL.
				webView.loadUrl(url);
				return true;
			}
		};

		webView.setWebViewClient(webViewClient);

		// init video full screen function
		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public View getVideoLoadingProgressView() {
				// An empty full-size frame is shown while the page's video is loading.
				FrameLayout frameLayout = new FrameLayout(MyWebViewActivity.this);
				frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return frameLayout;
			}

			@Override
			public void onHideCustomView() {
				hideCustomView();
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Runs once the page reports 100 percent: the controller appears and a hide is
				// scheduled three seconds later.
				if (newProgress == 100) {
					if (!"ZO".equalsIgnoreCase(type) && !"SIK".equalsIgnoreCase(type)) {
						controlView.setVisibility(View.VISIBLE);
						hideControlsDelayed();
					}
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				showCustomView(view, callback);
			}
		};
		webView.setWebChromeClient(webChromeClient);

		// Uses the context field, which onCreate sets before calling initWebView; the controller
		// is attached to videoLayout and starts hidden.
		controlView = new VideoControllerView(context, true, videoLayout);
		controlView.setVisibility(View.GONE);
		controlView.setOnFullListener(new VideoControllerView.OnFullListener() {
			@Override
			public void onFullChanged(boolean full) {
				if (full) {
					setFullScreen(true);
				} else {
					setFullScreen(false);
				}
			}
		});
		if ("SIK".equalsIgnoreCase(type)) {
			// One millisecond timestamp is used both inside the signature and in the query string,
			// so they match.
			String timestamp = String.valueOf(System.currentTimeMillis());
			String pathFinal = path;

			// 加载sik地址时，需要在地址后拼签名
			if (pathFinal.indexOf("/lease/szrq") != -1) {
				String originSign = pathFinal.substring(pathFinal.indexOf("/lease/szrq"));
				String signature = DownloadUtils.md5(originSign + signKey + timestamp);
				pathFinal = pathFinal + "?timestamp=" + timestamp + "&signature=" + signature;

				webView.loadUrl(pathFinal);
			} else {
				// A "SIK" URL without the marker is not loaded; the activity closes and still
				// reports RESULT_OK through finish.
				finish();
			}

		} else {

			webView.loadUrl(path);
		}

	}

	/**
	 * 隐藏控制器
	 */
	private void hideControlsDelayed() {
		// Earlier pending hides are not cancelled, so after repeated touches the first one still
		// hides the controller 3000 ms after its own touch.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				controlView.setVisibility(View.GONE);
			}
		}, 3000);
	}

	private void hideCustomView() {
		if (customView == null) {
			return;
		}

		// Leaves fullscreen before taking the container out of the decor view and releasing the
		// custom view.
		setFullscreenFlag(true);
		((FrameLayout) getWindow().getDecorView()).removeView(customViewContainer);
		customViewContainer = null;
		customView = null;
		// Tells the WebView its fullscreen view is gone so the page can return to inline playback.
		customViewCallback.onCustomViewHidden();
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN has an effect; the other cases just fall through to normal dispatch.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 仅在 CLASS ZO SIK 时候去掉
				if (!"ZO".equalsIgnoreCase(type) && !"SIK".equalsIgnoreCase(type)) {
					controlView.setVisibility(View.VISIBLE);
					hideControlsDelayed();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
		}
		// The event is always passed on, so the page still receives every touch.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void finish() {
		// The result is always RESULT_OK with an empty intent, whichever path led to closing.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Fills webView and videoLayout from the @ContentView layout; every later step uses them.
		org.xutils.x.view().inject(this);

		webView.setMixedContentAllowed(true);

		context = this;
		readIntentExtras();
		initWebView();

	}

	@Override
	public void onPause() {

		// Each pause reloads the page, so the page restarts when the activity returns.
		webView.reload();

		super.onPause();
	}
}
