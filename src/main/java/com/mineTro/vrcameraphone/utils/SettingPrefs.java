/*
 * Wraps a private SharedPreferences file named "db" with typed getters and setters keyed by the
 * string constants below. Strings pass through AESHelper.encrypt before storage and
 * AESHelper.decrypt after reading, while booleans, ints and longs are stored as given. Writes use
 * apply, so the in-memory copy updates at once and the disk write happens in the background. A
 * string must be written with setString for the getters to read it back as written.
 */
package com.mineTro.vrcameraphone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mineTro.vrcameraphone.helpers.AESHelper;

public class SettingPrefs {
    public static final String DB_KEY_LAST_SHOOT_MODE = "DB_KEY_LAST_SHOOT_MODE";
    public static final String DB_KEY_TEACH_GROUP = "DB_KEY_TEACH_GROUP";
    public static final String DB_KEY_TEACH_START_SHOOT = "DB_KEY_TEACH_START_SHOOT";
    public static final String DB_KEY_TEACH_FIRST_HANDHELD = "DB_KEY_TEACH_FIRST_HANDHELD";
    public static final String DB_KEY_TEACH_FIRST_ROTATOR = "DB_KEY_TEACH_FIRST_ROTATOR";
    public static final String DB_KEY_LAST_USED_LENS = "DB_KEY_LAST_USED_LENS";
    public static final String DB_KEY_LAST_COUNTDOWN = "DB_KEY_LAST_COUNTDOWN";
    public static final String DB_KEY_PROFILE = "DB_KEY_PROFILE";
    public static final String DB_KEY_SESSION_TOKEN = "DB_KEY_SESSION_TOKEN";
    public static final String KEY_LOGIN_TYPE_EVENT = "KEY_LOGIN_TYPE_EVENT";
    public static final String DB_KEY_LAST_ENABLED_HDR = "DB_KEY_LAST_ENABLED_HDR";
    public static final String KEY_IS_NOT_SHOW_CORRECTION_TUTORIAL = "KEY_IS_NOT_SHOW_CORRECTION_TUTORIAL";
    public static final String KEY_IS_SETTINGS_LOCATION_TIPS = "KEY_IS_SETTINGS_LOCATION_TIPS";
    public static final String KEY_IS_NEED_FIRST_SHOW_TUTORIAL = "KEY_IS_NEED_FIRST_SHOW_TUTORIAL";
    public static final String DB_KEY_TEACH_EDIT_SINGLE_PANO = "DB_KEY_TEACH_EDIT_SINGLE_PANO";
    public static final String DB_KEY_NAME_USER_ID = "userId";
    public static final String DB_KEY_NAME_LOGIN_TYPE = "loginType";
    public static final String DB_KEY_NAME_USER_NAME = "account";
    public static final String DB_KEY_NAME_USER_PASSWORD = "password";
    public static final String DB_KEY_NAME_WELCOME_PAGE_INIT = "IntroSlideInit";
    public static final String DB_KEY_NAME_PANONO_ACCOUNT = "panonoAccount";
    public static final String DB_KEY_NAME_PANONO_PASSWORD = "panonoPassword";
    public static final String DB_KEY_NAME_PANONO_SKIP_DIALOG = "skipPanonoDialog";
    public static final String DB_KEY_NAME_PANONO_API_TOKEN = "panonoApiToken";
    public static final String DB_KEY_NAME_CUSTOM_CATEGORY = "custom_category";


    private SharedPreferences prefs;

    public SettingPrefs(Context context) {
        prefs = context.getSharedPreferences("db", Context.MODE_PRIVATE);
    }

    /**
     * If encryption throws, the exception is logged and nothing is written, so the key keeps any
     * earlier value.
     */
    public void setString(String key, String value) {
        try {
            value = AESHelper.encrypt(value);
            prefs.edit().putString(key, value).apply();
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Returns null when the key is absent; if decryption throws, the stored text is returned as it
     * was read.
     */
    public String getString(String key) {
        String value = this.prefs.getString(key, null);
        try {
            if (value != null)
                value = AESHelper.decrypt(value);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        return value;
    }

    /**
     * The default comes back without decryption whenever it is returned, either because the key is
     * absent or because the stored text equals it; any other value is decrypted, falling back to
     * the stored text if that throws.
     */
    public String getString(String key, String defaultValue) {
        String value = this.prefs.getString(key, defaultValue);
        if (value == null)
            return value;
        if (value.equals(defaultValue))
            return value;
        try {
            value = AESHelper.decrypt(value);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        return value;
    }

    /**
     * Stored unencrypted; SharedPreferences throws ClassCastException if the same key is later
     * read with a getter of a different type.
     */
    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return this.prefs.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return this.prefs.getInt(key, defValue);
    }

    /**
     * Removes the key whatever type it was stored as, so later getters return their defaults.
     */
    public void removeData(String key) {
        prefs.edit().remove(key).apply();
    }

}
