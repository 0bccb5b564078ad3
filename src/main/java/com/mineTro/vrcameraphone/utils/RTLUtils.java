/*
 * Two static helpers: one guesses right-to-left layout from the first character of the default
 * locale's display name, and the other returns a reversed copy of a list.
 */
package com.mineTro.vrcameraphone.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RTLUtils {

    public static boolean isRTL() {
        boolean isRTL = false;
        String locale = Locale.getDefault().getDisplayName();
        byte directionality = Character.getDirectionality(locale.charAt(0));
        if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
            isRTL = true;
        }
        return isRTL;
    }


    public static <E> List<E> invertList(List<E> list){
        final int numItems = list.size();
        List<E> invList = new ArrayList<E>();;
        for (int i = 0; i < numItems; ++i) {
            // Fills the new list from the back of the source, so [a, b, c] becomes [c, b, a] and
            // the source is left unchanged.
            invList.add(i, list.get(numItems - 1 -i));
        }
        return invList;
    }

}
