/*
 * Jupiter action named by the sign-up-school path; only this package can construct it.
 */
package com.zenranix.jiakao.android.jupiter.signup;

import cn.mucang.android.jupiter.model.JupiterAction;

/**
 * 用于定义预约报名 Action
 */
public class SignUpSchoolAction extends JupiterAction {

    protected SignUpSchoolAction() {
        super("/user/drive_licence/sign_up_school");
    }
}
