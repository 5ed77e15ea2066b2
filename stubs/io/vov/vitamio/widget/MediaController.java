// A small working stand-in for Vitamio's MediaController (io.vov.vitamio.widget), which no registry serves;
// written from this app's callers. A plain controller added to the given container: a seek bar over the
// VideoView it controls and a full-screen toggle.
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class MediaController extends FrameLayout {

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    public interface OnFullListener {
        void onFull(boolean full);
    }

    private static final int SEEK_MAX = 1000;

    VideoView videoView;
    private final SeekBar seekBar;
    private final Button fullButton;
    private boolean full;
    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;
    private OnFullListener onFullListener;

    // Moves the seek bar with the playback while the controller is shown.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long duration = videoView == null ? -1 : videoView.getDuration();
            if (duration > 0 && !seekBar.isPressed()) {
                seekBar.setProgress((int) (SEEK_MAX * videoView.getCurrentPosition() / duration));
            }
            if (getVisibility() == VISIBLE) {
                postDelayed(this, 1000);
            }
        }
    };

    /** flag is not used by this stand-in. */
    public MediaController(Context context, boolean flag, View container) {
        super(context);
        // Only a seek bar and a full-screen button are built; Vitamio's controller also has a
        // play/pause button and time labels.
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0x99000000);

        seekBar = new SeekBar(context);
        seekBar.setMax(SEEK_MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                long duration = videoView == null ? -1 : videoView.getDuration();
                if (duration > 0) {
                    videoView.seekTo(duration * bar.getProgress() / SEEK_MAX);
                }
            }
        });
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        fullButton = new Button(context);
        fullButton.setText("全屏");
        fullButton.setTextColor(Color.WHITE);
        fullButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                full = !full;
                fullButton.setText(full ? "退出全屏" : "全屏");
                if (onFullListener != null) {
                    onFullListener.onFull(full);
                }
            }
        });
        bar.addView(fullButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        ((ViewGroup) container).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        post(progressUpdater);
    }

    public void setSeekBarEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    /**
     * The controller stays shown until hide is called or the video is touched again, unlike
     * Vitamio's controller, which hides itself after a timeout.
     */
    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(progressUpdater);
        post(progressUpdater);
        if (onShownListener != null) {
            onShownListener.onShown();
        }
    }

    public void hide() {
        setVisibility(GONE);
        if (onHiddenListener != null) {
            onHiddenListener.onHidden();
        }
    }

    public void setOnShownListener(OnShownListener listener) {
        onShownListener = listener;
    }

    public void setOnHiddenListener(OnHiddenListener listener) {
        onHiddenListener = listener;
    }

    public void setOnFullListener(OnFullListener listener) {
        onFullListener = listener;
    }
}
