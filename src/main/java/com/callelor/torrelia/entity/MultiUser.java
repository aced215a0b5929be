package com.callelor.torrelia.entity;

/**
 * One of several accounts sharing a mobile number: id, role label and company.
 */
public class MultiUser {

    private int id;
    private String role;
    private String company;

    public int getId() {
        return id;
    }

    public String getRole() {
        return role;
    }

    public String getCompany() {
        return company;
    }
}
