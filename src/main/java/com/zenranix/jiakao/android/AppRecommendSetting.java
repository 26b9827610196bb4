/*
 * Settings screen for recommended apps. A checkbox shows and writes MoonManager's auto-download
 * flag, and a button clears MoonManager's cache after the user confirms in a dialog.
 */
package com.zenranix.jiakao.android;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.moon.MoonManager;

import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;

/***
 推荐应用设置
 */
public class AppRecommendSetting extends BaseActivity {
    @Override
    protected void onViewLoad(Bundle state, View fragmentRoot) {
        super.onViewLoad(state, fragmentRoot);
        initUI();
    }

    private void initUI() {
        // 自动下载
        CheckBox checkBox = (CheckBox) findViewById(R.id.recommend_auto_load_box);
        // The checked state is set before the listener is attached, so this initial sync does not
        // call setAutoDownload again.
        checkBox.setChecked(MoonManager.getInstance().isAutoDownload());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MoonManager.getInstance().setAutoDownload(b);
            }
        });

        //清除缓存
        findViewById(R.id.recommend_auto_clear_cache_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog asks for confirmation before anything is deleted.
                RabbitDialog.RabbitDialogBuilder rabbitDialogBuilder = new RabbitDialog.RabbitDialogBuilder(AppRecommendSetting.this);
                rabbitDialogBuilder.setMessage("您确定要清除缓存吗？");
                rabbitDialogBuilder.setPositiveText("确定");
                rabbitDialogBuilder.setNegativeText("取消");
                // Touching outside does not close the dialog, so the user must pick one of the two
                // buttons.
                rabbitDialogBuilder.setCanceledOnTouchOutside(false);
                // Only the positive button clears the cache and shows a toast; the negative button
                // just closes the dialog.
                rabbitDialogBuilder.setCallback(new RabbitDialog.DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        //确定
                        MoonManager.getInstance().cleanCache();
                        MiscUtils.showToast("清除缓存成功!");
                    }

                    @Override
                    public void onNegativeClick() {
                        //取消

                    }
                });
                rabbitDialogBuilder.build().show();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recommend_app_setting;
    }

    @Override
    public String getStatName() {
        return "推荐应用设置界面";
    }
}
