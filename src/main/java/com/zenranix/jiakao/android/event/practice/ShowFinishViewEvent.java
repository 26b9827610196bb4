/*
 * Immutable event carrying the current question id, supplied once in the constructor and read back
 * through its getter.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class ShowFinishViewEvent extends BaseEvent {
    private int currentQuestionId;

    public ShowFinishViewEvent(int currentQuestionId) {
        this.currentQuestionId = currentQuestionId;
    }

    public int getCurrentQuestionId() {
        return this.currentQuestionId;
    }
}
