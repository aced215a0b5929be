/*
 * Carries two lists of image URLs, one for the front and one for the back, which Gson maps to the
 * front_urls and back_urls keys. The setters store the given list reference itself, and the
 * getters return it.
 */
package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthenticationUpload {

    @SerializedName("front_urls")
    private List<String> frontUrls;
    @SerializedName("back_urls")
    private List<String> backUrls;

    public List<String> getFrontUrls() {
        return frontUrls;
    }

    public void setFrontUrls(List<String> frontUrls) {
        this.frontUrls = frontUrls;
    }

    public List<String> getBackUrls() {
        return backUrls;
    }

    public void setBackUrls(List<String> backUrls) {
        this.backUrls = backUrls;
    }

}
