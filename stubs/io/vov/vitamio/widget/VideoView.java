// A small working stand-in for Vitamio's VideoView (io.vov.vitamio.widget), which no registry serves;
// written from this app's callers. Plays with android.media.MediaPlayer on this surface and forwards its
// events to the Vitamio listeners; a touch shows or hides the MediaController.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

public class VideoView extends SurfaceView {

    private static final String TAG = "VideoView";

    private final MediaPlayer vitamioPlayer = new MediaPlayer();
    private android.media.MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private String path;
    private boolean prepared;
    private boolean startWhenPrepared;
    private long seekWhenPrepared;
    private MediaController mediaController;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;

    public VideoView(Context context) {
        super(context);
        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
    }

    public void setVideoPath(String path) {
        stopPlayback();
        this.path = path;
        player = new android.media.MediaPlayer();
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                prepared = true;
                if (seekWhenPrepared != 0) {
                    player.seekTo((int) seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(vitamioPlayer);
                }
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    player.start();
                }
            }
        });
        player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(vitamioPlayer, percent);
                }
            }
        });
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                // Android's info codes are passed on unchanged: 701 and 702 match Vitamio's
                // buffering codes, but Android never reports a download rate, and its 901 means an
                // unsupported subtitle, not a download-rate change.
                return onInfoListener != null && onInfoListener.onInfo(vitamioPlayer, what, extra);
            }
        });
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(vitamioPlayer);
                }
            }
        });
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + path, e);
        }
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
        controller.videoView = this;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /** Starts now if prepared, else once prepared; after stopPlayback it opens the same path again. */
    public void start() {
        if (player == null && path != null) {
            setVideoPath(path);
        }
        if (prepared) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /** Seeks now if prepared, else once prepared. */
    public void seekTo(long msec) {
        if (prepared) {
            player.seekTo((int) msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** The duration in ms, or -1 when not prepared. */
    public long getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Video width / height, or 1 while the size is unknown. */
    public float getVideoAspectRatio() {
        if (!prepared || player.getVideoWidth() == 0 || player.getVideoHeight() == 0) {
            return 1f;
        }
        return (float) player.getVideoWidth() / player.getVideoHeight();
    }

    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        startWhenPrepared = false;
        seekWhenPrepared = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch-down toggles the controller even before the video is prepared and consumes
        // the event, unlike Vitamio, which toggles only while a video is in a playable state.
        if (mediaController != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mediaController.getVisibility() == VISIBLE) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
