/*
 * Wraps a list of User.Authorizes entries; the field stays null until the setter or a deserializer
 * fills it.
 */
package com.callelor.torrelia.entity;

import java.util.List;

public class UserAuthorList {
    private List<User.Authorizes> authorizes;

    public List<User.Authorizes> getAuthorizes() {
        return authorizes;
    }

    public void setAuthorizes(List<User.Authorizes> authorizes) {
        this.authorizes = authorizes;
    }
}
