/*
 * Publishes the user's current subject to Jupiter under one path. The single instance is built
 * lazily, and building it creates the named Jupiter manager with a data provider and a handler, so
 * this setup happens at most once per process. Both report the ordinal read from
 * SubjectStatusStore; the provider also reports the value it saw at its previous load.
 */
package com.zenranix.jiakao.android.jupiter.subject;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.jupiter.JupiterDataProvider;
import cn.mucang.android.jupiter.JupiterFactory;
import cn.mucang.android.jupiter.JupiterHandler;
import cn.mucang.android.jupiter.JupiterManager;
import cn.mucang.android.jupiter.JupiterResult;
import cn.mucang.android.jupiter.model.JupiterAction;
import cn.mucang.android.jupiter.model.JupiterConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the subject status (SubjectStatus ordinal, 0 = unsigned) as a Jupiter user property.
 */
public class SubjectStatusManager {

    private static final String PATH = "/user/drive_licence/subject_status";
    private static SubjectStatusManager instance;

    /**
     * Synchronized, so concurrent first calls cannot create two managers under the same name.
     */
    public static synchronized SubjectStatusManager getInstance() {
        if (instance == null) {
            instance = new SubjectStatusManager();
        }
        return instance;
    }

    private SubjectStatusManager() {
        JupiterConfig config = new JupiterConfig();
        config.addDescription(PATH, "当前所在科目");
        JupiterManager jupiterManager = JupiterFactory.getInstance().createManager("subject_jupiter_name",
                new JupiterDataProvider() {
                    // Writes coming from Jupiter are dropped; the status itself lives in
                    // SubjectStatusStore.
                    @Override
                    public void save(String user, Map<String, JupiterResult.Property> properties) {
                    }

                    @Override
                    public Map<String, JupiterResult.Property> load(String user) {
                        // Pairs the current value with the one seen by the previous load.
                        int status = SubjectStatusStore.getLastSubjectStatus().ordinal();
                        // The previous value is kept in preferences and overwritten right away: at
                        // kemu2 (ordinal 2) with no earlier load, the property carries 2 and 0; a
                        // second load with no change carries 2 and 2.
                        int loaded = MiscUtils.getIntPreference("subject_status", PATH + "_loaded", 0);
                        MiscUtils.putIntPreference("subject_status", PATH + "_loaded", status);
                        Map<String, JupiterResult.Property> result = new HashMap<>();
                        result.put(PATH, new JupiterResult.Property(PATH, String.valueOf(status),
                                String.valueOf(loaded), false, false));
                        return result;
                    }
                }, config);
        jupiterManager.registerHandler(new JupiterHandler<JupiterAction>() {
            @Override
            public boolean interested(String actionName) {
                return PATH.equals(actionName);
            }

            @Override
            public void handle(JupiterAction action, JupiterResult result) {
                result.putInt(PATH, SubjectStatusStore.getLastSubjectStatus().ordinal(), false);
            }
        });
    }
}
