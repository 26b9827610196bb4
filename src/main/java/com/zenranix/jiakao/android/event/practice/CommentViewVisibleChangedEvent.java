/*
 * Immutable event with a single boolean visibility flag, set in the constructor and read through
 * its getter; it cannot change afterward.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class CommentViewVisibleChangedEvent extends BaseEvent {
    private boolean commentViewVisible;

    public CommentViewVisibleChangedEvent(boolean commentViewVisible) {
        this.commentViewVisible = commentViewVisible;
    }

    public boolean isCommentViewVisible() {
        return this.commentViewVisible;
    }
}
