/*
 * Immutable event carrying one int position fixed at construction; no bounds are checked here.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class OnClickCardViewItemEvent extends BaseEvent {
    private int position;

    public OnClickCardViewItemEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }
}
