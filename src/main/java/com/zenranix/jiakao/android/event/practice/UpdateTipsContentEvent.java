/*
 * Immutable event carrying one content string; a null passed in is stored and returned unchanged.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class UpdateTipsContentEvent extends BaseEvent {
    private String content;

    public UpdateTipsContentEvent(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }
}
