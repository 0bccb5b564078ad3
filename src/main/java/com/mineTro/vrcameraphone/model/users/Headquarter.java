package com.mineTro.vrcameraphone.model.users;

/**
 * The enterprise (headquarter) an account belongs to, as the server sends it inside the profile and
 * the login answer. The title names the enterprise (for example "yung-ching" or "jgb"); mainColor is
 * a colour string such as "#1E88E5" used to theme the app for its users.
 */
public class Headquarter {
    String objectId;
    String title;
    String mainColor;

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public String getMainColor() {
        return mainColor;
    }
}
