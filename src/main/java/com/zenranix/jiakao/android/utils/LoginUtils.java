/*
 * Starts account login from an activity, but when no network is available it shows a toast and
 * returns instead.
 */
package com.zenranix.jiakao.android.utils;

import android.app.Activity;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.api.data.CheckType;
import cn.mucang.android.core.utils.MiscUtils;

public class LoginUtils {
    public static void login(Activity activity) {
        if (!MiscUtils.isNetworkAvailable()) {
            MiscUtils.showToast("当前无网络，登录失败！");
            return;
        }
        AccountManager.getInstance().login(activity, CheckType.FALSE, 0, "驾考登录");
    }
}
