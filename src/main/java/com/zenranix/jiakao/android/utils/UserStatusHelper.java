package com.zenranix.jiakao.android.utils;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.database.PracticeStore;

/**
 * Whether the user really studies here: a "real" user is signed in or has practised at least 100
 * questions of the current bank, a "super real" one is signed in and has practised at least 500.
 * The live answers are computed on each call; refreshUserStatus stores them as flags.
 */
public class UserStatusHelper {

    private static final String PREFS = "user_status";
    private static final int REAL_USER_QUESTIONS = 100;
    private static final int SUPER_USER_QUESTIONS = 500;

    public static boolean isRealUser() {
        // A signed-in user skips the database count.
        return isSignedIn() || PracticeStore.countPracticedQuestions() >= REAL_USER_QUESTIONS;
    }

    public static boolean isSuperUser() {
        // A signed-out user skips the count. Every super user is also a real user.
        return isSignedIn() && PracticeStore.countPracticedQuestions() >= SUPER_USER_QUESTIONS;
    }

    /**
     * Stored flags read false until refreshUserStatus has run, and they can lag behind the live
     * answers.
     */
    public static boolean readRealUserFlag() {
        return MiscUtils.getBooleanPreference(PREFS, "real_user", false);
    }

    public static boolean readSuperUserFlag() {
        return MiscUtils.getBooleanPreference(PREFS, "super_user", false);
    }

    /**
     * Stores the live answers, on a worker thread since they count in the database.
     */
    public static void refreshUserStatus() {
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                // These are two separate writes, so a reader may see the new real flag next to the
                // old super flag.
                MiscUtils.putBooleanPreference(PREFS, "real_user", isRealUser());
                MiscUtils.putBooleanPreference(PREFS, "super_user", isSuperUser());
            }
        });
    }

    private static boolean isSignedIn() {
        return AccountManager.getInstance().getCurrentUser() != null;
    }
}
