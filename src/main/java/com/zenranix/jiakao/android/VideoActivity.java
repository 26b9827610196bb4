/*
 * Plays one video full screen and reports where playback stopped back to the screen that started
 * it. Its inputs are the "path_uri" and "current_progress" extras; the player becomes the whole
 * content view. Progress is saved in onPause and restored by seeking in onResume. Finishing, on
 * completion or on leaving full screen, returns the last progress as an OK result.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.mucang.android.core.config.CoreActivity;
import cn.mucang.android.core.config.StatNameProvider;

import com.zenranix.jiakao.android.ui.common.videoplayer.VideoPlayer;

public class VideoActivity extends CoreActivity implements StatNameProvider {

    // 当前播放进度
    private float currentProgress;
    private VideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which makes onResume start from the beginning without seeking.
        currentProgress = getIntent().getFloatExtra("current_progress", 0.0f);
        // The player must exist before onResume, which uses it without a null check.
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any positive saved value, from the launch extra or from onPause, is restored with a
        // seek.
        if (currentProgress > 0) {
            player.seekToPercent(currentProgress);
        }
        player.start();
    }

    @Override
    protected void onPause() {
        // A video the user paused keeps its place too; without a player (0) the last place stays.
        if (player.isPlaying() || player.getProgress() > 0) {
            currentProgress = player.getProgress();
            player.pause();
        }
        super.onPause();
    }

    private void initUI() {
        String pathUri = getIntent().getStringExtra("path_uri");
        Uri uri = Uri.parse(pathUri);
        player = new VideoPlayer(this);
        player.setFullScreen(true);
        player.setDataSource(uri);
        player.setVideoPlayerListener(new VideoPlayer.VideoPlayerListener() {
            @Override
            public void onComplete() {
                Intent intent = new Intent();
                intent.putExtra("current_progress", player.getProgress());
                // Only the completion path adds this flag; leaving full screen returns progress
                // alone, so the caller can tell the two apart.
                intent.putExtra("finished", true);
                finishWithResult(intent);
            }

            @Override
            public void onEnterFullScreen() {

            }

            @Override
            public void onExitFullScreen() {
                Intent intent = new Intent();
                intent.putExtra("current_progress", player.getProgress());
                finishWithResult(intent);
            }
        });
        setContentView(player);
    }

    /**
     * 将一些状态传回之前的页面
     *
     * @param intent Intent
     */
    public void finishWithResult(Intent intent) {
        // The result is set before finishing so the caller receives it.
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public String getStatName() {
        return "查看视频";
    }
}
