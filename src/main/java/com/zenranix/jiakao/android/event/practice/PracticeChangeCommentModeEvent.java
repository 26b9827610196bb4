/*
 * Event with one boolean flag and no explicit constructor, so the flag starts false until
 * setCommentAvailable is called.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class PracticeChangeCommentModeEvent extends BaseEvent {
    private boolean commentAvailable;

    public boolean isCommentAvailable() {
        return this.commentAvailable;
    }

    public void setCommentAvailable(boolean commentAvailable) {
        this.commentAvailable = commentAvailable;
    }
}
