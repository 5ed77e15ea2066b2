/*
 * Runs MainActivity under Robolectric against a LocalServer and shadowed system services, and
 * checks the update flow and the device facts the page can ask for. The update test sends the
 * app's HTTP to the local server and answers the update query with JSON. It then follows the
 * dialog through download, the install intent, cancel and the two no-update cases.
 * startWithUpdateAnswer is the shared step: it clears the recorded query, starts an activity and
 * waits until a new query arrives. The other two tests fake the Android ID, Wi-Fi, connectivity
 * and network state, and read each bridge answer with PageBridge.call.
 */
package com.neusoft.learning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.TextView;

import com.download.util.DownloadUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resetting routerQuery to null first is what lets the await below tell this activity's query
     * from one recorded by an earlier start.
     */
    private MainActivity startWithUpdateAnswer(LocalServer server, String answer) throws Exception {
        server.routerQuery = null;
        server.routerAnswer = answer;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LocalServer.await(() -> server.routerQuery != null);
        // The pause gives the app time to handle the reply after its query reached the server,
        // before the caller looks at the latest dialog.
        Thread.sleep(300);
        LocalServer.await(() -> true);
        return activity;
    }

    @Test
    public void updateCheckSendsTheSignedQueryAndInstallsTheNewVersion() throws Exception {
        // The earlier value is kept so that the finally block can restore it for other tests in
        // the same JVM.
        String proxyPort = System.getProperty("http.proxyPort");
        try (LocalServer server = new LocalServer()) {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            // WRITE_EXTERNAL_STORAGE is needed because the downloaded apk is written under
            // external storage, as checked below.
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Seed 1 makes the 50000 bytes the same on each run; the saved file is later compared
            // to them byte for byte.
            byte[] apk = new byte[50000];
            new java.util.Random(1).nextBytes(apk);
            server.files.put("/app.apk", apk);

            MainActivity activity = startWithUpdateAnswer(server, "{\"isUpdate\": \"1\", \"url\": \"" + server.url("/app.apk") + "\"}");
            // The keys are in alphabetical order, and the query must match exactly, so reordering
            // them fails the test.
            String params = "appKey=YOUR_APP_KEY&messageFormat=json&method=base.onlineupdate&type=0&v=1.0&version=1";
            // The sign strips every '=' and '&', so "appKey=YOUR_APP_KEY&messageFormat=json…"
            // becomes "appKeyYOUR_APP_KEYmessageFormatjson…". It then wraps that string in the
            // secret on both sides and applies MD5 twice.
            String sign = DownloadUtils.md5(DownloadUtils.md5("YOUR_SECRET_KEY" + params.replaceAll("[=&]", "") + "YOUR_SECRET_KEY"));
            assertEquals("sign=" + sign + "&" + params, server.routerQuery);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.update), ((TextView) dialog.findViewById(R.id.info)).getText().toString());

            // FileProvider keeps the storage root of an earlier test; each test has its own external storage
            ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
            // Pressing OK starts the download on another thread, so the test polls until the app
            // has started an activity, which is the installer.
            dialog.findViewById(R.id.text_ok).performClick();
            LocalServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // A content scheme shows that the apk is handed over through FileProvider rather than
            // as a file path.
            assertEquals("content", install.getData().getScheme());
            File saved = new File(Environment.getExternalStorageDirectory(), "SZRQ/download/app/app.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            assertEquals(app.getString(R.string.update1), ((TextView) dialog.findViewById(R.id.info)).getText().toString());
            // After the download the progress text shows the full size, formatted by DownloadUtils
            // from 50000 bytes.
            assertEquals(DownloadUtils.formatSize(apk.length), ((TextView) dialog.findViewById(R.id.progress)).getText().toString());

            // A fresh activity gets the same update answer; pressing cancel on its dialog must
            // finish it.
            activity = startWithUpdateAnswer(server, "{\"isUpdate\": \"1\", \"url\": \"" + server.url("/app.apk") + "\"}");
            ShadowDialog.getLatestDialog().findViewById(R.id.text_cancle).performClick();
            assertTrue(activity.isFinishing());

            // The latest dialog is remembered before two more starts. An isUpdate of "0" and an
            // empty url must each open no dialog, so the latest dialog stays the same object.
            Dialog shown = ShadowDialog.getLatestDialog();
            startWithUpdateAnswer(server, "{\"isUpdate\": \"0\", \"url\": \"" + server.url("/app.apk") + "\"}");
            startWithUpdateAnswer(server, "{\"isUpdate\": \"1\", \"url\": \"\"}");
            assertTrue(shown == ShadowDialog.getLatestDialog());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void deviceAndAppInfoReachThePage() throws Exception {
        // Mobile is set to null and Wi-Fi to connected, so the IP the page gets has to come from
        // the Wi-Fi connection info set just below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = Shadow.newInstanceOf(WifiInfo.class);
        ((ShadowWifiInfo) Shadow.extract(wifiInfo)).setInetAddress(java.net.InetAddress.getByName("192.168.1.7"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        WebView webView = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.webview);
        assertEquals("a1b2c3", PageBridge.call(webView, "getPhoneID", ""));
        assertEquals("1", PageBridge.call(webView, "getVersion", ""));
        assertEquals(String.valueOf(app.getResources().getConfiguration().fontScale), PageBridge.call(webView, "getFontSize", ""));
        // getIP answers with a JSON object; besides the faked address it carries a fixed "Version"
        // of "2.0".
        JSONObject ip = new JSONObject(PageBridge.call(webView, "getIP", ""));
        assertEquals("192.168.1.7", ip.getString("IP"));
        assertEquals("2.0", ip.getString("Version"));
    }

    @Test
    public void networkStateHostAndPingReachThePage() throws Exception {
        WebView webView = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.webview);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        String[][] cases = {{"WIFI", "WIFI已连接"}, {"WWAN", "正在使用流量"}, {"NULL", "无网络"}};
        // The type list runs parallel to the cases; -1 stands for no active network, which is set
        // as null.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        for (int i = 0; i < cases.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(types[i] < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    types[i], 0, true, NetworkInfo.State.CONNECTED));
            // Each connectivity broadcast must raise a toast naming the new state, and getES must
            // then report WIFI, WWAN or NULL.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            LocalServer.await(() -> true);
            assertEquals(cases[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(cases[i][0], PageBridge.call(webView, "getES", ""));
        }

        assertEquals("127.0.0.1", PageBridge.call(webView, "getHost", "{\"host\": \"localhost\"}"));
        assertEquals("error", PageBridge.call(webView, "getHost", "{\"host\": \"\"}"));
        assertEquals("true", PageBridge.call(webView, "getPING", "{\"ip\": \"127.0.0.1\"}"));
        // The .invalid top-level name is reserved and never resolves, so the ping is expected to
        // fail.
        assertEquals("false", PageBridge.call(webView, "getPING", "{\"ip\": \"no-such-host.invalid\"}"));
    }
}
