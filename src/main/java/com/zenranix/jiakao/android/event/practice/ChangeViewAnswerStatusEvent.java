/*
 * Mutable event that bundles a view-answer flag with a question id and a practice id. The fields
 * can be set all at once through the full constructor or one by one through the setters.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class ChangeViewAnswerStatusEvent extends BaseEvent {
    private int questionId;
    private String practiceId;
    private boolean viewAnswer;

    /**
     * Leaves viewAnswer false, questionId 0 and practiceId null until the setters are called.
     */
    public ChangeViewAnswerStatusEvent() {
    }

    public ChangeViewAnswerStatusEvent(boolean viewAnswer, int questionId, String practiceId) {
        this.viewAnswer = viewAnswer;
        this.questionId = questionId;
        this.practiceId = practiceId;
    }

    public boolean isViewAnswer() {
        return this.viewAnswer;
    }

    public void setViewAnswer(boolean viewAnswer) {
        this.viewAnswer = viewAnswer;
    }

    public int getQuestionId() {
        return this.questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public String getPracticeId() {
        return this.practiceId;
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }
}
