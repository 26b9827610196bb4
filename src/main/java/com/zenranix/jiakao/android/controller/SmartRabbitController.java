/*
 * Holds messages for the assistant character in a first-in, first-out queue; showMessage only
 * appends to it.
 */
package com.zenranix.jiakao.android.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class SmartRabbitController {

    /**
     * LinkedBlockingQueue has no capacity limit, so offer always succeeds for a non-null message
     * and throws on null.
     */
    private Queue<SmartRabbitMessage> messageQueue = new LinkedBlockingQueue<>();
    private List<Object> pendingItems = new ArrayList<>();
    private Random random = new Random();

    public enum RabbitDataType {
        MESSAGE_ONLY,
        MESSAGE_AND_ACTION,
    }

    public static class SmartRabbitMessage {
        String message;

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public void showMessage(SmartRabbitMessage smartMessage) {
        messageQueue.offer(smartMessage);
    }

}
