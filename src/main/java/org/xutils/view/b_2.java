/*
 * Finds views by id. It searches the held view when one is set and otherwise the activity. A
 * positive parent id first locates the parent and searches inside it.
 */
package org.xutils.view;

import android.app.Activity;
import android.view.View;

/**
 * 获取view的辅助类
 */
final class b_2 {
    private Activity b;
    private View a;

    public b_2(Activity activity) {
        this.b = activity;
    }

    public View a(int id) {
        return (a != null ? a.findViewById(id) : (b != null ? b.findViewById(id) : null));
    }

    public View a(int id, int pid) {
        View pView = null;
        // A pid of zero or less means no parent, and a parent that isn't found falls back to a
        // plain id lookup.
        if (pid > 0) {
            pView = a(pid);
        }
        return (pView != null ? pView.findViewById(id) : a(id));
    }

    public View a(ViewInfo info) {
        return a(info.value, info.parentId);
    }
}
