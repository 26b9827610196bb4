/*
 * Exposes advertising configuration strings from a single shared instance; each getter passes
 * either a fixed key or the caller's key to the inherited getConfigValue lookup.
 */
package com.zenranix.jiakao.android.config;

import cn.mucang.android.core.config.BaseConfig;

public class AdConfig extends BaseConfig {

    private static AdConfig instance = null;

    private AdConfig() {
    }

    public static AdConfig getInstance() {
        // Creates the instance on the first call; later calls return that same object.
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    public String getBottomAdConfig() {
        return getConfigValue("bottom_ad_config");
    }

    public String getCommentAdConfig() {
        return getConfigValue("comment_ad_config");
    }

    public String getSimulationTopAdConfig() {
        return getConfigValue("simulation_top_ad_config");
    }

    public String getConfigByName(String key) {
        return getConfigValue(key);
    }

}
