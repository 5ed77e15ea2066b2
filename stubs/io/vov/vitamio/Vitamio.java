// A small working stand-in for Vitamio (io.vov.vitamio), which no registry serves; written from this
// app's callers. Playback hands on to android.media.MediaPlayer, so there is nothing to initialize.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    public static boolean isInitialized(Context context) {
        return true;
    }
}
