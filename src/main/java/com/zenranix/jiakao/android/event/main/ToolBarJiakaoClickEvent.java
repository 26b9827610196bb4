/*
 * Empty marker event with no state, identified purely by its type.
 */
package com.zenranix.jiakao.android.event.main;

import com.zenranix.jiakao.android.event.BaseEvent;

public class ToolBarJiakaoClickEvent extends BaseEvent {
}
