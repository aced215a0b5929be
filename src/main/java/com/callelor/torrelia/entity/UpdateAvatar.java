package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The URLs of an uploaded avatar.
 */
public class UpdateAvatar {

    @SerializedName("avatar_urls")
    private List<String> avatarUrls;

    public List<String> getAvatarUrls() {
        return avatarUrls;
    }
}
