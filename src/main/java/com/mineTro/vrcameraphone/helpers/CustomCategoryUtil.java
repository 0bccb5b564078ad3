/*
 * Keeps the user's categories as one comma-separated string stored under "custom_category" through
 * BaseApplication, with customCategoryList as the in-memory copy. add and remove rewrite the
 * stored string and then call reload, which rebuilds the list from storage and seeds the six
 * defaults when nothing is stored yet. add and remove check against customCategoryList, so reload
 * should have run before them.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;

import com.mineTro.vrcameraphone.applications.BaseApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class CustomCategoryUtil {
    /**
     * Shared mutable state: emptied and refilled by reload, read by getCustomCategoryShowList.
     */
    public static ArrayList<String> customCategoryList = new ArrayList<>();
    final static String CATEGORY_LIVINGROOM = "Living room";
    final static String CATEGORY_DININGROOM = "Dining room";
    final static String CATEGORY_KITCHEN = "Kitchen";
    final static String CATEGORY_BEDROOM = "Bedroom";
    final static String CATEGORY_BATHROOM = "Bathroom";
    final static String CATEGORY_OTHER = "Others";
    final static String[] DEFAULT_CATEGORY_NAME_LIST =
            {CATEGORY_LIVINGROOM, CATEGORY_DININGROOM, CATEGORY_KITCHEN, CATEGORY_BEDROOM, CATEGORY_BATHROOM, CATEGORY_OTHER};

    /**
     * Matches case-insensitively against the in-memory list; returns false for null, empty or
     * unknown values, and true after the stored string is rewritten.
     */
    public static boolean remove(Context context, String value) {
        if (value == null || value.equals("")) {
            return false;
        }
        for (int i = 0; i < customCategoryList.size(); i++) {
            String category = customCategoryList.get(i);
            if (value.toLowerCase().equals(category.toLowerCase())) {
                BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
                String temp = baseApplication.getDataFromDb("custom_category");
                String[] tempAry = temp.split(",");
                String tempResult = null;
                // Rebuild the stored comma list without the removed category
                for (int k = 0, d = 1; k < tempAry.length; k++) {
                    if (!tempAry[k].toLowerCase().equals(value.toLowerCase())) {
                        if (d != 1) {
                            tempResult = tempResult + "," + tempAry[k];
                        } else {
                            tempResult = tempAry[k];
                            d++;
                        }
                    }
                }
                baseApplication.setDataToDb("custom_category", tempResult);
                reload(context);
                customCategoryList.remove(category);
                return true;
            }
        }
        return false;
    }

    public static boolean add(Context context, String value) {
        if (value == null || value.equals("")) {
            return false;
        }
        // Default names are refused in any case, as are values already in the list, so "KITCHEN"
        // or a repeat of "Gym" returns false without writing.
        for (String s : CategoryUtils.getDefaultCategoryNameList()) {
            if (s.toLowerCase().equals(value.toLowerCase())) {
                return false;
            }
        }
        for (String category : customCategoryList) {
            if (value.toLowerCase().equals(category.toLowerCase())) {
                return false;
            }
        }
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        String temp = baseApplication.getDataFromDb("custom_category");
        // New entries go in front: stored "Kitchen" plus "Gym" becomes "Gym,Kitchen", so the
        // newest category is listed first after reload.
        if (temp != null) {
            temp = value + "," + temp;
        } else {
            temp = value;
        }
        baseApplication.setDataToDb("custom_category", temp);
        reload(context);
        return true;
    }

    /**
     * Always starts from an empty list, so repeated calls do not duplicate entries.
     */
    public static void reload(Context context) {
        clear();
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        String temp = baseApplication.getDataFromDb("custom_category");
        if (temp != null) {
            String[] tempAry = temp.split(",");
            for (String s : tempAry) {
                customCategoryList.add(s);
            }
        } else {
            // With nothing stored, the defaults are written back so later add and remove calls
            // find a string to edit.
            String defaultCategories = CATEGORY_LIVINGROOM + ","
                    + CATEGORY_DININGROOM + ","
                    + CATEGORY_KITCHEN + ","
                    + CATEGORY_BEDROOM + ","
                    + CATEGORY_BATHROOM + ","
                    + CATEGORY_OTHER;
            baseApplication.setDataToDb("custom_category", defaultCategories);
            for (String s : DEFAULT_CATEGORY_NAME_LIST) {
                customCategoryList.add(s);
            }
        }
    }

    public static void clear() {
        customCategoryList.clear();
    }

    public static ArrayList<String> getCustomCategoryShowList(Context context) {
        // Collapses entries that translate to the same label, keeping the first one's position.
        HashSet<String> hs = new LinkedHashSet<>();
        for (String s : customCategoryList) {
            hs.add(CategoryUtils.getCatTranByCatName(s, context));
        }
        return new ArrayList<>(hs);
    }
}
