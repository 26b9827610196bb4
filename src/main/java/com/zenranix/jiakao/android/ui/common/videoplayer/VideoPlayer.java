/*
 * Video view that plays a Uri through MediaPlayer onto a SurfaceView, with a cover image, a large
 * play button and a VideoPlayerControl bar laid over it. The player is created only once both a
 * data source and a live surface exist, so setDataSource and surfaceCreated each call
 * openMediaPlayer and whichever comes second succeeds; destroying the surface releases the player
 * again. start, pause and stop drive the MediaPlayer and a one-second Timer whose ProgressTask
 * pushes the playback percentage to the control bar on the UI thread. The bar reports user actions
 * back through ControlListener, and fullscreen and completion events go on to an optional
 * VideoPlayerListener. On release, the music stream's mute state seen at construction is restored.
 */
package com.zenranix.jiakao.android.ui.common.videoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.mucang.android.core.config.AppRuntime;

import com.zenranix.jiakao.android.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends FrameLayout implements View.OnClickListener, VideoPlayerControl.ControlListener {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private VideoPlayerControl controlView;
    private MediaPlayer mediaPlayer;
    private ImageView playButton;
    private ImageView ivCover;

    /**
     * Source to play; openMediaPlayer does nothing while it is null.
     */
    private Uri uri;
    /**
     * Last percentage (0–100) passed to seekToPercent; surfaceChanged uses it to resume from that
     * point when it is above zero.
     */
    private float progress;
    /**
     * Timer and task that poll playback position every second; start replaces them, and pause,
     * stop and release cancel them.
     */
    private Timer progressTimer;
    private ProgressTask progressTask;
    private AudioManager audioManager;
    /**
     * True when the music stream volume was 0 at construction; release restores this mute state.
     */
    private boolean defaultMute;

    private VideoPlayerListener listener;

    public VideoPlayer(Context context) {
        super(context);
        init();
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.jiakao_video_player, this);
        surfaceView = (SurfaceView) findViewById(R.id.sv_video);
        surfaceView.getHolder().addCallback(surfaceCallback);
        controlView = (VideoPlayerControl) findViewById(R.id.video_player_control);
        playButton = (ImageView) findViewById(R.id.iv_play);
        ivCover = (ImageView) findViewById(R.id.iv_cover);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        defaultMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;

        // Clicks on the player body reach the last branch of onClick and show or hide the control
        // bar.
        setOnClickListener(this);
        playButton.setOnClickListener(this);
        controlView.setDefaultMute(defaultMute);
        controlView.setVideoPlayerControlListener(this);
    }

    /**
     * Ties the MediaPlayer's lifetime to the surface: it is created when the surface appears and
     * released when the surface goes away.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            openMediaPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Size changes that come before a player exists are ignored.
            if (mediaPlayer == null) {
                return;
            }
            // Resumes from the saved percentage after the surface is set up; a progress of 0
            // leaves playback stopped.
            if (progress > 0) {
                seekToPercent(progress);
                start();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the holder first keeps openMediaPlayer from attaching to a dead surface
            // before the next surfaceCreated.
            surfaceHolder = null;
            release();
        }
    };

    /**
     * Builds and synchronously prepares a new MediaPlayer for uri on the current surface,
     * releasing any previous one first; without both uri and surfaceHolder it returns and changes
     * nothing.
     */
    private void openMediaPlayer() {
        if (uri == null) {
            return;
        }

        if (surfaceHolder == null) {
            return;
        }

        // release also cancels the progress timer and restores the default mute state.
        release();

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // prepare blocks until the source is ready, so getDuration is valid afterwards for
            // seeking and progress.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        // On completion the control bar shows its play icon again and the listener is told.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                controlView.showPlayButton();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    /**
     * Stores the source and tries to open it at once; if there is no surface yet, opening waits
     * for surfaceCreated.
     */
    public void setDataSource(Uri uri) {
        this.uri = uri;
        openMediaPlayer();
    }

    public void setCoverResource(int resId) {
        ivCover.setImageResource(resId);
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The large play button starts playback, the in-bar play button toggles it, taps on the bar
     * itself are ignored, and any other click (the player body) shows or hides the bar.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_play) {
            start();
        } else if (v.getId() == R.id.iv_play_ctl) {
            if (isPlaying()) {
                pause();
            } else {
                start();
            }
        } else if (v.getId() == R.id.video_player_control) {
            // 点击控制栏本身时不切换其显示状态
        } else {
            // Showing the bar through its setVisibility override also schedules it to hide again
            // after 5 seconds.
            if (controlView.getVisibility() == View.GONE) {
                controlView.setVisibility(View.VISIBLE);
            } else {
                controlView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Percent runs 0–100 and is remembered even without a player; for example, duration 60000 ms
     * and percent 25 seek to (int)(60000 * 25 / 100) = 15000 ms.
     */
    public void seekToPercent(float percent) {
        progress = percent;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) (mediaPlayer.getDuration() * percent / 100));
        }
    }

    /**
     * Starts or resumes playback and restarts progress polling; with no player yet it still hides
     * the play button and cover and updates the bar, and each task tick then finds a null player
     * and does nothing.
     */
    public void start() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        playButton.setVisibility(GONE);
        ivCover.setVisibility(GONE);
        // Cancelling the old timer keeps two tasks from updating progress at once.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        progressTimer = new Timer();
        progressTask = new ProgressTask(mediaPlayer, controlView);
        // The first update comes after 1 s, then one every 1 s.
        progressTimer.schedule(progressTask, 1000, 1000);
        playButton.setVisibility(GONE);
        controlView.start();
        controlView.updateVoiceIcon();
    }

    /**
     * Pausing also stops the bar's auto-hide countdown, so the controls stay visible.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        controlView.pause();
    }

    /**
     * A stopped MediaPlayer must be prepared again before it can start, so prepare follows stop;
     * the cover and play button come back.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        playButton.setVisibility(VISIBLE);
        ivCover.setVisibility(VISIBLE);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Whole-number percentage from integer arithmetic: position 30000 ms of 120000 ms gives 30000
     * * 100 / 120000 = 25.
     */
    public float getProgress() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration();
    }

    /**
     * Frees the player and both timer objects and restores the mute state; each step checks for
     * null, so a second call only repeats the mute restore.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }

        // 恢复初始化时记录的静音状态
        restoreDefaultMute();
    }

    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    /**
     * Switches the bar's zoom icon between enlarge and shrink and hides the large play button.
     */
    public void setFullScreen(boolean fullScreen) {
        controlView.setFullScreen(fullScreen);
        playButton.setVisibility(GONE);
    }

    /**
     * ControlListener callbacks from the bar map directly onto the public playback, seek and mute
     * methods.
     */
    @Override
    public void onStart() {
        start();
    }

    @Override
    public void onPause() {
        pause();
    }

    @Override
    public void onSeek(float progress) {
        seekToPercent(progress);
    }

    @Override
    public void onEnterFullScreen() {
        if (listener != null) {
            listener.onEnterFullScreen();
        }
    }

    @Override
    public void onExitFullScreen() {
        if (listener != null) {
            listener.onExitFullScreen();
        }
    }

    @Override
    public void onMuteChanged(boolean muted) {
        setMute(muted);
    }

    public void restoreDefaultMute() {
        setMute(defaultMute);
    }

    /**
     * Mutes or unmutes the whole music stream through AudioManager, not only this player.
     */
    public void setMute(boolean muted) {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
    }

    /**
     * Runs on the Timer's background thread and keeps the MediaPlayer it was created with.
     */
    private static final class ProgressTask extends TimerTask {
        private MediaPlayer mediaPlayer;
        private VideoPlayerControl controlView;

        public ProgressTask(MediaPlayer mediaPlayer, VideoPlayerControl controlView) {
            this.mediaPlayer = mediaPlayer;
            this.controlView = controlView;
        }

        @Override
        public void run() {
            final int currentPosition;
            final int duration;
            try {
                // Skips the tick when there is no player or it is not playing.
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    return;
                }

                currentPosition = mediaPlayer.getCurrentPosition();
                duration = mediaPlayer.getDuration();
            } catch (IllegalStateException e) {
                return;
            }
            // Views must be updated on the UI thread, so the percentage is posted there; for
            // example, 45000 of 90000 ms gives 50.
            AppRuntime.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlView.setProgress(currentPosition * 100 / duration);
                }
            });
        }
    }

    /**
     * Optional callbacks for fullscreen toggles and playback completion; VideoPlayer skips them
     * when no listener is set.
     */
    public interface VideoPlayerListener {
        void onEnterFullScreen();

        void onExitFullScreen();

        void onComplete();
    }
}
