/*
 * Checks PermissionHelper.isExpired against the static UserData.profile. A missing profile counts
 * as expired, expiredAt -1 never expires, a future end is not expired, and an end equal to now is
 * expired. The @After reset keeps the static profile from leaking into other tests.
 */
package com.mineTro.vrcameraphone.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mineTro.vrcameraphone.model.users.Profile;

import org.junit.After;
import org.junit.Test;

public class PermissionHelperTest {
    @After
    public void signOut() {
        UserData.profile = null;
    }

    @Test
    public void aPlanIsExpiredWithoutProfileAtAndAfterItsEndButNeverWhenItHasNoEnd() {
        assertTrue(PermissionHelper.isExpired());

        UserData.profile = new Profile();
        UserData.profile.setExpiredAt(-1);
        assertFalse(PermissionHelper.isExpired());

        UserData.profile.setExpiredAt(System.currentTimeMillis() + 60000);
        assertFalse(PermissionHelper.isExpired());

        // The current time taken here is at or before the check's own time, so the end counts as
        // reached.
        UserData.profile.setExpiredAt(System.currentTimeMillis());
        assertTrue(PermissionHelper.isExpired());
    }
}
