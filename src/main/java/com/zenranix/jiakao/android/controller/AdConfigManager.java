/*
 * Keeps one cached ad-settings object for each of three placement keys (60, 71 and 80), built from
 * fixed defaults and then overlaid with a JSON string fetched from the separate config-package
 * AdConfig singleton. Callers go through getInstance() and getConfig(key); the first request for a
 * key creates its defaults and merges the JSON in loadConfig. Keys 60 and 71 are merged only once
 * per manager instance, while key 80 is re-merged on every call. The nested AdConfig is a plain
 * holder mutated in place, so every caller shares the same object for a key.
 */
package com.zenranix.jiakao.android.controller;

import org.json.JSONObject;

public class AdConfigManager {

    /**
     * Created lazily on the first getInstance() call; destroy() clears it so the next call builds
     * a fresh manager with empty caches.
     */
    private static AdConfigManager instance;

    /**
     * Each cache stays null until getConfig first asks for its key, and is then reused for the
     * life of this manager.
     */
    private AdConfig config60;
    private AdConfig config71;
    private AdConfig config80;

    private long lastUpdateTime;

    private AdConfigManager() {
    }

    public static AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    /**
     * Dropping the instance discards all three cached configs, so later lookups rebuild defaults
     * and parse the JSON again.
     */
    public static void destroy() {
        instance = null;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Returns the shared cached object, not a copy, so changes made by one caller are seen by all.
     * For example, the first getConfig(60) builds defaults and parses the bottom-ad JSON, and a
     * second getConfig(60) returns the same object without parsing again.
     */
    public AdConfig getConfig(int logKey) {
        AdConfig adConfig = null;

        if (logKey == 60) {
            if (config60 == null) {
                config60 = AdConfig.createDefault(logKey);
                loadConfig(config60, logKey);
            }
            adConfig = config60;
        } else if (logKey == 80) {
            if (config80 == null) {
                config80 = AdConfig.createDefault(logKey);
            }
            // Unlike keys 60 and 71, this merge runs on every call, so the returned object picks
            // up the current JSON each time.
            loadConfig(config80, logKey);
            adConfig = config80;
        } else if (logKey == 71) {
            if (config71 == null) {
                config71 = AdConfig.createDefault(logKey);
                loadConfig(config71, logKey);
            }
            adConfig = config71;
        }

        // Any key other than 60, 71 or 80 yields null.
        return adConfig;
    }

    /**
     * Picks the JSON source by key and overwrites fields on the given object in place; it returns
     * nothing.
     */
    private void loadConfig(AdConfig config, int logKey) {
        try {
            String str = null;
            if (logKey == 60) {
                str = com.zenranix.jiakao.android.config.AdConfig.getInstance().getBottomAdConfig();
            } else if (logKey == 71) {
                str = com.zenranix.jiakao.android.config.AdConfig.getInstance().getCommentAdConfig();
            } else if (logKey == 80) {
                str = com.zenranix.jiakao.android.config.AdConfig.getInstance().getSimulationTopAdConfig();
            }
            JSONObject json = new JSONObject(str);
            // Each optX call falls back to the field's current value, so a missing or wrongly
            // typed key leaves the default untouched.
            config.setMistakeClickRate(json.optDouble("mistakeClickRate", config.getMistakeClickRate()));
            config.setBlackTimeDuration(json.optInt("blackTimeDuration", config.getBlackTimeDuration()));

            // The two reload counts sit in a nested "reload" object; if it is absent, both counts
            // keep their current values.
            JSONObject reloadJson = json.optJSONObject("reload");
            if (reloadJson != null) {
                config.setWifiReloadCount(reloadJson.optInt("wifi", config.getWifiReloadCount()));
                config.setOtherReloadCount(reloadJson.optInt("other", config.getOtherReloadCount()));
            }

            config.setAdValidDuration(json.optInt("adValidDuration", config.getAdValidDuration()));
            config.setLoadAdRate(json.optDouble("loadAdRate", config.getLoadAdRate()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutable holder for one placement's settings, created through createDefault and filled in by
     * loadConfig.
     */
    public static class AdConfig {

        /**
         * 误点率
         */
        private double mistakeClickRate;

        /**
         * 黑名单控制时长
         */
        private int blackTimeDuration;

        /**
         * wifi重新拉取次数
         */
        private int wifiReloadCount;

        /**
         * 其他网络重新拉取次数
         */
        private int otherReloadCount;

        /**
         * 广告失效时间
         */
        private int adValidDuration;

        /**
         * 拉取广告百分比
         */
        private double loadAdRate;

        /**
         * Fills every field with a fixed starting value before any JSON is merged; only the load
         * rate depends on the key.
         */
        public static AdConfig createDefault(int logKey) {
            AdConfig config = new AdConfig();
            config.setMistakeClickRate(0.02d);
            config.setBlackTimeDuration(86400);
            config.setWifiReloadCount(60);
            config.setOtherReloadCount(300);
            config.setAdValidDuration(60);
            // Key 80 starts with a load rate of 0 and every other key with 1, so key 80 keeps 0
            // unless its JSON supplies "loadAdRate".
            if (logKey == 80) {
                config.setLoadAdRate(0d);
            } else {
                config.setLoadAdRate(1d);
            }
            return config;
        }


        public double getMistakeClickRate() {
            return mistakeClickRate;
        }

        public void setMistakeClickRate(double mistakeClickRate) {
            this.mistakeClickRate = mistakeClickRate;
        }

        public int getBlackTimeDuration() {
            return blackTimeDuration;
        }

        public void setBlackTimeDuration(int blackTimeDuration) {
            this.blackTimeDuration = blackTimeDuration;
        }

        public int getWifiReloadCount() {
            return wifiReloadCount;
        }

        public void setWifiReloadCount(int wifiReloadCount) {
            this.wifiReloadCount = wifiReloadCount;
        }

        public int getOtherReloadCount() {
            return otherReloadCount;
        }

        public void setOtherReloadCount(int otherReloadCount) {
            this.otherReloadCount = otherReloadCount;
        }

        public int getAdValidDuration() {
            return adValidDuration;
        }

        public void setAdValidDuration(int adValidDuration) {
            this.adValidDuration = adValidDuration;
        }

        public double getLoadAdRate() {
            return loadAdRate;
        }

        public void setLoadAdRate(double loadAdRate) {
            this.loadAdRate = loadAdRate;
        }
    }

}
