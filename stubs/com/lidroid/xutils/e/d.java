// A small working stand-in for xUtils 2's stack helper (com.lidroid.xutils), which no registry serves;
// written from its caller com.lidroid.xutils.e.c, which builds its log tag from the frame this returns.
package com.lidroid.xutils.e;

public class d {

    /** The frame of whoever called the method that calls this one ([0] is here, [1] that method). */
    public static StackTraceElement a() {
        return new Throwable().getStackTrace()[2];
    }
}
