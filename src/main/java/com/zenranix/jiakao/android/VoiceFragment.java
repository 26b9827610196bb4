/*
 * Voice-simulation page for subject three. A grid lists the voice prompts; tapping one plays an
 * mp3 from a folder beside the cache directory, and tapping it again stops it. playingIndex and
 * each entry's status record which cell is playing, and onComplete resets both. A screen-dim wake
 * lock is created on resume, taken when playback starts and released on completion, pause and
 * destroy. Leaving the page in a pager stops playback and destroys the player.
 */
package com.zenranix.jiakao.android;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.mucang.android.wuhan.widget.viewpagerindicator.IndicatorPageFragment;

import com.zenranix.jiakao.android.adapter.VoiceGridAdapter;
import com.zenranix.jiakao.android.controller.VoicePlayer;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceFragment extends IndicatorPageFragment implements VoicePlayer.PlaybackListener {

    /**
     * Entries are in prompt order, so each entry's ordinal equals its voice number. BLANK is the
     * exception: its voice of -1 marks a cell that ignores taps.
     */
    public enum VoiceSimulate {
        KSZB("考试准备", R.drawable.jiakao_voice_0, 0),
        QB("起步", R.drawable.jiakao_voice_1, 1),
        LKZX("路口直行", R.drawable.jiakao_voice_2, 2),
        BGCD("变更车道", R.drawable.jiakao_voice_3, 3),
        GGQCZ("公共汽车站", R.drawable.jiakao_voice_4, 4),
        XX("学校", R.drawable.jiakao_voice_5, 5),
        ZXXS("直线行驶", R.drawable.jiakao_voice_6, 6),
        ZZ("左转", R.drawable.jiakao_voice_7, 7),
        YZ("右转", R.drawable.jiakao_voice_8, 8),
        JJD("加减档", R.drawable.jiakao_voice_9, 9),
        HC("会车", R.drawable.jiakao_voice_10, 10),
        CC("超车", R.drawable.jiakao_voice_11, 11),
        JS("减速", R.drawable.jiakao_voice_12, 12),
        XS("限速", R.drawable.jiakao_voice_13, 13),
        RXHD("人行横道", R.drawable.jiakao_voice_14, 14),
        RXHD_XR("人行横道-有行人通过", R.drawable.jiakao_voice_15, 15),
        SD("隧道", R.drawable.jiakao_voice_16, 16),
        DT("掉头", R.drawable.jiakao_voice_17, 17),
        KBTC("靠边停车", R.drawable.jiakao_voice_18, 18),
        BLANK("", -1, -1);

        public String text;
        public int drawable;
        public int voice;
        /**
         * Not set by the constructor. Click handling writes 1 for the playing cell and 0 for the
         * rest, and onComplete writes 0 to all. As an enum field, it is shared by every instance
         * of this fragment.
         */
        public int status;

        VoiceSimulate(String text, int drawable, int voice) {
            this.text = text;
            this.drawable = drawable;
            this.voice = voice;
        }
    }

    private VoicePlayer voicePlayer;
    private GridView voiceGrid;
    private View contentView;
    private PowerManager.WakeLock wakeLock;
    private VoiceGridAdapter voiceAdapter;
    private String voiceDirPath;
    /**
     * -1 means nothing is playing.
     */
    private int playingIndex = -1;
    /**
     * Holds the previous visibility hint, so setUserVisibleHint can detect a visible-to-hidden
     * change.
     */
    private boolean oldIsVisibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating this fragment's own layout when the parent class supplies no
        // view.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.voice_fragment, container, false);
        }
        File cacheFileDir = StorageUtils.getCacheDirectory(getActivity());
        // Sits beside the cache folder: for a cache dir ending in "/cache", the voices are read
        // from "/files/lightvoice/voice" under the same parent.
        voiceDirPath = cacheFileDir.getParent() + "/files/lightvoice/voice";
        // initViews needs contentView, which is assigned above.
        initViews();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, after initViews has bound voiceGrid, so the adapter can be attached at the
        // end.
        voicePlayer = new VoicePlayer(getActivity(), this, false);
        voiceAdapter = new VoiceGridAdapter(getActivity());
        List<VoiceSimulate> list = new ArrayList<>();
        // Adds the full enum, BLANK included, in declaration order.
        Collections.addAll(list, VoiceSimulate.values());
        voiceAdapter.setData(list);
        voiceGrid.setAdapter(voiceAdapter);
    }

    private void initViews() {
        voiceGrid = (GridView) contentView.findViewById(R.id.gv_voice);
        voiceGrid.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // BLANK cells have voice -1 and do nothing.
            if (((VoiceSimulate) voiceAdapter.getItem(position)).voice == -1) {
                return;
            }
            // Tapping the cell that is already playing stops it.
            if (position == playingIndex) {
                onComplete();
            } else {
                for (int i = 0; i < voiceAdapter.getCount(); i++) {
                    if (i == position) {
                        ((VoiceSimulate) voiceAdapter.getItem(i)).status = 1;
                    } else {
                        ((VoiceSimulate) voiceAdapter.getItem(i)).status = 0;
                    }
                }
                playingIndex = position;
                // The file name uses the grid position, e.g. position 3 plays ".../voice3.mp3";
                // this matches the entry's voice number because the list follows enum order.
                String voiceFilePath = voiceDirPath + "/voice" + playingIndex + ".mp3";
                voicePlayer.play(voiceFilePath);
                voiceAdapter.notifyDataSetChanged();
                // Logged with the entry's text, e.g. "驾考首页-科目三-语音模拟-起步".
                AppHelper.onEvent("驾考首页-科目三-语音模拟-" + ((VoiceSimulate) voiceAdapter.getItem(position)).text);
            }
        }
    };

    @Override
    public void onPrepare() {

    }

    @Override
    public void onProgress(long currentDuration) {
    }

    @Override
    public void onComplete() {
        // Also runs for a user stop, pause and hide, not only at the natural end of playback.
        for (int i = 0; i < voiceAdapter.getCount(); i++) {
            ((VoiceSimulate) voiceAdapter.getItem(i)).status = 0;
        }
        playingIndex = -1;
        // stop() is called even when playback ended by itself.
        voicePlayer.stop();
        voiceAdapter.notifyDataSetChanged();
        // The isHeld check keeps release from running on a lock that was never acquired or is
        // already released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onPlaybackStart() {
        // The lock is null until the first onResume.
        if (null != wakeLock && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A fresh lock is made on each resume; the preceding onPause has already released the old
        // one through onComplete.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Voice");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback and frees the wake lock whenever the fragment pauses.
        onComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player for good, then drops any wake lock still held.
        voicePlayer.destory();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public String getStatName() {
        return "语音模拟";
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a visible-to-hidden transition stops and destroys the player; a first call with
        // false does nothing, since the stored value starts false.
        if (oldIsVisibleToUser && !isVisibleToUser) {
            onComplete();
            voicePlayer.destory();
        }
        oldIsVisibleToUser = isVisibleToUser;
    }
}
