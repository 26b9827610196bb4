package com.zenranix.jiakao.android.jupiter.subject;

import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.data.MyApplication;

/**
 * Keeps the user's last subject status in preferences; unsigned until one is recorded.
 */
public class SubjectStatusStore {

    private static final String PREFS = "subject_status";
    private static final String KEY_STATUS = "/user/drive_licence/subject_status";

    public static SubjectStatus getLastSubjectStatus() {
        int index = MiscUtils.getIntPreference(PREFS, KEY_STATUS, 0);
        SubjectStatus[] all = SubjectStatus.values();
        // Ordinal 0 and any stored ordinal outside the enum's range both read back as unsigned.
        return index > 0 && index < all.length ? all[index] : SubjectStatus.unsigned;
    }

    static void saveSubjectStatus(SubjectStatus status) {
        // The enum's ordinal is what gets stored, so reordering SubjectStatus constants changes
        // the meaning of values already saved.
        MiscUtils.putIntPreference(PREFS, KEY_STATUS, status.ordinal());
    }

    /**
     * On leaving the home screen the subject tab the user was on becomes the stored status. The
     * licence tab (5000) leaves it as it is.
     */
    public static void syncStatusOnExit() {
        SubjectStatus status;
        switch (MyApplication.getInstance().getSettings().getQuestionStyle()) {
            case 100:
                status = SubjectStatus.kemu1;
                break;
            case 3000:
                status = SubjectStatus.kemu2;
                break;
            case 4000:
                status = SubjectStatus.kemu3;
                break;
            case 200:
                status = SubjectStatus.kemu4;
                break;
            // Any other style, including the licence tab's 5000, returns here without writing
            // anything.
            default:
                return;
        }
        saveSubjectStatus(status);
    }
}
