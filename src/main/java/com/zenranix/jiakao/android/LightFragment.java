/*
 * Builds a page with a grid of eight lights and a question list, both fed from a files/lightvoice
 * folder, and plays one voice file per tapped light. The tap handler sets status 1 on the tapped
 * item and 0 on the others, records playingIndex, starts VoicePlayer and redraws. A repeat tap,
 * the player's completion callback, onPause and a visible-to-hidden change all go through
 * onComplete, which clears the marks and stops the player. baseDirPath, voicePlayer and
 * lightAdapter are set in onCreateView, so taps and onComplete rely on the view having been
 * created first; onDestroy releases the player.
 */
package com.zenranix.jiakao.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.wuhan.widget.viewpagerindicator.IndicatorPageFragment;

import com.alibaba.fastjson.JSON;
import com.zenranix.jiakao.android.adapter.LightDetailedAdapter;
import com.zenranix.jiakao.android.adapter.LightGridAdapter;
import com.zenranix.jiakao.android.controller.VoicePlayer;
import com.zenranix.jiakao.android.data.ResourceLinks;
import com.zenranix.jiakao.android.data.TrafficLight;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The light tab: eight light tasks (tapping one plays light/lightN.mp3, tapping it again stops it)
 * above the questions of light/qa.json, all from the unpacked files/lightvoice folder.
 */
public class LightFragment extends IndicatorPageFragment implements VoicePlayer.PlaybackListener {

    /**
     * Created in onCreateView with this fragment as its listener, so it stays null until the view
     * exists; onDestroy checks for that.
     */
    private VoicePlayer voicePlayer;
    private LightGridAdapter lightAdapter;
    private String baseDirPath;
    /** Grid position of the playing light, or -1. */
    private int playingIndex = -1;
    /**
     * Visibility from the previous hint, kept so that only a change from visible to hidden stops
     * playback.
     */
    private boolean oldIsVisibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.light_fragment, container, false);
        // The folder sits under the parent of the cache directory: a cache directory of
        // /data/data/pkg/cache, for example, gives /data/data/pkg/files/lightvoice.
        baseDirPath = StorageUtils.getCacheDirectory(getActivity()).getParent() + "/files/lightvoice";
        voicePlayer = new VoicePlayer(getActivity(), this, false);

        lightAdapter = new LightGridAdapter(getActivity());
        List<TrafficLight> lights = new ArrayList<>();
        // Ids run 1 to 8 at grid positions 0 to 7, so position p plays light(p+1).mp3; tapping
        // position 2, for example, plays light/light3.mp3.
        for (int i = 1; i <= 8; i++) {
            TrafficLight light = new TrafficLight();
            light.id = i;
            lights.add(light);
        }
        lightAdapter.setData(lights);
        GridView lightGrid = (GridView) contentView.findViewById(R.id.gv_light);
        lightGrid.setAdapter(lightAdapter);
        lightGrid.setOnItemClickListener(itemClickListener);

        LightDetailedAdapter detailedAdapter = new LightDetailedAdapter(getActivity(), baseDirPath);
        // loadQuestions returns null when qa.json can't be read or parsed, and that value is
        // passed on unchanged.
        detailedAdapter.setData(loadQuestions());
        ((ListView) contentView.findViewById(R.id.lv_light_detailed)).setAdapter(detailedAdapter);
        return contentView;
    }

    /**
     * Copies the whole file into memory, decodes it as UTF-8 and parses it as a JSON array of
     * ResourceLinks; any exception is logged as a warning and gives null.
     */
    private List<ResourceLinks> loadQuestions() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DisplayUtils.copyStream(new FileInputStream(new File(baseDirPath, "light/qa.json")), out);
            return JSON.parseArray(new String(out.toByteArray(), "UTF-8"), ResourceLinks.class);
        } catch (Exception e) {
            LogUtils.w("LightFragment", "can't read qa.json: " + e);
            return null;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A second tap on the light that is playing stops it rather than starting it again.
            if (position == playingIndex) {
                onComplete();
                return;
            }
            // At most one light carries status 1 after this loop; the others are reset even if
            // they were already 0.
            for (int i = 0; i < lightAdapter.getCount(); i++) {
                lightAdapter.getItem(i).status = i == position ? 1 : 0;
            }
            // Stored so that a later tap on the same position is recognised as a stop.
            playingIndex = position;
            TrafficLight light = lightAdapter.getItem(position);
            voicePlayer.play(baseDirPath + "/light/light" + light.id + ".mp3");
            // The statuses were changed in place, so the grid has to be told to redraw them.
            lightAdapter.notifyDataSetChanged();
            AppHelper.onEvent("驾考首页-科目三-灯光操作-" + light.getText());
        }
    };

    /**
     * Only the end of playback matters here; the prepare, start and progress callbacks
     * deliberately do nothing.
     */
    @Override
    public void onPrepare() {
    }

    @Override
    public void onPlaybackStart() {
    }

    @Override
    public void onProgress(long progress) {
    }

    /** Stops playback and clears the playing mark; safe when nothing plays. */
    @Override
    public void onComplete() {
        // This method also serves as the stop path for a repeat tap, for pause and for hiding the
        // page, not only for the natural end of playback.
        for (int i = 0; i < lightAdapter.getCount(); i++) {
            lightAdapter.getItem(i).status = 0;
        }
        playingIndex = -1;
        voicePlayer.stop();
        lightAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the voice and clears the highlighted light.
        onComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voicePlayer != null) {
            voicePlayer.destory();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A ViewPager can send this hint before onCreateView runs; onComplete uses lightAdapter
        // and voicePlayer, so it is skipped until they exist.
        if (oldIsVisibleToUser && !isVisibleToUser && lightAdapter != null) {
            onComplete();
        }
        oldIsVisibleToUser = isVisibleToUser;
    }

    @Override
    public String getStatName() {
        return "灯光操作";
    }
}
