package com.mineTro.vrcameraphone.model;

import java.io.Serializable;

/**
 * An account signed in with Facebook or Google: what the provider says about the user, and its
 * token, which the server checks (type "facebook" or "google").
 */
public class ThirdPartyAccount implements Serializable {
    String email;
    String name;
    String id;
    String token;
    String type;
    String profileUrl;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }
}
