package com.neusoft.learning;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.util.DownloadUtils;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.neusoft.learning.manager.StorageUtils;
import io.vov.vitamio.utils.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    private static MyWebViewActivity web(String path, String type) {
        return open(MyWebViewActivity.class, new Intent().putExtra("path", path).putExtra("type", type));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    private static boolean fullScreen(Activity a) {
        return (a.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0;
    }

    private static void js(Object o, String method, String... args) {
        ReflectionHelpers.ClassParameter<?>[] p = new ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) p[i] = ReflectionHelpers.ClassParameter.from(String.class, args[i]);
        ReflectionHelpers.callInstanceMethod(o, method, p);
        idle();
    }

    private static ViewGroup bar(Activity a) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.video_layout)).getChildAt(0)).getChildAt(0);
    }

    private static String url(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    @Test
    public void webHtmlShowsControlsAndSwitchesFullScreen() {
        MyWebViewActivity a = web("http://127.0.0.1/page.html", "html");
        WebView w = a.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/page.html", url(w));
        View controls = ((ViewGroup) a.findViewById(R.id.video_layout)).getChildAt(0);
        assertEquals(GONE, controls.getVisibility());
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(GONE, controls.getVisibility());
        touch(a.getWindow().getDecorView());
        assertEquals(VISIBLE, controls.getVisibility());

        ImageButton full = a.findViewById(R.id.play_full);
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(fullScreen(a));
        assertEquals(R.drawable.mediacontroller_not_full, shadowOf(full.getDrawable()).getCreatedFromResId());
        RuntimeEnvironment.setQualifiers("+land");
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(fullScreen(a));
        assertEquals(R.drawable.mediacontroller_full, shadowOf(full.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void webZoSikAndCustomView() {
        MyWebViewActivity zo = web("http://127.0.0.1/zo.html", "ZO");
        WebView w = zo.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/zo.html", url(w));
        View controls = ((ViewGroup) zo.findViewById(R.id.video_layout)).getChildAt(0);
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        chrome.onProgressChanged(w, 100);
        touch(zo.getWindow().getDecorView());
        assertEquals(GONE, controls.getVisibility());

        View video = new View(zo);
        int[] hidden = {0};
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(zo.getWindow().getDecorView(), ((View) video.getParent()).getParent());
        assertTrue(fullScreen(zo));
        chrome.onShowCustomView(new View(zo), () -> hidden[0]++);
        assertEquals(1, hidden[0]);
        chrome.onHideCustomView();
        assertNull(((View) video.getParent()).getParent());
        assertEquals(2, hidden[0]);
        assertFalse(fullScreen(zo));

        MyWebViewActivity sik = web("http://127.0.0.1/app/lease/szrq/a.html", "SIK");
        String loaded = url(sik.findViewById(R.id.webview));
        String prefix = "http://127.0.0.1/app/lease/szrq/a.html?timestamp=";
        assertTrue(loaded, loaded.startsWith(prefix));
        String ts = loaded.substring(prefix.length(), loaded.indexOf("&signature="));
        String key = ReflectionHelpers.getField(sik, "signKey");
        assertTrue(loaded.endsWith("&signature=" + DownloadUtils.md5("/lease/szrq/a.html" + key + ts)));
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(ts)) < 60000);
        assertFalse(sik.isFinishing());

        MyWebViewActivity bad = web("http://127.0.0.1/other.html", "SIK");
        assertTrue(bad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bad).getResultCode());
    }

    @Test
    public void videoPlaysFromPositionBuffersAndReturnsPosition() {
        String path = "http://127.0.0.1/v.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] mp = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = p);
        VideoViewActivity a = open(VideoViewActivity.class,
                new Intent().putExtra("path", path).putExtra("position", 5000L).putExtra("isFinish", "1"));
        idle();
        assertTrue((a.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(mp[0].isPlaying());
        assertTrue(mp[0].getCurrentPosition() >= 5000 && mp[0].getCurrentPosition() < 6000);

        TextView load = a.findViewById(R.id.load_rate), rate = a.findViewById(R.id.download_rate);
        shadowOf(mp[0]).invokeInfoListener(701, 0);
        assertFalse(mp[0].isPlaying());
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mp[0], "mOnBufferingUpdateListener")
                .onBufferingUpdate(mp[0], 40);
        shadowOf(mp[0]).invokeInfoListener(901, 128);
        assertEquals("40%", load.getText().toString());
        assertEquals("128kb/s  ", rate.getText().toString());
        assertEquals(VISIBLE, rate.getVisibility());
        shadowOf(mp[0]).invokeInfoListener(702, 0);
        assertTrue(mp[0].isPlaying());
        assertEquals(GONE, load.getVisibility());
        ViewGroup bar = bar(a);
        assertTrue(bar.getChildAt(0).isEnabled());

        View toolbar = a.findViewById(R.id.toolbar);
        touch(a.findViewById(R.id.surface_view));
        assertEquals(VISIBLE, toolbar.getVisibility());
        touch(a.findViewById(R.id.surface_view));
        assertEquals(GONE, toolbar.getVisibility());
        Button full = (Button) bar.getChildAt(1);
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(fullScreen(a));
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(fullScreen(a));

        a.finish();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(String.valueOf(mp[0].getCurrentPosition()), result.getStringExtra("position"));
        assertEquals("60000", result.getStringExtra("duration"));
        assertEquals("1", result.getStringExtra("isFinish"));

        // opened as DemoActivity opens it: no isFinish, so seeking stays off
        VideoViewActivity b = open(VideoViewActivity.class, new Intent().putExtra("path", path).putExtra("position", 0L));
        idle();
        Button fullB = (Button) bar(b).getChildAt(1);
        fullB.performClick();
        fullB.performClick();
        assertEquals(ScreenUtils.getScreenWidth(b), b.findViewById(R.id.surface_view).getLayoutParams().height);
        shadowOf(mp[0]).invokeInfoListener(702, 0);
        assertFalse(bar(b).getChildAt(0).isEnabled());

        open(VideoViewActivity.class, new Intent().putExtra("path", "").putExtra("isFinish", "1"));
        assertEquals(" variable to your media file URL/path", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageShowsFileAndNothingForMissing() throws Exception {
        File png = new File(Environment.getExternalStorageDirectory(), "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageViewActivity a = open(ImageViewActivity.class, new Intent().putExtra("path", png.getPath()));
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
        ImageViewActivity b = open(ImageViewActivity.class, new Intent().putExtra("path", png.getPath() + "x"));
        assertNull(((ImageView) b.findViewById(R.id.image)).getDrawable());
    }

    private static void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void demoNativeCalls() throws Exception {
        DemoActivity a = Robolectric.setupActivity(DemoActivity.class);
        WebView w = a.findViewById(R.id.webview);
        assertEquals("file:///android_asset/demo.html", url(w));
        Object jsNative = shadowOf(w).getJavascriptInterface("Native");
        String[][] nets = {{"WIFI", "1"}, {"WWAN", "0"}, {"NULL", null}};
        for (String[] n : nets) {
            network(n[1] == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    Integer.parseInt(n[1]), 0, true, NetworkInfo.State.CONNECTED));
            js(jsNative, "getES");
            assertEquals("javascript:ESFinish('" + n[0] + "')", url(w));
        }

        File dir = new File(StorageUtils.getDownloadDir() + "u1");
        dir.mkdirs();
        new File(dir, "f.mp4").createNewFile();
        File outside = new File(Environment.getExternalStorageDirectory(), "keep");
        outside.mkdirs();
        String[][] clears = {{"u1", "1"}, {"u1", "0"}, {"../../keep", "0"}};
        for (String[] c : clears) {
            js(jsNative, "clearCache", c[0]);
            assertEquals("javascript:clearCacheFinish('" + c[1] + "')", url(w));
        }
        assertFalse(dir.exists());
        assertTrue(outside.exists());

        js(jsNative, "QRCode", "");
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a'b 中"));
        assertEquals("javascript:QRFinish('a\\u0027b\\u0020\\u4e2d')", url(w));

        String path = "http://127.0.0.1/d.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(9000, 0));
        js(jsNative, "OpenPlayerAndTime", path, "1234");
        Intent play = shadowOf(a).getNextStartedActivityForResult().intent;
        VideoViewActivity v = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        idle();
        v.finish();
        String pos = shadowOf(v).getResultIntent().getStringExtra("position");
        assertTrue(Long.parseLong(pos) >= 1234);
        shadowOf(a).receiveResult(play, Activity.RESULT_OK, shadowOf(v).getResultIntent());
        assertEquals("javascript:OpenPlayerFinish('" + pos + "')", url(w));

        js(jsNative, "OpenTEXT", "http://127.0.0.1/a.doc");
        assertEquals("哟，赶紧下载安装wps office吧", ShadowToast.getTextOfLatestToast());
        ComponentName wps = new ComponentName("cn.wps.moffice_eng", "cn.wps.Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(wps);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(wps, main);
        js(jsNative, "OpenTEXT", "http://127.0.0.1/a.doc");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("cn.wps.moffice_eng", opened.getComponent().getPackageName());
        assertEquals("http://127.0.0.1/a.doc", opened.getDataString());
    }

    @Test
    public void testPageBridgeBothWays() throws Exception {
        TestActivity a = Robolectric.setupActivity(TestActivity.class);
        BridgeWebView w = a.findViewById(R.id.webView);
        assertEquals("js 回调 android", PageBridge.call(w, "submitFromWeb", "data from web"));
        assertEquals("js 回调 android", PageBridge.call(w, "QRCode", ""));
        a.findViewById(R.id.button).performClick();
        String msg = url(w);
        JSONObject m = new JSONObject(msg.substring(msg.indexOf('(') + 1, msg.length() - 1));
        assertEquals("functionInJs", m.getString("handlerName"));
        ((BridgeWebView.AndroidBridge) shadowOf(w).getJavascriptInterface("AndroidBridge")).response(m.getString("callbackId"), "hi");
        idle();
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("reponse data from js hi")));
    }
}
