/*
 * Pairs a question id with its QuestionType and QuestionStatus, read back through getters; the
 * no-argument constructor leaves the id at 0 and both enums null.
 */
package com.zenranix.jiakao.android.practice_statistics.data;

public class QuestionRecord {
    int questionId;
    QuestionType type;
    QuestionStatus status;

    public QuestionRecord() {
    }

    public QuestionRecord(int questionId, QuestionType type, QuestionStatus status) {
        this.questionId = questionId;
        this.type = type;
        this.status = status;
    }

    public int getQuestionId() {
        return questionId;
    }

    public QuestionType getType() {
        return type;
    }

    public QuestionStatus getStatus() {
        return status;
    }
}
