/*
 * Picks one of two fixed colour sets for the practice screens; the single instance is built when
 * the class loads and holds both sets from then on.
 */
package com.zenranix.jiakao.android.controller.practice;

import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.PracticeThemeConfig;

/**
 * Hands out the practice colours (labels, right, wrong, undone) for the current day/night style.
 */
public class PracticeThemeManager {

    private static final PracticeThemeManager instance = new PracticeThemeManager();

    private final PracticeThemeConfig dayConfig = new PracticeThemeConfig(0xff333333, 0xff2fb55e, 0xfff4515d, 0xff999999);
    private final PracticeThemeConfig nightConfig = new PracticeThemeConfig(0xff686f76, 0xff27804a, 0xff9c3b43, 0xff4d5561);

    private PracticeThemeManager() {
    }

    public static PracticeThemeManager getInstance() {
        return instance;
    }

    public PracticeThemeConfig getThemeConfig() {
        // Reads the setting on every call, so a day/night switch shows in the next lookup; callers
        // get the shared config objects, not copies.
        return MyApplication.getInstance().getSettings().isNightStyle() ? nightConfig : dayConfig;
    }
}
