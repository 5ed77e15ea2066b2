/*
 * Tests MainActivity's page-bridge jobs and WebView hooks: QR scanning, the video player, cache
 * clearing and sizing, opening documents, the file chooser, JS alerts, APK downloads and the back
 * key. Each test starts a fresh activity and calls a job through PageBridge. It then takes the
 * Intent that was started and feeds a result back with receiveResult, so it can read the answer
 * the page gets. Files handed to other apps are expected as FileProvider URIs under the PROVIDER
 * prefix.
 */
package com.neusoft.learning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * The content URI prefix the app's FileProvider gives to files under SZRQ on external storage.
     */
    private static final String PROVIDER = "content://com.neusoft.learning.fileprovider/external/SZRQ/";
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = activity.findViewById(R.id.webview);
        // Drops the intents started during setup, so next() sees only those the test triggers.
        shadowOf(activity).clearNextStartedActivities();
        // FileProvider keeps its first root statically; each test has its own external storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Returns null when no activity has been started since the last call.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void result(Intent request, int code, Intent data) {
        shadowOf(activity).receiveResult(request, code, data);
        // Idling runs anything onActivityResult posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(String path, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        // Writes a zero-filled file of the given size, creating its parent folders first.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void qrCodeScansWithScanActivity() throws Exception {
        // send returns an id for the call, and answer reads that call's reply later.
        String id = PageBridge.send(web, "QRCode", "");
        Intent scan = next();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        result(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "code-1"));
        assertEquals("code-1", PageBridge.answer(web, id));
        id = PageBridge.send(web, "QRCode", "");
        result(next(), Activity.RESULT_CANCELED, null);
        // A cancelled scan leaves the call unanswered.
        assertNull(PageBridge.answer(web, id));

        // Builds the scanner from the same intent to check the status text it shows.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        assertEquals(scanner.getString(R.string.zxing_msg_status),
                scanner.getBarcodeView().getStatusView().getText().toString());
    }

    @Test
    public void openPlayerAnswersPositionAndDuration() throws Exception {
        String path = "file:///sdcard/v.mp4";
        // Registers a 60000 ms duration for this source, so the shadow media player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        String id = PageBridge.send(web, "OpenPlayer", "{\"url\":\"" + path + "\",\"time\":\"5000\",\"isFinish\":\"1\"}");
        Intent play = next();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        // The "time" string "5000" is passed on as a long position extra.
        assertEquals(5000L, play.getLongExtra("position", 0));
        assertEquals(path, play.getStringExtra("path"));
        assertEquals("1", play.getStringExtra("isFinish"));
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        player.finish();
        // Feeds back the result the player set itself when it finished.
        result(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        String answer = PageBridge.answer(web, id);
        // The position comes back as 5000 to 5099 because the player ran briefly after seeking,
        // and the total is 60000.
        assertTrue(answer, answer.matches("\\{\"time\":\"50\\d\\d\",\"totalTime\":\"60000\"}"));

        id = PageBridge.send(web, "OpenPlayer", "{\"url\":\"" + path + "\"}");
        // This result, built by hand with string extras, leaves the call unanswered.
        result(next(), Activity.RESULT_OK, new Intent().putExtra("position", "0").putExtra("duration", "60000"));
        assertNull(PageBridge.answer(web, id));
        // Input that is not JSON is answered with "-1".
        assertEquals("-1", PageBridge.call(web, "OpenPlayer", "not json"));
    }

    @Test
    public void clearCacheDeletesUserFolder() throws Exception {
        File f = file("SZRQ/download/u1/a/b.txt", 10);
        // Deleting answers "1"; the repeat answers "-1" because the folder is already gone.
        assertEquals("1", PageBridge.call(web, "clearCache", "{\"userID\":\"u1\"}"));
        // The whole u1 folder is removed, not only the folder holding the file.
        assertFalse(f.getParentFile().getParentFile().exists());
        assertEquals("-1", PageBridge.call(web, "clearCache", "{\"userID\":\"u1\"}"));
    }

    @Test
    public void getMemoryAnswersFolderSizeInMb() throws Exception {
        file("SZRQ/download/u1/a.bin", 4096);
        file("SZRQ/download/u1/sub/b.bin", 6144);
        // The size is summed over subfolders: 4096 + 6144 = 10240 bytes, which is 0.009765625 MB
        // and prints as "0.010".
        assertEquals("0.010", PageBridge.call(web, "getMemory", "{\"userID\":\"u1\"}"));
        // An empty userID and a user with no folder both answer "0".
        assertEquals("0", PageBridge.call(web, "getMemory", "{\"userID\":\"\"}"));
        assertEquals("0", PageBridge.call(web, "getMemory", "{\"userID\":\"u2\"}"));
    }

    @Test
    public void openTextOpensPageImageOrWps() throws Exception {
        // Type "ZO" opens the page in the app's own web view activity.
        String id = PageBridge.send(web, "OpenTEXT", "{\"url\":\"file:///a/k.html\",\"type\":\"ZO\"}");
        Intent page = next();
        assertEquals(MyWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///a/k.html", page.getStringExtra("path"));
        result(page, Activity.RESULT_OK, new Intent());
        // The finish flag is answered once that activity returns.
        assertEquals("{\"finish\":\"1\"}", PageBridge.answer(web, id));

        File jpg = file("SZRQ/p.jpg", 100);
        // A jpg opens the image viewer, which loads the file into its ImageView.
        PageBridge.send(web, "OpenTEXT", "{\"url\":\"" + jpg + "\",\"type\":\"jpg\"}");
        Intent image = next();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, image).setup().get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.image)).getDrawable());

        String doc = "{\"url\":\"" + file("SZRQ/d.doc", 10) + "\",\"type\":\"doc\"}";
        // A document that does not exist starts nothing and shows no toast.
        PageBridge.send(web, "OpenTEXT", doc.replace("d.doc", "none.doc"));
        assertNull(next());
        assertNull(ShadowToast.getLatestToast());
        PageBridge.send(web, "OpenTEXT", doc);
        assertNull(next());
        // An existing document with no app to open it shows the install toast instead.
        assertEquals("哟，赶紧下载安装wps office吧", ShadowToast.getTextOfLatestToast());

        // Registering a launcher activity for this package makes the office app count as
        // installed.
        ComponentName wps = new ComponentName("cn.wps.moffice_eng", "cn.wps.moffice.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(wps, launcher);
        PageBridge.send(web, "OpenTEXT", doc);
        Intent open = next();
        assertEquals("cn.wps.moffice_eng", open.getComponent().getPackageName());
        // The document is shared through a FileProvider URI with a read grant.
        assertEquals(PROVIDER + "d.doc", open.getDataString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fileInputTakesPhotoOrPicksImage() throws Exception {
        // Storage is mounted, so the chooser offers the camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri> got = new ArrayList<>();
        ValueCallback<Uri[]> callback = uris -> got.add(uris[0]);
        chrome.onShowFileChooser(web, callback, null);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The chooser items come in this order: camera, then photo.
        assertArrayEquals(new CharSequence[] {"camera", "photo"}, chooser.getItems());
        chooser.clickOnItem(0);
        Intent camera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target is a FileProvider URI under download/photo.
        assertTrue(out.toString(), out.toString().startsWith(PROVIDER + "download/photo/"));
        // Stripping "/external/" gives the path below the storage root. The file is not created
        // before the camera runs.
        String photo = out.getPath().substring("/external/".length());
        assertFalse(new File(Environment.getExternalStorageDirectory(), photo).exists());
        // Stands in for the camera writing the photo.
        File taken = file(photo, 10);
        result(camera, Activity.RESULT_OK, null);
        assertEquals(out, got.get(0));
        // The taken photo is added to the MediaStore images table with its file path as DATA.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(taken.getPath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));

        chrome.onShowFileChooser(web, callback, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = next();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Intent content = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        result(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers with an empty Uri rather than leaving the callback pending.
        assertEquals(Uri.parse(""), got.get(1));

        chrome.onShowFileChooser(web, callback, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling the dialog also delivers an empty Uri once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(""), got.get(2));

        // With storage removed, the callback is answered with an empty Uri at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chrome.onShowFileChooser(web, callback, null);
        assertEquals(Uri.parse(""), got.get(3));
    }

    @Test
    public void alertShowsMessageAndConfirms() {
        boolean[] confirmed = {false};
        // The JsResult receiver marks confirmed when the page's alert is accepted.
        JsResult js = new JsResult(r -> confirmed[0] = true);
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "file:///android_asset/index.html", "hi", js));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hi", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void downloadLinkSavesApkAndStartsInstaller() throws Exception {
        try (LocalServer server = new LocalServer()) {
            byte[] apk = new byte[5000];
            apk[4999] = 7;
            server.files.put("/a.apk", apk);
            // Simulates the WebView starting an APK download. The last byte is 7 so the content
            // check is not of an all-zero file.
            shadowOf(web).getDownloadListener().onDownloadStart(server.url("/a.apk"), "", "", "", apk.length);
            Intent[] started = new Intent[1];
            // Polls until the installer intent has been started.
            LocalServer.await(() -> (started[0] = next()) != null);
            File saved = new File(Environment.getExternalStorageDirectory(), "SZRQ/download/app/a.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());
            assertEquals("application/vnd.android.package-archive", started[0].getType());
            // The installer gets the saved APK as a FileProvider URI under download/app.
            assertEquals(PROVIDER + "download/app/a.apk", started[0].getDataString());
        }
    }

    @Test
    public void backKeyGoesBackOrToastsAtFirstPage() {
        // On examDetailPage.html, back is consumed without calling goBack. On detail.html it calls
        // goBack once.
        shadowOf(web).pushEntryToHistory("file:///android_asset/list.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/examDetailPage.html");
        assertTrue(back());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).pushEntryToHistory("file:///android_asset/detail.html");
        assertTrue(back());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // With no history, the first back press shows the exit toast and the activity does not
        // finish.
        shadowOf(web).setCanGoBack(false);
        assertTrue(back());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private boolean back() {
        // Reads the WebView's key listener through View's private mListenerInfo, because View has
        // no public getter for it.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        return keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
