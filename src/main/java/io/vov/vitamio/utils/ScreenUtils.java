/*
 * Reads the default display's metrics through the window manager. Each call builds a fresh
 * DisplayMetrics, stores it in the static field and returns it, and the height and width helpers
 * each go through that path.
 */
package io.vov.vitamio.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils
{
	/**
	 * Holds only the most recent metrics and is overwritten by every call.
	 */
	private static DisplayMetrics mDm;

	public static DisplayMetrics getDisplayMetrics(Context context)
	{
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mDm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(mDm);
		return mDm;
	}

	public static int getScreenHeight(Context context)
	{
		mDm = getDisplayMetrics(context);
		return mDm.heightPixels;
	}

	public static int getScreenWidth(Context context)
	{
		mDm = getDisplayMetrics(context);
		return mDm.widthPixels;
	}
}
