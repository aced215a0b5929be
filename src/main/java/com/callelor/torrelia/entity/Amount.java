/*
 * Holds an account's money figures as Gson reads them from JSON. @SerializedName maps the
 * snake_case keys onto camelCase fields. The getters and setters only read and write those fields,
 * with no checks or arithmetic.
 */
package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

public class Amount {

    /**
     * The close time stays a raw string, and nothing here parses or formats it.
     */
    @SerializedName("close_time")
    private String closeTime;
    /**
     * This field has no annotation, so Gson matches it to the JSON key "amount" by the field name.
     */
    private double amount;
    @SerializedName("usable_amount")
    private double usableAmount;
    @SerializedName("cashed_amount")
    private double cashedAmount;
    @SerializedName("cashing_amount")
    private double cashingAmount;

    public String getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getUsableAmount() {
        return usableAmount;
    }

    public void setUsableAmount(double usableAmount) {
        this.usableAmount = usableAmount;
    }

    public double getCashedAmount() {
        return cashedAmount;
    }

    public void setCashedAmount(double cashedAmount) {
        this.cashedAmount = cashedAmount;
    }

    public double getCashingAmount() {
        return cashingAmount;
    }

    public void setCashingAmount(double cashingAmount) {
        this.cashingAmount = cashingAmount;
    }
}
