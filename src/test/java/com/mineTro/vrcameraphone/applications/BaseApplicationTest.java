/*
 * Checks that BaseApplication's database methods and a SettingPrefs built over the same
 * application read and write one store. A value set through either side is seen by the other, and
 * a removed key reads back as null.
 */
package com.mineTro.vrcameraphone.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mineTro.vrcameraphone.utils.SettingPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    @Test
    public void theApplicationsStoreIsTheOneSettingPrefsWraps() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        SettingPrefs prefs = new SettingPrefs(app);

        app.setDataToDb(SettingPrefs.DB_KEY_NAME_LOGIN_TYPE, "local");
        assertEquals("local", prefs.getString(SettingPrefs.DB_KEY_NAME_LOGIN_TYPE));
        prefs.setString(SettingPrefs.DB_KEY_SESSION_TOKEN, "r:abc");
        assertEquals("r:abc", app.getDataFromDb(SettingPrefs.DB_KEY_SESSION_TOKEN));
        app.removeDataFromDb(SettingPrefs.DB_KEY_SESSION_TOKEN);
        assertEquals(null, prefs.getString(SettingPrefs.DB_KEY_SESSION_TOKEN));

        // With nothing stored, getBooleanDataFromDb answers true while
        // getBooleanDataFromDbDefaultFalse answers false for the same key. Once false has been
        // stored, the first answers false as well.
        assertTrue(app.getBooleanDataFromDb(SettingPrefs.DB_KEY_TEACH_START_SHOOT));
        assertFalse(app.getBooleanDataFromDbDefaultFalse(SettingPrefs.DB_KEY_TEACH_START_SHOOT));
        prefs.setBoolean(SettingPrefs.DB_KEY_TEACH_START_SHOOT, false);
        assertFalse(app.getBooleanDataFromDb(SettingPrefs.DB_KEY_TEACH_START_SHOOT));
    }
}
