// A small working stand-in for JsBridge (com.github.lzyzsd.jsbridge), which no registry serves;
// written from this app's callers. A WebView that carries messages between the page and Java:
// the page calls AndroidBridge.send / AndroidBridge.response, Java answers through
// javascript:WebViewJavascriptBridge._handleMessageFromNative(json).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    // Run when a page has loaded: gives it window.WebViewJavascriptBridge, then fires WebViewJavascriptBridgeReady.
    private static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge)return;"
            + "var callbacks={},handlers={},id=0;"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,callback){var cbId='js_cb_'+(++id);callbacks[cbId]=callback;"
            + "AndroidBridge.send(name,data==null?'':String(data),cbId);},"
            + "registerHandler:function(name,handler){handlers[name]=handler;},"
            + "_handleMessageFromNative:function(m){"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];if(cb)cb(m.responseData);return;}"
            + "var h=handlers[m.handlerName];"
            + "if(h)h(m.data,function(answer){AndroidBridge.response(m.callbackId,answer==null?'':String(answer));});}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));"
            + "})()";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<String, CallBackFunction>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    private long lastCallbackId = 0;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.loadUrl("javascript:" + BRIDGE_JS);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = "java_cb_" + (++lastCallbackId);
        callbacks.put(callbackId, callBack);
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            message.put("callbackId", callbackId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sendToPage(message);
    }

    private void sendToPage(JSONObject message) {
        // A javascript: URL is percent-decoded before it runs, so '%' goes as the JSON escape \u0025.
        loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative("
                + message.toString().replace("%", "\\u0025") + ")");
    }

    /** The object the page sees as window.AndroidBridge. */
    public class AndroidBridge {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlerName == null ? null : handlers.get(handlerName);
                    if (handler == null) {
                        handler = defaultHandler;
                    }
                    handler.handler(data == null ? "" : data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            JSONObject message = new JSONObject();
                            try {
                                message.put("responseId", callbackId);
                                message.put("responseData", answer);
                            } catch (JSONException e) {
                                throw new IllegalStateException(e);
                            }
                            sendToPage(message);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallBackFunction function = callbacks.remove(callbackId);
                    if (function != null) {
                        function.onCallBack(data);
                    }
                }
            });
        }
    }
}
