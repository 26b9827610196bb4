/*
 * Hosts two pager tabs, light and voice, but builds them only once the audio resources are on
 * disk. If the version-3 marker is set and the zip exists, the tabs are built at once. Otherwise
 * old files are deleted, a blocking progress dialog is shown, resources are downloaded, and the
 * tabs are built on success. The destroyed flag and isFinishing guard both download callbacks, so
 * a result that arrives after the screen has gone touches no views. The intent's actionToTab extra
 * picks the starting tab.
 */
package com.zenranix.jiakao.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.wuhan.widget.viewpagerindicator.IndicatorFragment;
import cn.mucang.android.wuhan.widget.viewpagerindicator.IndicatorFragmentPagerAdapter;

import com.zenranix.jiakao.android.controller.VoicePlayer;
import com.zenranix.jiakao.android.ui.common.AnimationTitleIndicator;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LightVoiceActivity extends BaseActivity2 {
    private Button backButton;
    private IndicatorFragmentPagerAdapter pagerAdapter;
    private ViewPager pager;
    private AnimationTitleIndicator titleIndicator;

    private ProgressDialog progressDialog;
    /**
     * Zero means the first tab. loadData moves the indicator only for positive values.
     */
    private int initialTab = 0;
    private boolean destroyed;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View parentView) {
        super.onViewLoad(savedInstanceState, parentView);
        findViewById(R.id.common_header).setVisibility(View.GONE);

        if (getIntent().getExtras() != null) {
            // The current value is passed as the default, so a missing key keeps 0.
            initialTab = getIntent().getExtras().getInt("actionToTab", initialTab);
        }

        backButton = (Button) findViewById(R.id.top_back_1);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doButtonLeft();
            }
        });

        titleIndicator = (AnimationTitleIndicator) findViewById(R.id.indicator);
        pager = (ViewPager) findViewById(R.id.view_pager);
        initResources();
    }

    private void initResources() {
        // Resources live in a "files" directory beside the image loader's cache directory.
        File storageDir = new File(StorageUtils.getCacheDirectory(this).getParent() + "/files");
        File zipFile = new File(storageDir, "lightvoice.zip");
        // Existing files are reused only when AppHelper.isFirstShare returns false for the key
        // that markEventShared sets after a successful download, and the zip is still present. Any
        // other case downloads again.
        if (!AppHelper.isFirstShare("light_voice_resource_version_3", false) && zipFile.exists()) {
            loadData();
        } else {
            // The zip and the unpacked folder are both deleted first, so a new download never
            // mixes with old or partial files.
            DisplayUtils.deleteFile(zipFile);
            DisplayUtils.deleteFile(new File(storageDir, "lightvoice"));
            // The dialog is created once and reused if this path runs again.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCanceledOnTouchOutside(false);
                // The dialog cannot be cancelled, so the user cannot reach the empty pager while
                // the download is running.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("初始化中，请稍候...");
            }
            progressDialog.show();
            VoicePlayer.downloadResources(new VoicePlayer.DownloadCallback() {
                @Override
                public void onSuccess() {
                    if (!isFinishing() && !destroyed) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        // The marker is written only after success, so a failed or interrupted
                        // download is retried the next time this screen opens.
                        AppHelper.markEventShared("light_voice_resource_version_3");
                        loadData();
                    }
                }

                @Override
                public void onFailure(String reason) {
                    if (!isFinishing() && !destroyed) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        // On failure no tabs are built. Only the reason is shown.
                        MiscUtils.showToast("初始化失败：" + reason);
                    }
                }
            });
        }
    }

    private void loadData() {
        pagerAdapter = new IndicatorFragmentPagerAdapter(getSupportFragmentManager());
        List<IndicatorFragment> list = new ArrayList<>();
        list.add(new LightFragment());
        list.add(new VoiceFragment());
        pagerAdapter.setFragments(list);
        pager.setAdapter(pagerAdapter);
        titleIndicator.setViewPager(pager);
        // Positions above 0 are set through the indicator so its title follows the pager.
        if (initialTab > 0) {
            titleIndicator.setCurrentItem(initialTab);
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the dialog is dismissed so that any late download callback sees
        // it and does nothing.
        destroyed = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.light_voice_activity;
    }

    @Override
    public String getStatName() {
        return "灯光操作及语音播报";
    }
}
