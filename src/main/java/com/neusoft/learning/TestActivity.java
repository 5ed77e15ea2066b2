/*
 * Test screen hosting a JsBridge BridgeWebView loaded with the bundled test.html. Page scripts can
 * call two registered handlers, "submitFromWeb" and "QRCode"; each logs the data it gets and
 * replies with a fixed string. The button calls the page's "functionInJs" and logs the reply.
 * onActivityResult hands a picked URI to a pending file callback for request code 0.
 */
package com.neusoft.learning;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

public class TestActivity extends Activity implements View.OnClickListener {

	private final String TAG = "MainActivity";

	BridgeWebView webView;

	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		webView = (BridgeWebView) findViewById(R.id.webView);

		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);

		// Answers messages the page sends without naming a registered handler.
		webView.setDefaultHandler(new DefaultHandler());
		
		webView.setWebChromeClient(new WebChromeClient() {
		});

		webView.loadUrl("file:///android_asset/test.html");
		webView.registerHandler("submitFromWeb", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				Log.i(TAG, "handler = submitFromWeb, data from js = " + data);
				// The reply goes back to the JavaScript caller's callback through the bridge.
				function.onCallBack("js 回调 android");
			}

		});

		webView.registerHandler("QRCode", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				Log.i(TAG, "handler = getUserIdFromObjC, data from js = " + data);
				function.onCallBack("js 回调 android");
			}

		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == this.requestCode) {
			if (null == fileCallback)
				return;
			// Passes null when the result was cancelled or came without an intent, otherwise the
			// returned data URI.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			fileCallback.onReceiveValue(result);
			// Cleared after one delivery, so each callback is answered at most once.
			fileCallback = null;
		}
	}

	int requestCode = 0;
	ValueCallback<Uri> fileCallback;

	@Override
	public void onClick(View view) {
		if (button.equals(view)) {

			// The reply from JavaScript arrives later, in onCallBack, rather than as a return
			// value.
			webView.callHandler("functionInJs", "data from Java", new CallBackFunction() {

				@Override
				public void onCallBack(String data) {
					Log.i(TAG, "reponse data from js " + data);
				}

			});

		}
	}
}
