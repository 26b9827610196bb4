/*
 * Answers the sign-up-school Jupiter query with whether the user has a school id set.
 */
package com.zenranix.jiakao.android.jupiter.signup;

import cn.mucang.android.jupiter.JupiterHandler;
import cn.mucang.android.jupiter.JupiterResult;
import cn.mucang.android.jupiter.model.JupiterAction;

/**
 * 预约报名Handler
 */
public class SignUpSchoolHandler implements JupiterHandler {

    @Override
    public void handle(JupiterAction androidQueryAction, JupiterResult androidQueryFuture) {
        // The cast assumes a SignUpSchoolAction; any other JupiterAction subtype throws
        // ClassCastException.
        handleSignUpSchool((SignUpSchoolAction) androidQueryAction, androidQueryFuture);
    }

    @Override
    public boolean interested(String s) {
        // Matches only the exact sign-up-school path.
        return "/user/drive_licence/sign_up_school".equals(s);
    }

    public void handleSignUpSchool(SignUpSchoolAction signUpSchoolAction, JupiterResult androidQueryFuture) {
        androidQueryFuture.putBoolean(signUpSchoolAction.name, SignUpSchoolManager.hasSignedUpSchool());
    }
}
