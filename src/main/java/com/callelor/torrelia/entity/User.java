package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The logged-in user, parsed from the login reply's data and kept whole by UserCache. token and
 * password are set on the device after login; ver, android_url and android_md5 come with the
 * login reply that asks for an upgrade.
 */
public class User implements Serializable {

    private String user_id;
    private String account;
    private String password;
    private String token;
    private String mobile;
    private String name;
    private String avatar;
    private String gender;
    private String birth;
    private String email;
    @SerializedName("post_code")
    private String postCode;
    private String alipay;
    private String weixin;
    private int role;
    private List<Integer> regions;
    @SerializedName("bank_cards")
    private List<BankCard> bankCards;
    @SerializedName("id_cards")
    private List<IdCards> idCards;
    private List<Authorizes> authorizes;
    @SerializedName("access_entry")
    private AccessEntry accessEntry;
    /**
     * Largest upload file in MB; 0 when the server leaves it out.
     */
    @SerializedName("upload_size_limited")
    private int uploadSizeLimited;

    private String ver;
    private String android_url;
    private String android_md5;

    public String getUser_id() {
        return user_id;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getAlipay() {
        return alipay;
    }

    public void setAlipay(String alipay) {
        this.alipay = alipay;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public int getRole() {
        return role;
    }

    public List<Integer> getRegions() {
        return regions;
    }

    public void setRegions(List<Integer> regions) {
        this.regions = regions;
    }

    public List<BankCard> getBankCards() {
        return bankCards;
    }

    public void setBankCards(List<BankCard> bankCards) {
        this.bankCards = bankCards;
    }

    public List<IdCards> getIdCards() {
        return idCards;
    }

    public void setIdCards(List<IdCards> idCards) {
        this.idCards = idCards;
    }

    public List<Authorizes> getAuthorizes() {
        return authorizes;
    }

    public AccessEntry getAccessEntry() {
        return accessEntry;
    }

    public int getUploadSizeLimited() {
        return uploadSizeLimited;
    }

    public String getVer() {
        return ver;
    }

    public String getAndroid_url() {
        return android_url;
    }

    public String getAndroid_md5() {
        return android_md5;
    }

    /**
     * Which tabs and buttons the user may see; 1 = shown.
     */
    public static class AccessEntry implements Serializable {
        @SerializedName("my_all")
        private int myAll;
        @SerializedName("my_assign")
        private int myAssign;
        @SerializedName("my_random")
        private int myRandom;
        @SerializedName("my_rush")
        private int myRush;
        @SerializedName("my_fix")
        private int myFix;
        @SerializedName("my_slot")
        private int mySlot;
        @SerializedName("my_task")
        private int myTask;
        @SerializedName("task_hall")
        private int taskHall;
        @SerializedName("task_random")
        private int taskRandom;
        @SerializedName("task_rush")
        private int taskRush;

        public int getMyAll() {
            return myAll;
        }

        public int getMyAssign() {
            return myAssign;
        }

        public int getMyRandom() {
            return myRandom;
        }

        public int getMyRush() {
            return myRush;
        }

        public int getMyFix() {
            return myFix;
        }

        public int getMySlot() {
            return mySlot;
        }

        public int getMyTask() {
            return myTask;
        }

        public int getTaskHall() {
            return taskHall;
        }

        public int getTaskRandom() {
            return taskRandom;
        }

        public int getTaskRush() {
            return taskRush;
        }
    }

    /**
     * A bound bank card; status 0 in review, 1 approved, 2 refused.
     */
    public static class BankCard implements Serializable {
        @SerializedName("bank_name")
        private String bankName;
        @SerializedName("branch_name")
        private String branchName;
        @SerializedName("card_no")
        private String cardNo;
        private String name;
        private String phone;
        @SerializedName("bank_logo")
        private String bankLogo;
        private int status;

        public String getBankName() {
            return bankName;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public String getBranchName() {
            return branchName;
        }

        public void setBranchName(String branchName) {
            this.branchName = branchName;
        }

        public String getCardNo() {
            return cardNo;
        }

        public void setCardNo(String cardNo) {
            this.cardNo = cardNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getBankLogo() {
            return bankLogo;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * The ID-card photos; status 0 in review, 1 approved, 2 refused.
     */
    public static class IdCards implements Serializable {
        @SerializedName("front_url")
        private String frontUrl;
        @SerializedName("back_url")
        private String backUrl;
        private int status;

        public String getFrontUrl() {
            return frontUrl;
        }

        public void setFrontUrl(String frontUrl) {
            this.frontUrl = frontUrl;
        }

        public String getBackUrl() {
            return backUrl;
        }

        public void setBackUrl(String backUrl) {
            this.backUrl = backUrl;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * An exclusive certification: type "Media" (account code) or a supervisor code.
     */
    public static class Authorizes implements Serializable {
        private String name;
        private String type;
        private int type_id;
        @SerializedName("created_at")
        private String createdAt;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getType_id() {
            return type_id;
        }

        public void setType_id(int type_id) {
            this.type_id = type_id;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }
    }

    /**
     * The newer version offered by the version check.
     */
    public static class UpdateInfo implements Serializable {
        private String ver;
        private String url;
        private String md5;

        public String getVer() {
            return ver;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }
    }
}
