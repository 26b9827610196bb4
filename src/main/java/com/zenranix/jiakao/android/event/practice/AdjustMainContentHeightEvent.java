/*
 * Immutable event carrying one integer height, fixed at construction and read back through its
 * getter; no unit or range is checked.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class AdjustMainContentHeightEvent extends BaseEvent {
    private int totalHeight;

    public AdjustMainContentHeightEvent(int totalHeight) {
        this.totalHeight = totalHeight;
    }

    public int getTotalHeight() {
        return this.totalHeight;
    }
}
