/*
 * Question sources with fixed int codes: Practice is 0, Exam is 1.
 */
package com.zenranix.jiakao.android.practice_statistics.data;

public enum QuestionType {
    Practice(0), Exam(1);
    public int type;

    QuestionType(int type) {
        this.type = type;
    }
}
