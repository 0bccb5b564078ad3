package com.melsatra.sdk.util;

import android.content.Context;
import android.provider.Settings;

public class FrameworksSystemUtils {

    /**
     * The id of this phone as the camera knows it: the Android id, or "" before the SDK has a
     * context.
     */
    public static String getCustomizedDeviceID() {
        Context context = ApplicationContextUtils.getApplicationContext();
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
