/*
 * Opens a screen that holds only the news home fragment from the library, placed in its layout
 * container, and reports a fixed name for statistics.
 */
package com.zenranix.jiakao.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.mucang.android.core.config.BaseActivity;
import cn.mucang.android.qichetoutiao.lib.home.TouTiaoHomeFragment;

public class TouTiaoActivity extends BaseActivity {

    /**
     * Starts this screen from any context, with no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, TouTiaoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tou_tiao_activity);


        TouTiaoHomeFragment qichetouTiaoFragment = TouTiaoHomeFragment.newInstance(true);

        // replace puts the fragment into the container in place of any fragment already there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.toutiao_fragment_content, qichetouTiaoFragment)
                .commit();
    }

    @Override
    public String getStatName() {
        return "汽车头条";
    }
}
