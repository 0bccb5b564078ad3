/*
 * Holds the signed-in profile in one static field that every instance and static caller share, and
 * derives account-type checks from that profile's headquarter title and from PermissionHelper.
 */
package com.mineTro.vrcameraphone.helpers;

import com.mineTro.vrcameraphone.model.users.Profile;

public class UserData {
    public static Profile profile;


    public UserData() {
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Writes the static field, so setting the profile through any instance changes it for all
     * callers.
     */
    public void setProfile(Profile profile) {
        UserData.profile = profile;
    }

    /**
     * The null checks let this return false rather than throw before a profile or headquarter is
     * loaded.
     */
    public static boolean isYcAccount(){
        return profile != null
                && profile.getHeadquarter() != null
                && profile.getHeadquarter().getTitle() != null
                && profile.getHeadquarter().getTitle().equals("yung-ching");
    }
    public static boolean isJgbAccount(){
        return profile != null
                && profile.getHeadquarter() != null
                && profile.getHeadquarter().getTitle() != null
                && profile.getHeadquarter().getTitle().equals("jgb");
    }

    /**
     * Without a profile this returns false without consulting PermissionHelper.
     */
    public static boolean isNewPayment(){
        if(profile == null) return false;

        return PermissionHelper.isPBUUser() || PermissionHelper.isAnnualUser();
    }

    /**
     * Unlike the checks above, this assumes that both profile and its headquarter are non-null.
     */
    public static String getHeaderTitle() {
        return profile.getHeadquarter().getTitle();
    }
}
