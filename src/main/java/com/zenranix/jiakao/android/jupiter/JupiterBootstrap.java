/*
 * Touches three manager singletons, creating each on first call; the feature and sign-up managers
 * create their Jupiter managers and register handlers while being constructed.
 */
package com.zenranix.jiakao.android.jupiter;

import com.zenranix.jiakao.android.jupiter.signup.SignUpSchoolManager;
import com.zenranix.jiakao.android.jupiter.subject.SubjectStatusManager;
import com.zenranix.jiakao.android.jupiter.user.FeatureManager;

/**
 * 用于对Jupiter模块进行初始化.
 */
public class JupiterBootstrap {

    /**
     * 调用Jupiter的各个功能模块进行初始化
     */
    public static void initModules() {
        // 用户属性模块初始化
        FeatureManager.getInstance();

        // 用于支持预约报名模块的 Jupiter支持
        SignUpSchoolManager.getInstance();

        // Calling getInstance is enough; the returned instance is not kept.
        SubjectStatusManager.getInstance();
    }
}
