// Stand-in for the push SDK: no push server; the push settings are stored in SharedPreferences.
package cn.mucang.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import cn.mucang.android.core.config.AppRuntime;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private PushConfig config;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized PushConfig getPushConfig() {
        if (config == null) {
            config = new PushConfig(prefs());
        }
        return config;
    }

    /** Stores the current config. */
    public void applyConfig() {
        getPushConfig().save(prefs());
    }

    private static SharedPreferences prefs() {
        return AppRuntime.getContext().getSharedPreferences("push_config", Context.MODE_PRIVATE);
    }

    public static class PushConfig {

        private boolean notify;
        private boolean sound;
        private boolean vibrate;
        private boolean light;
        private int startHour;
        private int startMinute;
        private int endHour;
        private int endMinute;

        PushConfig(SharedPreferences sp) {
            setOptions(sp.getBoolean("notify", true), sp.getBoolean("sound", true), sp.getBoolean("vibrate", true),
                    sp.getBoolean("light", true), sp.getInt("start_hour", 0), sp.getInt("start_minute", 0),
                    sp.getInt("end_hour", 23), sp.getInt("end_minute", 59));
        }

        public void setOptions(boolean notify, boolean sound, boolean vibrate, boolean light,
                               int startHour, int startMinute, int endHour, int endMinute) {
            this.notify = notify;
            this.sound = sound;
            this.vibrate = vibrate;
            this.light = light;
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endMinute;
        }

        void save(SharedPreferences sp) {
            sp.edit().putBoolean("notify", notify).putBoolean("sound", sound).putBoolean("vibrate", vibrate)
                    .putBoolean("light", light).putInt("start_hour", startHour).putInt("start_minute", startMinute)
                    .putInt("end_hour", endHour).putInt("end_minute", endMinute).apply();
        }
    }
}
