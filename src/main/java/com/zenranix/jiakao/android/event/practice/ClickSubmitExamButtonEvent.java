/*
 * Marker event with no state, identified purely by its class.
 */
package com.zenranix.jiakao.android.event.practice;

import com.zenranix.jiakao.android.event.BaseEvent;

public class ClickSubmitExamButtonEvent extends BaseEvent {
}
