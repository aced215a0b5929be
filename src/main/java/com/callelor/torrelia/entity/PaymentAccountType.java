package com.callelor.torrelia.entity;

/**
 * A section title row of the payment accounts list.
 */
public class PaymentAccountType {

    private String title;

    public PaymentAccountType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
