/*
 * Holds the support phone number and the wx contact as read-only strings.
 */
package com.callelor.torrelia.entity;

/**
 * The technical support contacts.
 */
public class ContactsBean {

    private String phone;
    private String wx;

    public String getPhone() {
        return phone;
    }

    public String getWx() {
        return wx;
    }
}
