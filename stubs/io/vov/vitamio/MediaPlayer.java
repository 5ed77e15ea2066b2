// A small working stand-in for Vitamio (io.vov.vitamio), which no registry serves; written from this
// app's callers. The player object widget.VideoView hands to the listeners; the playing itself is
// done by android.media.MediaPlayer inside VideoView.
package io.vov.vitamio;

public class MediaPlayer {

    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

    private float playbackSpeed = 1.0f;

    /** Kept only: this stand-in plays at normal speed (the app asks for 1.0). */
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }
}
