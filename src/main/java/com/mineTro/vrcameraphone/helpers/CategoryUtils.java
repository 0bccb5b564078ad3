/*
 * Translates between fixed English category names, used as stored identifiers, and their localized
 * labels, and pulls a category name out of a file path. The six defaults keep one order in
 * DEFAULT_CATEGORY_NAME_LIST and getCatArrList, so index i of the source list and of the label
 * list name the same category.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;

import com.mineTro.vrcameraphone.R;

import java.util.ArrayList;

public class CategoryUtils {

    static final String CATEGORY_LIVINGROOM = "Living room";
    static final String CATEGORY_DININGROOM = "Dining room";
    static final String CATEGORY_KITCHEN = "Kitchen";
    static final String CATEGORY_BEDROOM = "Bedroom";
    static final String CATEGORY_BATHROOM = "Bathroom";
    public static final String CATEGORY_OTHER = "Others";
    /**
     * Customize has a label but is not among the defaults, so isDefaultCategory returns false for
     * it.
     */
    static final String CUSTOMIZE = "Customize";

    final static String CLEAN_CATEGORY = "Clean Category";

    final static String[] DEFAULT_CATEGORY_NAME_LIST =
            {CATEGORY_LIVINGROOM, CATEGORY_DININGROOM, CATEGORY_KITCHEN, CATEGORY_BEDROOM, CATEGORY_BATHROOM, CATEGORY_OTHER};

    public static String[] getDefaultCategoryNameList() {
        return DEFAULT_CATEGORY_NAME_LIST;
    }

    /**
     * Exact, case-sensitive match on the English name; any other name, such as a user-made
     * category, comes back unchanged. catName must not be null.
     */
    public static String getCatTranByCatName(String catName, Context context) {

        if (catName.equals(CATEGORY_LIVINGROOM)) {
            return context.getString(R.string.category_liv);
        } else if (catName.equals(CATEGORY_DININGROOM)) {
            return context.getString(R.string.category_din);
        } else if (catName.equals(CATEGORY_KITCHEN)) {
            return context.getString(R.string.category_kit);
        } else if (catName.equals(CATEGORY_BEDROOM)) {
            return context.getString(R.string.category_bed);
        } else if (catName.equals(CATEGORY_BATHROOM)) {
            return context.getString(R.string.category_bath);
        } else if (catName.equals(CATEGORY_OTHER)) {
            return context.getString(R.string.category_oth);
        } else if (catName.equals(CUSTOMIZE)) {
            return context.getString(R.string.category_custom);
        } else {
            return catName;
        }
    }

    /**
     * Reverse of getCatTranByCatName, compared against the current locale's strings; Customize has
     * no entry here, so its label is returned as given.
     */
    public static String getCatNameByCatTran(String catTran, Context context) {

        if (catTran.equals(context.getString(R.string.category_liv))) {
            return CATEGORY_LIVINGROOM;
        } else if (catTran.equals(context.getString(R.string.category_din))) {
            return CATEGORY_DININGROOM;
        } else if (catTran.equals(context.getString(R.string.category_kit))) {
            return CATEGORY_KITCHEN;
        } else if (catTran.equals(context.getString(R.string.category_bed))) {
            return CATEGORY_BEDROOM;
        } else if (catTran.equals(context.getString(R.string.category_bath))) {
            return CATEGORY_BATHROOM;
        } else if (catTran.equals(context.getString(R.string.category_oth))) {
            return CATEGORY_OTHER;
        } else {
            return catTran;
        }
    }

    public static String getCatNameByPath(String path) {
        // Takes the text between the first and second underscore: in "IMG_bedroom_12.jpg" the
        // underscores sit at 3 and 11, giving "bedroom", which the case-insensitive checks below
        // turn into "Bedroom". A path with fewer than two underscores makes substring throw.
        String category = path.substring(path.indexOf("_") + 1, path.indexOf("_", path.indexOf("_") + 1));
        if (category.toLowerCase().equals(CATEGORY_LIVINGROOM.toLowerCase())) {
            return CATEGORY_LIVINGROOM;
        } else if (category.toLowerCase().equals(CATEGORY_DININGROOM.toLowerCase())) {
            return CATEGORY_DININGROOM;
        } else if (category.toLowerCase().equals(CATEGORY_KITCHEN.toLowerCase())) {
            return CATEGORY_KITCHEN;
        } else if (category.toLowerCase().equals(CATEGORY_BEDROOM.toLowerCase())) {
            return CATEGORY_BEDROOM;
        } else if (category.toLowerCase().equals(CATEGORY_BATHROOM.toLowerCase())) {
            return CATEGORY_BATHROOM;
        } else if (category.toLowerCase().equals(CATEGORY_OTHER.toLowerCase())) {
            return CATEGORY_OTHER;
        } else {
            return category;
        }
    }

    /**
     * Raw list of localized labels in the same order as DEFAULT_CATEGORY_NAME_LIST.
     */
    public static ArrayList getCatArrList(Context context) {
        ArrayList customList = new ArrayList();
        customList.add(context.getString(R.string.category_liv));
        customList.add(context.getString(R.string.category_din));
        customList.add(context.getString(R.string.category_kit));
        customList.add(context.getString(R.string.category_bed));
        customList.add(context.getString(R.string.category_bath));
        customList.add(context.getString(R.string.category_oth));
        return customList;
    }

    /**
     * Returns a new list, so callers may change it without touching the constant array.
     */
    public static ArrayList getCatArrSourceList() {
        ArrayList customSrcList = new ArrayList();
        for (String s : DEFAULT_CATEGORY_NAME_LIST) {
            customSrcList.add(s);
        }
        return customSrcList;
    }

    /**
     * Case-insensitive, so "kitchen" counts as default; value must not be null.
     */
    public static boolean isDefaultCategory(String value) {
        for (String s : DEFAULT_CATEGORY_NAME_LIST) {
            if (value.toLowerCase().equals(s.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
