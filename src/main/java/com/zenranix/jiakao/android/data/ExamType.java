/*
 * Lists the exam modes, each tied to a fixed lowercase name string returned by getExamName.
 */
package com.zenranix.jiakao.android.data;

import java.io.Serializable;

public enum ExamType implements Serializable {
    NORMAL_REAL_EXAM("normal_real_exam"),
    NORMAL_UNDONE_FIRST_EXAM("normal_undone_first_exam"),
    VIP_REAL_EXAM("vip_real_exam"),
    VIP_UNDONE_FIRST_EXAM("vip_undone_first_exam"),
    INTELLIGENT_EXAM("intelligent_exam")
    ;
    /**
     * Set only by the constructor, so each constant's name never changes.
     */
    private String examName;

    private ExamType(String s) {
        this.examName = s;
    }

    public String getExamName() {
        return examName;
    }
}
