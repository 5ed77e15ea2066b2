/*
 * Reads the device's ANDROID_ID, the app's own version code and name from PackageManager, and
 * whether external storage is mounted. When the package lookup fails, the version methods fall
 * back to 0 and an empty string.
 */
package com.neusoft.learning.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

/**
 * 设备与应用信息
 */
public class DeviceUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * 外部存储可用时才能保存拍照的图片
     */
    public static boolean canPickImage(Context context) {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only also gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup becomes null, which both version getters turn into their defaults.
            return null;
        }
    }
}
