/*
 * Checks that SettingPrefs round-trips a session token through the "db" shared preferences file:
 * getString returns the plain value, the raw stored string is neither empty nor holds the token
 * text, and after removeData getString returns null.
 */
package com.mineTro.vrcameraphone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.mineTro.vrcameraphone.helpers.AESHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingPrefsTest {

    @Test
    public void stringsAreStoredEncryptedAndReadBackPlain() {
        Context context = RuntimeEnvironment.getApplication();
        AESHelper.init(context);
        SettingPrefs prefs = new SettingPrefs(context);

        prefs.setString(SettingPrefs.DB_KEY_SESSION_TOKEN, "r:session-42");

        assertEquals("r:session-42", prefs.getString(SettingPrefs.DB_KEY_SESSION_TOKEN));
        // Reads the stored form straight from the "db" preferences, bypassing SettingPrefs; a
        // missing entry gives null, and the next line then throws.
        String stored = context.getSharedPreferences("db", Context.MODE_PRIVATE)
                .getString(SettingPrefs.DB_KEY_SESSION_TOKEN, null);
        assertFalse(stored.isEmpty() || stored.contains("session-42"));

        prefs.removeData(SettingPrefs.DB_KEY_SESSION_TOKEN);
        assertNull(prefs.getString(SettingPrefs.DB_KEY_SESSION_TOKEN));
    }
}
