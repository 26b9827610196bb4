/*
 * Supplies the four user-feature properties to the Jupiter manager that FeatureManager creates.
 * Each load reads the current real-user and super-user flags from UserStatusHelper and the
 * practiced and mastered counts from PracticeStore. It pairs each with the value stored by the
 * previous load, then stores the current values for the next one. Stored values sit in the
 * new_questions_first_login preference group under the same path keys as the properties, next to
 * the sign-up flag.
 */
package com.zenranix.jiakao.android.jupiter.user;

import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.jupiter.JupiterDataProvider;
import cn.mucang.android.jupiter.JupiterResult;

import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.utils.UserStatusHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户特征数据管理.
 */
public class FeatureDataProvider implements JupiterDataProvider {

    @Override
    public void save(String user, Map<String, JupiterResult.Property> featureMap) {
        // Only logs; values are stored during load instead.
        LogUtils.i("tester", "save: " + user);
    }

    @Override
    public Map<String, JupiterResult.Property> load(String user) {
        LogUtils.i("tester", "load" + user);
        Map<String, JupiterResult.Property> resultMap = new HashMap<>();
        boolean isRealUser = UserStatusHelper.readRealUserFlag();
        boolean isSuperUser = UserStatusHelper.readSuperUserFlag();
        // Counts come straight from PracticeStore at each load.
        int PracticedQuestionCount = PracticeStore.countPracticedQuestions();
        int CorrectPracticedQuestionCount = PracticeStore.countMasteredQuestions();
        // Each property carries the current value and the value saved last time; on the first load
        // the stored side is the default false or 0.
        JupiterResult.Property realUserProperty = new JupiterResult.Property("/user/features/is_real_jiakao_user", String.valueOf(isRealUser),
                String.valueOf(loadRealUserFlag()), false);
        JupiterResult.Property superRealUserProperty = new JupiterResult.Property("/user/features/is_super_real_jiakao_user", String.valueOf(isSuperUser),
                String.valueOf(loadSuperRealUserFlag()), false);
        JupiterResult.Property questionsDoneProperty = new JupiterResult.Property("/user/features/questions_done", String.valueOf(PracticedQuestionCount),
                String.valueOf(loadQuestionsDone()), false, false);
        JupiterResult.Property questionsCorrectProperty = new JupiterResult.Property("/user/features/questions_correct", String.valueOf(CorrectPracticedQuestionCount),
                String.valueOf(loadQuestionsCorrect()), false, false);
        resultMap.put("/user/features/is_real_jiakao_user", realUserProperty);
        resultMap.put("/user/features/is_super_real_jiakao_user", superRealUserProperty);
        resultMap.put("/user/features/questions_done", questionsDoneProperty);
        resultMap.put("/user/features/questions_correct", questionsCorrectProperty);

        // Saved only after every property has read its old value, so each compares against the
        // previous load: counts of 30 then 42 over two loads give stored sides 0 and then 30.
        saveRealUserFlag(isRealUser);
        saveSuperRealUserFlag(isSuperUser);
        saveQuestionsDone(PracticedQuestionCount);
        saveQuestionsCorrect(CorrectPracticedQuestionCount);
        return resultMap;
    }

    private void saveRealUserFlag(boolean isRealUser) {
        MiscUtils.putBooleanPreference("new_questions_first_login",
                "/user/features/is_real_jiakao_user", isRealUser);
    }

    private boolean loadRealUserFlag() {
        return MiscUtils.getBooleanPreference("new_questions_first_login",
                "/user/features/is_real_jiakao_user", false);
    }

    private void saveSuperRealUserFlag(boolean isSuperRealUser) {
        MiscUtils.putBooleanPreference("new_questions_first_login",
                "/user/features/is_super_real_jiakao_user", isSuperRealUser);
    }

    private boolean loadSuperRealUserFlag() {
        return MiscUtils.getBooleanPreference("new_questions_first_login",
                "/user/features/is_super_real_jiakao_user", false);
    }

    private void saveQuestionsDone(int questionDoneCounts) {
        MiscUtils.putIntPreference("new_questions_first_login",
                "/user/features/questions_done", questionDoneCounts);
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    private int loadQuestionsDone() {
        return MiscUtils.getIntPreference("new_questions_first_login",
                "/user/features/questions_done", 0);
    }

    private void saveQuestionsCorrect(int questionCorrectCounts) {
        MiscUtils.putIntPreference("new_questions_first_login",
                "/user/features/questions_correct", questionCorrectCounts);
    }

    private int loadQuestionsCorrect() {
        return MiscUtils.getIntPreference("new_questions_first_login",
                "/user/features/questions_correct", 0);
    }
}
