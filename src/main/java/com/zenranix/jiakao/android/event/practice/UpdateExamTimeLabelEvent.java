/*
 * Event carrying a time string, given either in the constructor or later through the setter.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class UpdateExamTimeLabelEvent extends BaseEvent {
    private String timeValue;

    /**
     * Leaves timeValue null until setTimeValue is called.
     */
    public UpdateExamTimeLabelEvent() {
    }

    public UpdateExamTimeLabelEvent(String timeValue) {
        this.timeValue = timeValue;
    }

    public String getTimeValue() {
        return this.timeValue;
    }

    public void setTimeValue(String timeValue) {
        this.timeValue = timeValue;
    }
}
