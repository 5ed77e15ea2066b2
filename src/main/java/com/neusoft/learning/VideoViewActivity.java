/*
 * Plays a video from the "path" extra with Vitamio's VideoView and MediaController, starting at
 * the "position" extra, and on finish returns the playback position, duration and finish flag.
 * onCreate keeps the screen on, injects views, sets up the toolbar, reads extras and then calls
 * startPlayback, which needs context and path already set. Buffering events pause playback and
 * show progress and rate text, then resume and enable the seek bar only when finishFlag is "1".
 * seekPosition is shared by onPrepared, onPause, onRestart and getPlaybackPosition: a nonzero
 * value means a seek still to be applied. Completion sets finishFlag to "1".
 */
package com.neusoft.learning;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.ScreenUtils;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import com.neusoft.learning.manager.FileWiper;

@ContentView(R.layout.activity_video_view)
public class VideoViewActivity extends AppCompatActivity {

    @ViewInject(R.id.surface_view)
    private VideoView videoView;

    @ViewInject(R.id.video_layout)
    private FrameLayout videoLayout;

    @ViewInject(R.id.probar)
    private ProgressBar progressBar;

    @ViewInject(R.id.download_rate)
    private TextView downloadRateText;

    @ViewInject(R.id.load_rate)
    private TextView loadRateText;

    @ViewInject(R.id.section_voideo_chronometer)
    private Chronometer timer;

    /**
     * Video width over height; read at buffering end and again when leaving fullscreen.
     */
    private float aspectRatio;
    /**
     * Set only at the end of a successful startPlayback, so it stays 0 when the path is empty.
     */
    private int screenWidth;

    /**
     * 开始播放的位置
     */
    private long seekPosition = 0;

    /**
     * Video URL or file path; null or empty means nothing is played.
     */
    private String path = "";
    private Context context;
    private Toolbar toolbar;
    private MediaController mediaController;
    /**
     * 完成标志 暂停与完成切换
     */
    private String finishFlag = "0";

    /**
     * 视频全屏横向处理方法
     * @param full 是否全屏
     */
    private void setFullScreen(boolean full) {

        if (full) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            videoLayout.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(videoViewLayoutParams);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            videoLayout.setLayoutParams(layoutParams);
            // Portrait height is screenWidth / aspectRatio, e.g. 1080 / 1.778 gives 607 after the
            // int cast; a ratio of 0 yields Infinity, which casts to Integer.MAX_VALUE.
            aspectRatio = videoView.getVideoAspectRatio();
            RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) (screenWidth / aspectRatio));
            surfaceViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            videoView.setLayoutParams(surfaceViewLayoutParams);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void initToolbar(){

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        TextView toolbarText = (TextView) findViewById(R.id.toolbar_title);
        // 设置ActionBar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //显示返回键
            actionBar.setDisplayHomeAsUpEnabled(true);
            //隐藏原有title
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The back arrow goes through finish so the caller still gets the position and duration
        // result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void readIntentExtras() {
        // A missing "position" extra gives 0, meaning playback starts at the beginning with no
        // seek.
        seekPosition = getIntent().getLongExtra("position", 0);
        path = getIntent().getStringExtra("path");
        // If "isFinish" is absent the flag is null, so the "1" check fails and the seek bar stays
        // disabled.
        finishFlag = getIntent().getStringExtra("isFinish");
    }

    private void startPlayback(){
        progressBar.setVisibility(View.VISIBLE);
        downloadRateText.setVisibility(View.VISIBLE);
        loadRateText.setVisibility(View.VISIBLE);
        Vitamio.isInitialized(getApplicationContext());

        // With no path only a toast is shown; the controller, listeners and screenWidth are never
        // set up.
        if (path == null || path.isEmpty()) {
            Toast.makeText(context, " variable to your media file URL/path", Toast.LENGTH_LONG).show();
        } else {

            videoView.setVideoPath(path);
            // The controller is anchored to videoLayout; the toolbar and fullscreen listeners
            // below hang off it.
            mediaController = new MediaController(context, true, videoLayout);

            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtil.i("onPrepared");
                    mp.setPlaybackSpeed(1.0f);
                    // Seeking waits for preparation because the start position is only applied
                    // once the player is ready.
                    if (seekPosition != 0) {
                        // A saved position equal to the duration means the last run ended, so
                        // playback restarts from 0, e.g. 60000 of 60000 ms becomes 0.
                        if (seekPosition == getVideoDuration()) {
                            seekPosition = 0;
                        }

                        videoView.seekTo(seekPosition);
                        // Cleared so getPlaybackPosition reports the live position from now on.
                        seekPosition = 0;
                    }
                }
            });

            videoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    loadRateText.setText(percent + "%");

                }
            });

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:// 缓冲下载速率变化

                            LogUtil.i("onInfo download rate:" + what + ":" + extra);
                            // extra is shown as the download rate in kb/s.
                            downloadRateText.setText(extra + "kb/s" + "  ");

                            break;

                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:// 开始缓冲数据

                            LogUtil.i("onInfo start cache");
                            // The controller is hidden while buffering so the user cannot press
                            // pause.
                            mediaController.setVisibility(View.GONE); // 缓冲期间隐藏play，防止暂停

                            // Only a playing video is paused; the rate texts are blanked and shown
                            // with the progress bar until buffering ends.
                            if (videoView.isPlaying()) {
                                videoView.pause();
                                progressBar.setVisibility(View.VISIBLE);
                                downloadRateText.setText("");
                                loadRateText.setText("");
                                downloadRateText.setVisibility(View.VISIBLE);
                                loadRateText.setVisibility(View.VISIBLE);
                            }

                            break;

                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:// 缓冲数据完毕
                            LogUtil.i("onInfo cache complete");
                            aspectRatio = videoView.getVideoAspectRatio();
                            progressBar.setVisibility(View.GONE);

                            downloadRateText.setVisibility(View.GONE);
                            loadRateText.setVisibility(View.GONE);

                            // Resumes on every buffering end, whether or not BUFFERING_START
                            // paused it.
                            videoView.start();
                            // Seeking is allowed only once the video counts as finished, either
                            // from the extra or from a completion earlier in this session.
                            if ("1".equals(finishFlag)) {
                                mediaController.setSeekBarEnabled(true);
                            } else {
                                mediaController.setSeekBarEnabled(false);
                            }
                            break;
                    }
                    // Returns true for every info code, including ones not handled above.
                    return true;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogUtil.i("onCompletion");
                    // Only the flag changes here; the seek bar is re-enabled at the next buffering
                    // end and the flag is returned by finish.
                    finishFlag = "1";
                }
            });

            mediaController.setOnShownListener(new MediaController.OnShownListener() {
                @Override
                public void onShown() {
                    // The toolbar is shown and hidden together with the controller.
                    toolbar.setVisibility(View.VISIBLE);
                }
            });
            mediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
                @Override
                public void onHidden() {
                    toolbar.setVisibility(View.GONE);
                }
            });

            mediaController.setOnFullListener(new MediaController.OnFullListener() {
                @Override
                public void onFull(boolean full) {
                    if(full){

                        setFullScreen(true);
                    }else{

                        setFullScreen(false);
                    }
                }
            });

            // Starts at once; any start position is applied later in onPrepared.
            videoView.start();
            startTimer();
            // Computed here so setFullScreen(false) can size the portrait view.
            screenWidth =ScreenUtils.getScreenWidth(context);
        }
    }

    private void startTimer() {

        // Counts elapsed time from this start; it is only stopped in onDestroy, not on pause.
        timer.setBase(SystemClock.elapsedRealtime());

        timer.start();
    }


    /**
     * 获取播放位置long
     * @return 播放位置long
     */
    private long getPlaybackPosition() {
        // Returns -1 once videoView is null, a pending seekPosition if nonzero, else the live
        // position; after onPause saves 42000 it returns 42000 until onPrepared clears it.
        return videoView == null ? -1 : (seekPosition != 0 ? seekPosition : videoView.getCurrentPosition());
    }

    /**
     * 获取播放时长long
     * @return 播放时长long
     */
    private long getVideoDuration()
    {
        // Returns -1 after onDestroy has nulled videoView.
        return videoView == null ? -1 : videoView.getDuration();
    }


    @Override
    public void finish() {

        Intent data = new Intent();
        // Position and duration are sent as strings, not longs.
        data.putExtra("position", String.valueOf(getPlaybackPosition()));
        data.putExtra("duration", String.valueOf(getVideoDuration()));
        data.putExtra("isFinish", finishFlag);
        setResult(RESULT_OK, data);

        super.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* 屏幕常亮，防止黑屏 */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fills the @ViewInject fields; initToolbar and startPlayback rely on them.
        org.xutils.x.view().inject(this);

        context = this;

        initToolbar();
        readIntentExtras();
        startPlayback();

    }


    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // videoView is nulled so later position and duration queries return -1 instead of
            // touching a stopped player.
            videoView.stopPlayback();
            videoView = null;

        }
        if (timer != null) {
            timer.stop();
            timer = null;
        }



        // FileWiper's removeRecordedFile runs on every destroy, before the superclass call.
        FileWiper.getInstance().removeRecordedFile();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Saved before stopping so onRestart and onPrepared can resume at the same point.
        seekPosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        videoView.start();
        // getPlaybackPosition returns the position saved in onPause, because seekPosition stays
        // nonzero until onPrepared clears it.
        videoView.seekTo(getPlaybackPosition());
        super.onRestart();
    }
}
