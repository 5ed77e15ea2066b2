/*
 * Starts MainActivity under Robolectric and checks three things: its WebView loads the bundled
 * index page, the page's getVersionName bridge call is answered with "1.0", and pages loaded from
 * file URLs may not read other files or other origins.
 */
package com.neusoft.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityLoadsItsPageAndAnswersTheBridge() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        assertNotNull(webView);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // PageBridge.call sends the request as the page would, then keeps reading the last loaded
        // URL through LocalServer.await until an answer with the matching callback id appears.
        assertEquals("1.0", PageBridge.call(webView, "getVersionName", ""));
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
    }
}
