/*
 * Checks through ContextCompat whether runtime permissions are granted to the app.
 */
package com.neusoft.learning.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * permission
 *
 */

public class PermissionUtils {
    private static boolean hasPermission(String p, Context c) {
        return ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllPermissions(String[] ps, Context c) {
        // Stops at the first permission not granted; an empty array returns true.
        for (String p : ps) {
            if (!hasPermission(p, c))
                return false;
        }

        return true;
    }
}
