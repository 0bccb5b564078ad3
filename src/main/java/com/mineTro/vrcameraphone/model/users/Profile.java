package com.mineTro.vrcameraphone.model.users;

/**
 * The signed-in user's profile, as the server's users/profile answer gives it (read with Gson) and
 * as it is kept in the DB_KEY_PROFILE store. The plan, the expiry time and the contact fields are
 * then kept current from the live userProfile and plan data.
 */
public class Profile {
    String objectId;
    String username;
    String name;
    String phone;
    String companyDisplayName;
    String country;
    String profileUrl;
    String userType;
    /** Milliseconds since the epoch; -1 means the account never expires. */
    long expiredAt;
    /** 0 until the user picks an occupation. */
    int occupationCode;
    Plan plan;
    Headquarter headquarter;

    public String getObjectId() {
        return objectId;
    }

    public String getUsername() {
        return username;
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

    public String getCompanyDisplayName() {
        return companyDisplayName;
    }

    public void setCompanyDisplayName(String companyDisplayName) {
        this.companyDisplayName = companyDisplayName;
    }

    public String getCountry() {
        return country;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getUserType() {
        return userType;
    }

    public long getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(long expiredAt) {
        this.expiredAt = expiredAt;
    }

    public int getOccupationCode() {
        return occupationCode;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public Headquarter getHeadquarter() {
        return headquarter;
    }
}
