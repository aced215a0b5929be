package com.callelor.torrelia.entity;

/**
 * A company that pays settlements.
 */
public class PayCompany {

    private int id;
    private String company;

    public int getId() {
        return id;
    }

    public String getCompany() {
        return company;
    }
}
