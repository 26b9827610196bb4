/*
 * Sets up the Jupiter manager for the sign-up-school feature and decides that feature's value. The
 * constructor's init creates a manager named jiaxiao_jupiter_name, backed by SignUpSchoolProvider
 * and a one-path config, then registers SignUpSchoolHandler. registerAction adds the action itself
 * as a separate later step.
 */
package com.zenranix.jiakao.android.jupiter.signup;

import cn.mucang.android.jupiter.JupiterFactory;
import cn.mucang.android.jupiter.JupiterManager;
import cn.mucang.android.jupiter.model.JupiterConfig;

import com.zenranix.jiakao.android.data.MyApplication;

/**
 * 管理预约报名模块
 */
public class SignUpSchoolManager {

    private static SignUpSchoolManager instance;
    private JupiterManager jupiterManager;

    /**
     * Creates the instance on first call, so init runs once; later calls reuse it.
     */
    public static SignUpSchoolManager getInstance() {
        if (instance == null) {
            instance = new SignUpSchoolManager();
        }
        return instance;
    }

    private SignUpSchoolManager() {
        init();
    }

    private void init() {
        SignUpSchoolProvider jupiterDataProvider = new SignUpSchoolProvider();
        jupiterManager = JupiterFactory.getInstance().createManager("jiaxiao_jupiter_name", jupiterDataProvider, createJupiterConfig());
        jupiterManager.registerHandler(new SignUpSchoolHandler());
    }

    public static boolean hasSignedUpSchool() {
        // A stored school id above 0 counts as signed up; 0 or less does not.
        return MyApplication.getInstance().getSettings().getSchoolId() > 0;
    }

    /**
     * 将预约报名模块注册到Jupiter上
     */
    public void registerAction() {
        // Registration is skipped if init left no manager.
        if (jupiterManager != null) {
            jupiterManager.registerAction(new SignUpSchoolAction());
        }
    }

    private static JupiterConfig createJupiterConfig() {
        JupiterConfig jupiterConfig = new JupiterConfig();
        jupiterConfig.addDescription("/user/drive_licence/sign_up_school", "是否报考了驾校");
        return jupiterConfig;
    }
}
