/*
 * Holds the mutable answer-card entry of one question, with plain getters and setters and no
 * checks on the values.
 */
package com.zenranix.jiakao.android.data;

/**
 * The answer-card state of one question: its counts and the last answer given.
 */
public class AnswerCardData {

    private int questionId;
    private int rightCount;
    private int errorCount;
    private boolean lastError;
    private int answerIndex;

    /**
     * Leaves every field at zero or false, questionId included; the other constructor sets only
     * the id, so both counts start at 0 and lastError at false.
     */
    public AnswerCardData() {
    }

    public AnswerCardData(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public boolean isLastError() {
        return lastError;
    }

    public void setLastError(boolean lastError) {
        this.lastError = lastError;
    }

    public int getAnswerIndex() {
        return answerIndex;
    }

    /**
     * Stored as given; nothing here bounds the index.
     */
    public void setAnswerIndex(int answerIndex) {
        this.answerIndex = answerIndex;
    }
}
