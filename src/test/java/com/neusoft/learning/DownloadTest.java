/*
 * Tests the download stack against a fresh LocalServer for each test, which serves seeded random
 * bodies. Downloads are driven three ways: through MainActivity's page bridge, through
 * DemoActivity's Native JavaScript interface, and through the DownloadFactory builder directly.
 * The tests check the saved bytes and which Range requests reached the server. They also check
 * that the .temp file and the database row are gone after success, and the resume points recorded
 * after a cancel. Bridge downloads land under SZRQ/download/<userId>/ on the emulated external
 * storage.
 */
package com.neusoft.learning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.download.core.DownloadFactory;
import com.download.db.DownloadDatabase;
import com.download.listener.DownloadListener;
import com.download.model.DownloadInfo;
import com.download.task.DownloadExecutor;
import com.download.task.DownloadManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private LocalServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Bridge downloads are saved in a per-user folder below this root.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "SZRQ/download");

    @Before
    public void start() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.close();
    }

    private byte[] serve(String path, int size) {
        byte[] body = new byte[size];
        // Seeding Random with the size makes the body deterministic, and bodies of different sizes
        // differ.
        new Random(size).nextBytes(body);
        // Registering a path again replaces its earlier body.
        server.files.put(path, body);
        return body;
    }

    private static String json(String url, String userId) throws Exception {
        return new JSONObject().put("url", url).put("userID", userId).toString();
    }

    /**
     * Counts logged requests for this path whose Range header starts with "bytes". Requests
     * without the header are logged as "path null" and are not counted.
     */
    private long ranged(String path) {
        return server.requests.stream().filter(r -> r.startsWith(path + " bytes")).count();
    }

    @Test
    public void mainActivityDownloadsThroughTheBridge() throws Exception {
        WebView web = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.webview);
        byte[] body = serve("/name.bin", 100_000);
        String url = server.url("/name.bin");
        File out = new File(dir, "u1/name.bin");
        // The bridge answers with the saved file's path.
        assertEquals(out.getPath(), PageBridge.call(web, "download", json(url, "u1")));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        // Exactly three requests for this 100000-byte file carried a Range header.
        assertEquals(3, ranged("/name.bin"));
        assertFalse(new File(out.getPath() + ".temp").exists());
        // Once the download completes, its database row no longer exists.
        assertNull(DownloadDatabase.getInstance(ctx).query(url));
        // A path the server does not know gets a 404, and the bridge answers "-1".
        assertEquals("-1", PageBridge.call(web, "download", json(server.url("/none.bin"), "u1")));
        // An empty URL, an empty userID and the literal "null" userID are each rejected with "-1".
        for (String data : new String[]{json("", "u1"), json(url, ""), json(url, "null")})
            assertEquals("-1", PageBridge.answer(web, PageBridge.send(web, "download", data)));

        // a second download started before the first ends: each answers its own call
        serve("/big.bin", 300_000);
        serve("/f.bin", 1000);
        // Each response now pauses 5 ms per 1024 bytes, so big.bin is still running when f.bin
        // starts.
        server.chunkDelayMs = 5;
        String first = PageBridge.send(web, "download", json(server.url("/big.bin"), "u1"));
        assertEquals(new File(dir, "u1/f.bin").getPath(), PageBridge.call(web, "download", json(server.url("/f.bin"), "u1")));
        String[] answer = new String[1];
        // Polls the first call's answer until it is present.
        LocalServer.await(() -> (answer[0] = PageBridge.answer(web, first)) != null);
        assertEquals(new File(dir, "u1/big.bin").getPath(), answer[0]);
    }

    @Test
    public void demoActivityDownloadsAndWipesTheHeader() throws Exception {
        DemoActivity activity = Robolectric.setupActivity(DemoActivity.class);
        WebView web = activity.findViewById(R.id.webview);
        // The object the activity registered under the JavaScript name "Native".
        DemoActivity.JsBridge page = (DemoActivity.JsBridge) shadowOf(web).getJavascriptInterface("Native");
        serve("/out.bin", 100);
        // A userID that points outside the user folder is rejected before any request. The final
        // assertion checks that /out.bin was never fetched.
        page.downloadAndUserID(server.url("/out.bin"), "../x");
        for (int size : new int[]{50, 5000, 50}) {
            byte[] body = serve("/d" + size + ".bin", size);
            File out = new File(dir, "u2/d" + size + ".bin");
            page.downloadAndUserID(server.url("/d" + size + ".bin"), "u2");
            // Completion is signalled by loading javascript:downLoadFinish with the saved path.
            LocalServer.await(() -> ("javascript:downLoadFinish('" + out + "')").equals(shadowOf(web).getLastLoadedUrl()));
            byte[] got = Files.readAllBytes(out.toPath());
            assertEquals(size, got.length);
            // Each saved byte below index 89 equals the served byte XORed with its index, and
            // later bytes are unchanged. For example, got[3] must equal body[3] ^ 3.
            for (int i = 0; i < size; i++) assertEquals((byte) (body[i] ^ (i < 89 ? i : 0)), got[i]);
        }
        // The progress views show the last download at 100.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertTrue(((TextView) activity.findViewById(R.id.progress)).getText().toString().endsWith("100.0%"));
        page.downloadAndUserID(server.url("/missing.bin"), "u2");
        // A failed download is signalled with '1' in place of a path.
        LocalServer.await(() -> "javascript:downLoadFinish('1')".equals(shadowOf(web).getLastLoadedUrl()));
        // Serving the same URL after a failure lets a retry succeed.
        serve("/missing.bin", 60);
        page.downloadAndUserID(server.url("/missing.bin"), "u2");
        LocalServer.await(() -> ("javascript:downLoadFinish('" + new File(dir, "u2/missing.bin") + "')").equals(shadowOf(web).getLastLoadedUrl()));
        assertFalse(server.requests.toString().contains("/out.bin"));
    }

    /**
     * Reads block i's recorded position as the long at byte 16*i of the .temp file; block 2 is
     * read at offset 32.
     */
    private static long recorded(File temp, int block) {
        try (RandomAccessFile f = new RandomAccessFile(temp, "r")) {
            f.seek(16 * block);
            return f.readLong();
        } catch (Exception e) {
            // A missing or still-short temp file gives -1, so await keeps polling.
            return -1;
        }
    }

    /**
     * A dynamic proxy records every DownloadListener call by method name, so tests can look for
     * onSuccess or onFail without implementing the interface.
     */
    private static DownloadListener listener(List<String> events) {
        return (DownloadListener) Proxy.newProxyInstance(DownloadTest.class.getClassLoader(),
                new Class<?>[]{DownloadListener.class}, (p, m, a) -> {
                    events.add(m.getName());
                    return null;
                });
    }

    @Test
    public void cancelledDownloadResumesFromItsRecordedRanges() throws Exception {
        byte[] body = serve("/r.bin", 300_000);
        String url = server.url("/r.bin");
        // The output sits at the storage root, and its partial data goes to the same path plus
        // ".temp".
        File out = new File(Environment.getExternalStorageDirectory(), "r.bin"), temp = new File(out.getPath() + ".temp");
        List<String> events = new CopyOnWriteArrayList<>();
        DownloadListener listener = listener(events);
        // Both starts are posted to this looper thread, so the download's start-up runs off the
        // main looper.
        HandlerThread thread = new HandlerThread("download");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // With three child tasks, the 300000-byte file splits into blocks of 100000 bytes: block i
        // covers 100000*i to 100000*i+99999.
        Runnable start = () -> DownloadFactory.newBuilder(ctx).setUrl(url).setPath(out.getParent())
                .setName("r.bin").setChildTaskCount(3).build().start(listener);
        server.chunkDelayMs = 5;
        handler.post(start);
        // Waits until every block has advanced past its own start, so all three are partly done
        // before the cancel.
        LocalServer.await(() -> recorded(temp, 0) > 0 && recorded(temp, 1) > 100_000 && recorded(temp, 2) > 200_000);
        DownloadManager.getInstance(ctx).cancel(url);
        // Waits until no executor thread is still running a block.
        LocalServer.await(() -> DownloadExecutor.getInstance().getExecutor().getActiveCount() == 0);
        boolean[] settled = new boolean[1];
        // Once this marker runs, everything posted to the download thread before it has been
        // handled.
        handler.post(() -> settled[0] = true);
        LocalServer.await(() -> settled[0]);
        DownloadInfo row = DownloadDatabase.getInstance(ctx).query(url);
        // Cancel keeps the row, with status 4112.
        assertEquals(4112, row.getStatus());
        long[] starts = {recorded(temp, 0), recorded(temp, 1), recorded(temp, 2)};
        // Done bytes are each recorded position minus its block start. Positions 30000, 130000 and
        // 230000 give 90000.
        assertEquals(starts[0] + starts[1] - 100_000 + starts[2] - 200_000, row.getCurrentLength());
        server.chunkDelayMs = 0;
        // The second start reuses the same builder chain, now without chunk delay.
        handler.post(start);
        LocalServer.await(() -> events.contains("onSuccess"));
        for (int i = 0; i < 3; i++)
            assertTrue(server.requests.contains("/r.bin bytes=" + starts[i] + "-" + (100_000 * i + 99_999)));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        assertFalse(temp.exists());
        assertNull(DownloadDatabase.getInstance(ctx).query(url));
        thread.quit();
    }

    @Test
    public void moreSequentialDownloadsThanThePoolsCoreSizeComplete() throws Exception {
        WebView web = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.webview);
        for (int i = 0; i < 5; i++) {
            // Sizes 20000 to 20004 give each file distinct content.
            byte[] body = serve("/s" + i + ".bin", 20_000 + i);
            File out = new File(dir, "u4/s" + i + ".bin");
            assertEquals(out.getPath(), PageBridge.call(web, "download", json(server.url("/s" + i + ".bin"), "u4")));
            assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void downloadIntoAFileInsteadOfAFolderFailsOnce() throws Exception {
        serve("/b.bin", 5000);
        // A plain file sits where the output folder should be, so the file cannot be created
        // inside it.
        File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
        assertTrue(blocker.createNewFile());
        List<String> events = new CopyOnWriteArrayList<>();
        DownloadFactory.newBuilder(ctx).setUrl(server.url("/b.bin")).setPath(blocker.getPath()).setName("b.bin")
                .setChildTaskCount(3).build().start(listener(events));
        LocalServer.await(() -> events.contains("onFail") && DownloadExecutor.getInstance().getExecutor().getActiveCount() == 0);
        // Idles the main looper once more, so that any second onFail still queued there is
        // counted.
        LocalServer.await(() -> true);
        assertEquals(1, events.stream().filter("onFail"::equals).count());
    }
}
