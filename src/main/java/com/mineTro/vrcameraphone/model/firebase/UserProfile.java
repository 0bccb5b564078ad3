package com.mineTro.vrcameraphone.model.firebase;

/**
 * The live profile of a user in the database (userProfile/<userId>): the fields the profile screens
 * show, the plan's expiry time (epoch milliseconds, -1 for never) and the key of the plan
 * (plan/<key>).
 */
public class UserProfile {
    String name;
    String phone;
    String companyDisplayName;
    String profileUrl;
    long expiredAt;
    String plan;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompanyDisplayName() {
        return companyDisplayName;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public long getExpiredAt() {
        return expiredAt;
    }

    public String getPlan() {
        return plan;
    }
}
