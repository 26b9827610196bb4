package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

/**
 * Asks every question panel except the one showing this question to hide its comments; 0 hides
 * them on all panels.
 */
public class HideCommentEvent extends BaseEvent {
    /**
     * Fixed at construction; the same event object reaches every panel on the bus.
     */
    private int questionId;

    public HideCommentEvent(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionId() {
        return this.questionId;
    }
}
