/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook.android:facebook-login). The
 * stand-in login completes without an activity result, so there is nothing to hand on.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
