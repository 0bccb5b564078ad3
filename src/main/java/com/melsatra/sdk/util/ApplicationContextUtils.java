/*
 * Holds one process-wide application Context, set from any Context and read statically; the getter
 * returns null until the setter runs.
 */
package com.melsatra.sdk.util;

import android.content.Context;

public class ApplicationContextUtils {

    private static Context sApplicationContext;

    public static void setApplicationContext(Context applicationContext) {
        sApplicationContext = applicationContext.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

}
