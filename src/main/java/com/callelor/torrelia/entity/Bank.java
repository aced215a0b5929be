package com.callelor.torrelia.entity;

/**
 * A bank the user can bind a card of.
 */
public class Bank {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
