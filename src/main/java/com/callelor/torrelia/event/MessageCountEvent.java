/*
 * Carries a message count as a public int set by the constructor.
 */
package com.callelor.torrelia.event;

public class MessageCountEvent {
    public int count;

    public MessageCountEvent(int count) {
        this.count = count;
    }
}
