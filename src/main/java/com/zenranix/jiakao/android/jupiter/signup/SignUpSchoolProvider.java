/*
 * Supplies the sign-up-school property. Each load pairs the current hasSignedUpSchool value with
 * the flag stored by the previous load, then stores the current value for the next load.
 */
package com.zenranix.jiakao.android.jupiter.signup;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.jupiter.JupiterDataProvider;
import cn.mucang.android.jupiter.JupiterResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 预约报名模块数据管理
 */
public class SignUpSchoolProvider implements JupiterDataProvider {

    @Override
    public void save(String s, Map<String, JupiterResult.Property> map) {
    }

    @Override
    public Map<String, JupiterResult.Property> load(String s) {
        Map<String, JupiterResult.Property> resultMap = new HashMap<>();
        boolean hasSignedUpSchool = SignUpSchoolManager.hasSignedUpSchool();
        // The stored flag is read before the save below, so it is the last load's value, false by
        // default: signing up after an earlier unsigned load gives current true with stored false.
        JupiterResult.Property action = new JupiterResult.Property("/user/drive_licence/sign_up_school", String.valueOf(hasSignedUpSchool),
                String.valueOf(loadSignUpFlag()), false);
        saveSignUpFlag(hasSignedUpSchool);
        resultMap.put("/user/drive_licence/sign_up_school", action);
        return resultMap;
    }

    private void saveSignUpFlag(boolean hasSignUp) {
        MiscUtils.putBooleanPreference("new_questions_first_login",
                "/user/drive_licence/sign_up_school", hasSignUp);
    }

    private boolean loadSignUpFlag() {
        return MiscUtils.getBooleanPreference("new_questions_first_login",
                "/user/drive_licence/sign_up_school", false);
    }
}
