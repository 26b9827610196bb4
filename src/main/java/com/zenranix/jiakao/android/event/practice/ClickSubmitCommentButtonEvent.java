/*
 * Event carrying an int type code; the two constants supply the values 1 and 2 that callers pass
 * in.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class ClickSubmitCommentButtonEvent extends BaseEvent {
    public static final int TYPE_SEND_COMMENT = 2;
    public static final int TYPE_SHARE = 1;
    private int type;

    /**
     * Stores any int as given; nothing restricts it to TYPE_SHARE or TYPE_SEND_COMMENT.
     */
    public ClickSubmitCommentButtonEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
