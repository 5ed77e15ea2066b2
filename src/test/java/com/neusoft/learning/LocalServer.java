/*
 * Serves in-memory byte arrays by path from an ephemeral port and logs every request with its
 * Range header. /mobile/router always answers with routerAnswer and captures the query string. A
 * range is honoured only when If-Range is absent or equals LAST_MODIFIED; otherwise the full body
 * comes back with 200. Bodies are written in 1024-byte chunks with an optional delay, so tests can
 * catch a download mid-flight. await pumps the Robolectric main looper while it polls a condition.
 */
package com.neusoft.learning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Test helper: an HTTP server on 127.0.0.1 that serves files with Range and If-Range, and the update router. */
public class LocalServer implements AutoCloseable {
    /**
     * Sent as Last-Modified on every response, and the only If-Range value that keeps a range
     * request partial.
     */
    static final String LAST_MODIFIED = "Sat, 12 Dec 2026 00:00:00 GMT";
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request as "path range-header". */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The router and delay fields are volatile because the test thread sets them while server
     * threads read them.
     */
    volatile String routerAnswer = "{}";
    volatile String routerQuery;
    volatile int chunkDelayMs;
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool serves concurrent range requests and delayed chunks in parallel instead of
        // one exchange at a time.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Logged before the lookup, so 404s and router calls also appear. A missing header is
        // logged as "null".
        requests.add(path + " " + range);
        byte[] body = files.get(path);
        // The router path answers even when no file is registered under it.
        if (path.equals("/mobile/router")) {
            routerQuery = ex.getRequestURI().getRawQuery();
            body = routerAnswer.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
        } else if (body == null) {
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int start = 0, end = body.length - 1, status = 200;
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        if (range != null && (ifRange == null || ifRange.equals(LAST_MODIFIED))) {
            // "bytes=100000-199999" gives start 100000 and end 199999. For "bytes=0-", the -1
            // limit keeps the empty second part, so end stays at the last byte.
            String[] se = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(se[0]);
            // The end is clamped to the last byte of the body.
            if (!se[1].isEmpty()) end = Math.min(end, Integer.parseInt(se[1]));
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        ex.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
        // The content length is the inclusive range size; 100000-199999 gives 100000.
        ex.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            // A 5000-byte body goes out as four 1024-byte chunks and a final chunk of 904 bytes.
            for (int i = start; i <= end; i += 1024) {
                out.write(body, i, Math.min(1024, end - i + 1));
                out.flush();
                if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
            }
        } catch (InterruptedException | IOException ignored) {
        }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main looper, so main-thread callbacks fire under
            // Robolectric's paused looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a success found at the last poll
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
