/*
 * A page of settlement records. total is a count reported alongside list, and each SettlementModel
 * carries one settlement's serial, amounts, dates, status and payee and payer details. Gson fills
 * the models, mapping snake_case keys through @SerializedName. isSelect has no annotation, so it
 * is matched by its own name and stays false when the JSON lacks that key; setSelect lets the
 * caller toggle it.
 */
package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Settlement {

    /**
     * This count is kept separately from list, so it need not equal list.size(), and nothing here
     * ties the two together.
     */
    private int total;
    /**
     * This stays null when the JSON has no list key, so callers should check before iterating.
     */
    private List<SettlementModel> list;


    public List<SettlementModel> getList() {
        return list;
    }

    public void setList(List<SettlementModel> list) {
        this.list = list;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * A plain bean for one settlement. Every accessor only reads or writes its own field, and no
     * value is derived from another.
     */
    public static class SettlementModel {

        private int id;
        private String serial;
        @SerializedName("create_at")
        private String createAt;
        /**
         * fee and real_fee arrive as strings, so any arithmetic on them needs parsing first, and a
         * non-numeric value would fail at that parse, not here.
         */
        private String fee;
        @SerializedName("real_fee")
        private String realFee;
        @SerializedName("clearing_time")
        private String clearingTime;
        /**
         * clear_user is an integer while clear_name is text, and the two are stored independently
         * of each other.
         */
        @SerializedName("clear_user")
        private int clearUser;
        /**
         * status is a raw integer code, and this class does not define what its values mean.
         */
        private int status;
        /**
         * The settlement month is kept as the string sent, and nothing here turns it into a date.
         */
        @SerializedName("settlement_month")
        private String settlementMonth;
        /**
         * servant is kept as the raw integer delivered.
         */
        private int servant;
        @SerializedName("task_count")
        private int taskCount;
        @SerializedName("clear_name")
        private String clearName;
        @SerializedName("company_name")
        private String companyName;

        @SerializedName("user_name")
        private String userName;

        private String account;
        private String mobile;

        /**
         * Gson matches this field by the name isSelect, and it defaults to false when that key is
         * absent.
         */
        private boolean isSelect;

        @SerializedName("payer_name")
        private String payerName;

        @SerializedName("close_receipt")
        private String closeReceipt;


        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getFee() {
            return fee;
        }

        public void setFee(String fee) {
            this.fee = fee;
        }

        public String getRealFee() {
            return realFee;
        }

        public void setRealFee(String realFee) {
            this.realFee = realFee;
        }

        public String getCreateAt() {
            return createAt;
        }

        public void setCreateAt(String createAt) {
            this.createAt = createAt;
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public String getClearingTime() {
            return clearingTime;
        }

        public void setClearingTime(String clearingTime) {
            this.clearingTime = clearingTime;
        }

        public int getClearUser() {
            return clearUser;
        }

        public void setClearUser(int clearUser) {
            this.clearUser = clearUser;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getServant() {
            return servant;
        }

        public void setServant(int servant) {
            this.servant = servant;
        }

        public int getTaskCount() {
            return taskCount;
        }

        public void setTaskCount(int taskCount) {
            this.taskCount = taskCount;
        }

        public String getClearName() {
            return clearName;
        }

        public void setClearName(String clearName) {
            this.clearName = clearName;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        /**
         * The bean-style names isSelect() and setSelect() expose a property called select, not
         * isSelect, to bean introspection.
         */
        public boolean isSelect() {
            return isSelect;
        }

        public void setSelect(boolean select) {
            isSelect = select;
        }

        public String getSettlementMonth() {
            return settlementMonth;
        }

        public void setSettlementMonth(String settlementMonth) {
            this.settlementMonth = settlementMonth;
        }

        public String getPayerName() {
            return payerName;
        }

        public void setPayerName(String payerName) {
            this.payerName = payerName;
        }

        public String getCloseReceipt() {
            return closeReceipt;
        }

        public void setCloseReceipt(String closeReceipt) {
            this.closeReceipt = closeReceipt;
        }
    }
}
