/*
 * Turns the signed-in user's numeric occupation code, read from the shared UserData.profile, into
 * a localized label, and tells whether any occupation has been chosen. Both methods dereference
 * UserData.profile directly, so it must be set before either is called.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;

import com.mineTro.vrcameraphone.R;

public class OccupationsHelper {

    /**
     * Codes 1 to 5 each map to one string resource in getDisplayText; isHaveOccupation treats 0 as
     * no occupation.
     */
    public static final int OCCUPATION_CODE_OTHERS = 1; // Others
    public static final int OCCUPATION_CODE_AGENT = 2; // Agent
    public static final int OCCUPATION_CODE_DESIGNER = 3; // Designer
    public static final int OCCUPATION_CODE_PHOTOGRAPHER = 4; // Photographer
    public static final int OCCUPATION_CODE_RETAILER = 5; // Retailer


    public static String getDisplayText(Context context) {
        // Any code outside 1 to 5, including 0, matches no case and leaves this empty string as
        // the result.
        String displayStr = "";
        switch(UserData.profile.getOccupationCode()) {
            case OCCUPATION_CODE_OTHERS:
                displayStr = context.getString(R.string.occupation_others);
                break;
            case OCCUPATION_CODE_AGENT:
                displayStr = context.getString(R.string.occupation_agent);
                break;
            case OCCUPATION_CODE_DESIGNER:
                displayStr = context.getString(R.string.occupation_designer);
                break;
            case OCCUPATION_CODE_PHOTOGRAPHER:
                displayStr = context.getString(R.string.occupation_photographer);
                break;
            case OCCUPATION_CODE_RETAILER:
                displayStr = context.getString(R.string.occupation_retailer);
                break;
        }

        return displayStr;
    }

    public static boolean isHaveOccupation(){
        // Only 0 counts as unset, so a code such as 7, which has no label, still returns true.
        return (UserData.profile.getOccupationCode() != 0) ;
    }
}
