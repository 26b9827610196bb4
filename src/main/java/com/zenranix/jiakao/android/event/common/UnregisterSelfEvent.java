/*
 * Data-free event subclass; only its type distinguishes it from others.
 */
package com.zenranix.jiakao.android.event.common;

import com.zenranix.jiakao.android.event.BaseEvent;

public class UnregisterSelfEvent extends BaseEvent {
}
