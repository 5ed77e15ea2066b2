/*
 * Static logging helper. Each public method checks its own on/off flag, builds a tag from the
 * stack frame that d.a() returns, and sends the message to the a_2 sink in h, or to
 * android.util.Log at the matching level when h is null.
 */
package com.lidroid.xutils.e;

import android.text.TextUtils;
import android.util.Log;

/**
 * Log工具类.
 * 
 * 类似android中直接调用android.util.Log方法只能在DDMS中查看。<br>
 * 此类根据需要自行添加log日志保存入sdCard或其它,无需输入标签.<br>
 * 当调试完成时也方便关闭所有log输出
 * 
 */
public class c {
	
	// 标签前缀
	public static String a = "";
	// debug开关
	public static boolean b = true;
	// error开关
	public static boolean c = true;
	public static boolean d_3 = true;
	public static boolean e = true;
	// warn开关
	public static boolean f = true;
	public static boolean g = true;
	
	// 自定义输出，为null时使用android.util.Log
	public static a_2 h = null;

	private static String a(StackTraceElement caller) {
		String tag;
		String callerClazzName = caller.getClassName();
		callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
		tag = String.format("%s.%s(L:%d)", callerClazzName, caller.getMethodName(), Integer.valueOf(caller.getLineNumber()));
		if (!TextUtils.isEmpty(a)) {
			tag = new StringBuilder(String.valueOf(a)).append(":").append(tag).toString();
		}
		return tag;
	}

	/**
	 * Log.e
	 */
	public static void b(final String text) {
		if (c) {
			String tag = a(d.a());
			if (h != null) {
				h.b(tag, text);
			} else {
				Log.e(tag, text);
			}
		}
	}

	/**
	 * Log.e 加入Throwable
	 */
	public static void a(final String text, Throwable tr) {
		if (c) {
			String tag = a(d.a());
			if (h != null) {
				h.a(tag, text, tr);
			} else {
				Log.e(tag, text, tr);
			}
		}
	}

	/**
	 * Log.d
	 */
	public static void a(final String text) {
		if (b) {
			String tag = a(d.a());
			if (h != null) {
				h.a(tag, text);
			} else {
				Log.d(tag, text);
			}
		}
	}

	/**
	 * Log.w 加入Throwable
	 */
	public static void a(final Throwable tr) {
		// Unlike the other three methods, this one is gated by f and logs at warn level rather
		// than error or debug.
		if (f) {
			String tag = a(d.a());
			if (h != null) {
				h.a(tag, tr);
			} else {
				Log.w(tag, tr);
			}
		}
	}

	/**
	 * Replacement output. Each of its four methods receives calls from one of the four public
	 * logging methods, with the tag already built.
	 */
	public static interface a_2 {

		void b(String tag, String text);

		void a(String tag, String text, Throwable tr);

		void a(String tag, Throwable tr);

		void a(String tag, String text);
	}
}
