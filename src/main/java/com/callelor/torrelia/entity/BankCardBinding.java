/*
 * Carries one bank card binding as a fixed value. The constructor sets all six fields and only
 * getters follow, so a changed card needs a new object.
 */
package com.callelor.torrelia.entity;

import java.io.Serializable;

/**
 * The bank card sent, as JSON, with the profile update key "bank".
 */
public class BankCardBinding implements Serializable {

    private String name;
    private String card_no;
    private String phone;
    private String bank_name;
    private String branch_name;
    private String bank_id;

    /**
     * Every value is a String, bank_id included. The argument order is name, card number, phone,
     * bank name, branch name, bank id; swapping two of them still compiles but puts the values in
     * the wrong fields.
     */
    public BankCardBinding(String name, String card_no, String phone, String bank_name, String branch_name,
                           String bank_id) {
        this.name = name;
        this.card_no = card_no;
        this.phone = phone;
        this.bank_name = bank_name;
        this.branch_name = branch_name;
        this.bank_id = bank_id;
    }

    public String getName() {
        return name;
    }

    public String getCard_no() {
        return card_no;
    }

    public String getPhone() {
        return phone;
    }

    public String getBank_name() {
        return bank_name;
    }

    public String getBranch_name() {
        return branch_name;
    }
}
