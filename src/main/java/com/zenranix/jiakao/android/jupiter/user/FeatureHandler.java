/*
 * Answers Jupiter queries for the four user-feature paths with live values: the real-user and
 * super-user flags from UserStatusHelper and the practiced and mastered question counts from
 * PracticeStore.
 */
package com.zenranix.jiakao.android.jupiter.user;

import cn.mucang.android.jupiter.JupiterHandler;
import cn.mucang.android.jupiter.JupiterResult;
import cn.mucang.android.jupiter.model.JupiterAction;

import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.utils.UserStatusHelper;

/**
 * 用户特征Handler实现.
 */
public class FeatureHandler implements JupiterHandler<JupiterAction> {
    @Override
    public boolean interested(String actionName) {
        // Accepts exactly these four paths and declines any other name.
        return ("/user/features/is_real_jiakao_user".equals(actionName))
                || "/user/features/is_super_real_jiakao_user".equals(actionName)
                || "/user/features/questions_done".equals(actionName)
                || "/user/features/questions_correct".equals(actionName);
    }

    @Override
    public void handle(JupiterAction action, JupiterResult result) {
        // Dispatches on the action name; a name outside the four paths puts nothing into the
        // result.
        String actionName = action.name;
        if ("/user/features/is_real_jiakao_user".equals(actionName)) {
            result.putBoolean("/user/features/is_real_jiakao_user", UserStatusHelper.isRealUser());
        } else if ("/user/features/is_super_real_jiakao_user".equals(actionName)) {
            result.putBoolean("/user/features/is_super_real_jiakao_user", UserStatusHelper.isSuperUser());
        } else if ("/user/features/questions_done".equals(actionName)) {
            // Counted at query time, not read from the values FeatureDataProvider stored.
            result.putInt("/user/features/questions_done",
                    PracticeStore.countPracticedQuestions(), false);
        } else if ("/user/features/questions_correct".equals(actionName)) {
            result.putInt("/user/features/questions_correct",
                    PracticeStore.countMasteredQuestions(), false);
        }
    }
}
