package com.callelor.torrelia.entity;

/**
 * A third-party payment account (Alipay or WeChat) row.
 */
public class PaymentAccountThird {

    private int type;
    private String account;

    public PaymentAccountThird(int type, String account) {
        this.type = type;
        this.account = account;
    }

    public int getType() {
        return type;
    }

    public String getAccount() {
        return account;
    }
}
