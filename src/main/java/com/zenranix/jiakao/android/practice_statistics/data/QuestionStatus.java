/*
 * Answer outcomes with fixed int codes: Error is 0, Right is 1.
 */
package com.zenranix.jiakao.android.practice_statistics.data;

public enum QuestionStatus {
    Error(0), Right(1);
    public int status;

    QuestionStatus(int status) {
        this.status = status;
    }
}
