/*
 * Immutable event holding one boolean flag, set in the constructor and read through its only
 * getter; nothing can change it afterward.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class ChangeProgressBarVisibilityEvent extends BaseEvent {
    private boolean visiable;

    public ChangeProgressBarVisibilityEvent(boolean visiable) {
        this.visiable = visiable;
    }

    public boolean isVisiable() {
        return this.visiable;
    }
}
