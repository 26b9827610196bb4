/*
 * Plays one local audio file at a time with the platform MediaPlayer and reports its lifecycle and
 * progress through an optional PlaybackListener. play() tears down any earlier player and timer,
 * prepares and starts a new player, and, when progress is enabled, schedules a ProgressTask that
 * polls the position once a second. If playback setup fails, it shows a toast, signals completion
 * and starts downloadResources, which copies a bundled zip from assets and unpacks it on a
 * background thread. stop() halts playback but keeps the player, while destory() also releases it.
 */
package com.zenranix.jiakao.android.controller;

import android.content.Context;
import android.media.MediaPlayer;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.utils.FileUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class VoicePlayer {

    private Context context;
    private MediaPlayer mediaPlayer;

    private Timer timer;
    private ProgressTask progressTask;

    /**
     * When false, play() never creates a timer, so onProgress is never called.
     */
    private boolean showProgress = true;
    private PlaybackListener listener;


    public VoicePlayer(Context ctx, PlaybackListener listener, boolean showProgress) {
        this.context = ctx;
        this.listener = listener;
        this.showProgress = showProgress;
    }

    /**
     * Setup runs synchronously on the calling thread, because prepare() blocks until the file is
     * ready.
     */
    public void play(String filePath) {
        // A previous player is stopped if still playing and released before a new one replaces it.
        if (mediaPlayer != null) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (progressTask != null) {
                progressTask.cancel();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The old player is released before the field is replaced; the progress task is
            // cancelled first so it no longer polls the released player.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            LogUtils.d("jin", "播放文件：" + filePath);
            // onPrepare fires before the source is even set. Each call then ends in
            // onPlaybackStart, or in onComplete if any step throws.
            if (listener != null) {
                listener.onPrepare();
            }
            mediaPlayer.setDataSource(filePath);
            // Registered before prepare and start so a short clip that ends quickly still reports
            // onComplete.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();

            if (listener != null) {
                listener.onPlaybackStart();
            }

            // Any earlier timer was already cancelled at the top of play(), so this check only
            // matters if that path was skipped.
            if (showProgress) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                timer = new Timer();
                progressTask = new ProgressTask(mediaPlayer);
                progressTask.setListener(listener);
                // The first tick comes after 1000 ms and then every 1000 ms, and ticks run on the
                // Timer's own thread rather than the UI thread.
                timer.schedule(progressTask, 1000, 1000);
            }
        } catch (Exception ex) {
            LogUtils.w("jin", "播放出错：" + ex.getMessage());
            MiscUtils.showToast("播放出错，请重试");
            if (listener != null) {
                listener.onComplete();
            }

            // Runs with no callback, so the outcome of the copy and unzip is only visible through
            // the stack trace printed on failure.
            downloadResources(null);
        }
    }

    /**
     * The player is stopped but not released, so the next play() or destory() must still release
     * it.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (progressTask != null) {
            progressTask.cancel();
        }
    }

    /**
     * After this, mediaPlayer is null and a later play() starts from a new player.
     */
    public void destory() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (progressTask != null) {
            progressTask.cancel();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static interface DownloadCallback {
        void onSuccess();

        void onFailure(String message);
    }

    /**
     * The class lock covers only building the path and starting the thread; the copy and unzip run
     * on the new thread outside it, so two calls can overlap.
     */
    public static synchronized void downloadResources(final DownloadCallback callback) {
        // Unpacks into a "files" folder that sits next to the app's cache directory.
        final File dir = new File(StorageUtils.getCacheDirectory(AppRuntime.getContext()).getParent() + "/files");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final File f = DisplayUtils.getFile("lightvoice.zip");
                try {
                    DisplayUtils.copyStream(AppRuntime.getContext().getAssets().open("lightvoice.zip"), new FileOutputStream(f));
                    FileUtils.unzip(f, dir);//解压文件

                    // Both the success and failure callbacks are posted to the UI thread, so
                    // callers may touch views inside them.
                    AppRuntime.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    AppRuntime.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Polls one specific player, so a task built for an old player keeps referring to that object
     * until it is cancelled.
     */
    private static final class ProgressTask extends TimerTask {

        private MediaPlayer mediaPlayer;
        private PlaybackListener listener;

        public ProgressTask(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        public void run() {
            // Reports only while playing, so no progress events come while paused or after
            // completion.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                long currentPosition = mediaPlayer.getCurrentPosition();
                if (listener != null) {
                    listener.onProgress(currentPosition);
                }
            }
        }

        public void setListener(PlaybackListener listener) {
            this.listener = listener;
        }
    }


    /**
     * onProgress is called from the timer thread with the position from getCurrentPosition, in
     * milliseconds.
     */
    public static interface PlaybackListener {
        void onPrepare();

        void onPlaybackStart();

        void onComplete();

        void onProgress(long progress);
    }
}
