/*
 * Event carrying a question id; the field is package-private, so code in the same package can read
 * or change it directly.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class ShowCommentEvent extends BaseEvent {
    int questionId;

    public ShowCommentEvent(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionId() {
        return this.questionId;
    }
}
