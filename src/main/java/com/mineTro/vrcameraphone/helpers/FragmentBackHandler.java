package com.mineTro.vrcameraphone.helpers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/** A fragment that can take the back key before its activity does. */
public interface FragmentBackHandler {
    /** Returns true when the back key was handled. */
    boolean onBackPressed();

    class Helper {
        /**
         * Offers the back key to the activity's fragments on screen, the last added first, and to the
         * fragments they hold; returns true as soon as one handles it.
         */
        public static boolean handleBackPress(FragmentActivity activity) {
            return handleBackPress(activity.getSupportFragmentManager());
        }

        private static boolean handleBackPress(FragmentManager fragmentManager) {
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                // a fragment whose view is not on screen although the fragment itself is not hidden
                if (!fragment.isVisible() || !fragment.getView().isShown()) {
                    continue;
                }
                if (handleBackPress(fragment.getChildFragmentManager())) {
                    return true;
                }
                if (fragment instanceof FragmentBackHandler && ((FragmentBackHandler) fragment).onBackPressed()) {
                    return true;
                }
            }
            return false;
        }
    }
}
