package com.neusoft.learning;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONException;
import org.json.JSONObject;

/** Test helper: calls a bridge handler as the page does (AndroidBridge.send) and reads the page's answer. */
final class PageBridge {
    private static final String PREFIX = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";
    /**
     * A static counter keeps callback ids unique across tests in one run.
     */
    private static int lastId;

    /** Sends the message and returns its callback id. */
    static String send(WebView view, String handlerName, String data) {
        String id = "test_" + (++lastId);
        ((BridgeWebView.AndroidBridge) shadowOf(view).getJavascriptInterface("AndroidBridge")).send(handlerName, data, id);
        // Idling runs the handler, so a direct answer is already loaded on return.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The answer the page got for this callback id, or null when none came (yet). */
    static String answer(WebView view, String id) {
        // Only the last loaded URL is read, so an answer is seen only until the next load.
        String url = shadowOf(view).getLastLoadedUrl();
        if (url == null || !url.startsWith(PREFIX)) return null;
        try {
            JSONObject message = new JSONObject(url.substring(PREFIX.length(), url.length() - 1).replace("\\u0025", "%"));
            return id.equals(message.optString("responseId")) ? message.optString("responseData") : null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the message and waits for its answer. */
    static String call(WebView view, String handlerName, String data) throws Exception {
        String id = send(view, handlerName, data);
        String[] answer = new String[1];
        // Fails after 10 s without an answer.
        LocalServer.await(() -> (answer[0] = answer(view, id)) != null);
        return answer[0];
    }
}
