package com.melsatra.arvbmg.util;

/**
 * Loads the SDK's native image library (arvbmg); loading it again is ignored by System.
 */
public class ARVBMGLibsLoader {

    public static void load() {
        System.loadLibrary("arvbmg");
    }
}
