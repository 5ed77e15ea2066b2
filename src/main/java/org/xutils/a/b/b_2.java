/*
 * Debug-only logging wrappers, each of which logs only when org.xutils.x.isDebug() is true. The
 * tag names the caller's simple class name, its method and its line, with the static prefix a in
 * front when that prefix is non-empty. The one-argument a logs at debug level, b at error, c at
 * info and d at warn, while the two-argument a logs an error with a throwable.
 */
package org.xutils.a.b;

import android.text.TextUtils;
import android.util.Log;

public class b_2 {
    /**
     * Public and mutable; setting it to null or empty drops the prefix.
     */
    public static String a = "x_log";

    private static String a() {
        // Frame 0 is this method and frame 1 the public wrapper, so frame 2 is its caller, for
        // example "x_log:MainActivity.onCreate(L:42)".
        StackTraceElement stack = new Throwable().getStackTrace()[2];
        String className = stack.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String tag = String.format("%s.%s(L:%d)", className, stack.getMethodName(), stack.getLineNumber());
        if (!TextUtils.isEmpty(a)) {
            tag = a + ":" + tag;
        }
        return tag;
    }

    public static void a(String content) {
        if (org.xutils.x.isDebug()) {
            Log.d(a(), content);
        }
    }

    public static void a(String content, Throwable tr) {
        if (org.xutils.x.isDebug()) {
            Log.e(a(), content, tr);
        }
    }

    public static void b(String content) {
        if (org.xutils.x.isDebug()) {
            Log.e(a(), content);
        }
    }

    public static void c(String content) {
        if (org.xutils.x.isDebug()) {
            Log.i(a(), content);
        }
    }

    public static void d(String content) {
        if (org.xutils.x.isDebug()) {
            Log.w(a(), content);
        }
    }
}
