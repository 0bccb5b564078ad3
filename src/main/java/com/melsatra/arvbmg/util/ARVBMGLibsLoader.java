package com.melsatra.arvbmg.util;

/**
 * Loads the SDK's native image library (arvbmg), once.
 */
public class ARVBMGLibsLoader {

    private static boolean sLoaded;

    public static synchronized void load() {
        if (!sLoaded) {
            System.loadLibrary("arvbmg");
            sLoaded = true;
        }
    }
}
