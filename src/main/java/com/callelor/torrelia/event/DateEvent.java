/*
 * Carries a date string in a public field set by the constructor.
 */
package com.callelor.torrelia.event;

public class DateEvent {
    public String date;

    public DateEvent(String date) {
        this.date = date;
    }
}
