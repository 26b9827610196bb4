/*
 * Empty supertype shared by the event classes here, holding no data or behavior.
 */
package com.zenranix.jiakao.android.event;

public class BaseEvent {
}
