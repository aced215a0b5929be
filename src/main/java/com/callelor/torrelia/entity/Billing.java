/*
 * Holds one page of a paged bill list. total counts the bills across all pages, while list holds
 * only this page's BillingModel rows, so total can be larger than list.size().
 */
package com.callelor.torrelia.entity;

import java.util.List;

/**
 * One page of withdrawal bills.
 */
public class Billing {

    private int total;
    private List<BillingModel> list;

    public int getTotal() {
        return total;
    }

    public List<BillingModel> getList() {
        return list;
    }

    /**
     * real_fee is the only numeric value. The month, status, dates, payer and receipt stay exactly
     * as the text that was received.
     */
    public static class BillingModel {
        private String settlement_month;
        private double real_fee;
        private String status;
        private String application_date;
        private String payer_name;
        private String close_receipt;

        public String getSettlement_month() {
            return settlement_month;
        }

        public double getReal_fee() {
            return real_fee;
        }

        public String getStatus() {
            return status;
        }

        public String getApplication_date() {
            return application_date;
        }

        public String getPayer_name() {
            return payer_name;
        }

        public String getClose_receipt() {
            return close_receipt;
        }
    }
}
