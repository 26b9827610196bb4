/*
 * Owns the Jupiter manager for user features. The first getInstance call creates the singleton,
 * whose init creates a manager named user_jupiter_name. That manager is backed by
 * FeatureDataProvider, described by a config listing the four feature paths, and has
 * FeatureHandler registered to answer them. registerActions later adds the four feature actions
 * and needs init to have set jupiterManager first.
 */
package com.zenranix.jiakao.android.jupiter.user;

import cn.mucang.android.jupiter.JupiterFactory;
import cn.mucang.android.jupiter.JupiterManager;
import cn.mucang.android.jupiter.model.JupiterConfig;

import com.zenranix.jiakao.android.jupiter.userfeature.CorrectQuestionsFeature;
import com.zenranix.jiakao.android.jupiter.userfeature.DoneQuestionsFeature;
import com.zenranix.jiakao.android.jupiter.userfeature.RealJiakaoUserFeature;
import com.zenranix.jiakao.android.jupiter.userfeature.SuperRealJiakaoUserFeature;

/**
 * 用于管理用户Feature
 */
public class FeatureManager {

    private static FeatureManager instance;
    private JupiterManager jupiterManager;

    /**
     * Creates the instance on first use and returns the same object afterwards, so init runs once.
     */
    public static FeatureManager getInstance() {
        if (instance == null) {
            instance = new FeatureManager();
        }
        return instance;
    }

    /**
     * 注册用户特征
     */
    public void registerActions() {
        // Registration is skipped if the manager was never created.
        if (jupiterManager != null) {
            jupiterManager.registerAction(new RealJiakaoUserFeature());
            jupiterManager.registerAction(new SuperRealJiakaoUserFeature());
            jupiterManager.registerAction(new DoneQuestionsFeature());
            jupiterManager.registerAction(new CorrectQuestionsFeature());
        }
    }

    private FeatureManager() {
        init();
    }

    private void init() {
        FeatureDataProvider jupiterDataProvider = new FeatureDataProvider();
        jupiterManager = JupiterFactory.getInstance().createManager("user_jupiter_name", jupiterDataProvider, createJupiterConfig());
        jupiterManager.registerHandler(new FeatureHandler());
    }

    /**
     * Maps each feature path to a readable label.
     */
    private static JupiterConfig createJupiterConfig() {
        JupiterConfig jupiterConfig = new JupiterConfig();
        jupiterConfig.addDescription("/user/features/is_real_jiakao_user", "是不是真实用户");
        jupiterConfig.addDescription("/user/features/is_super_real_jiakao_user", "是不是超级用户");
        jupiterConfig.addDescription("/user/features/questions_done", "用户全部做题数");
        jupiterConfig.addDescription("/user/features/questions_correct", "用户做对题数");
        return jupiterConfig;
    }
}
