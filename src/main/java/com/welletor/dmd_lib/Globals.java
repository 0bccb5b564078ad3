package com.welletor.dmd_lib;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/** The capture library's shared settings. */
public class Globals {
    /** The phone sits on the Bluetooth rotator (else it is held by hand). */
    public static boolean isRotatorMode = false;
    /** Use the 29 mm default instead of the focal length the camera reports. */
    public static boolean APPLY_DEFAULT_FOCAL_LENGTH_MODE = false;
    /** The camera's focal length, in mm for a 36 mm wide frame. */
    public static double FOCAL_LENGTH = 29d;
    /** Slices in high resolution (DMD_Capture.setResolutionHD). */
    public static boolean isHDResolution = false;
    /** Brackets by exposure compensation with auto exposure on, for devices without manual exposure. */
    public static boolean HDR_LEGACY_MODE = false;
    /** Brackets requested one at a time, each after the previous picture arrived, instead of in one burst. */
    public static boolean HDR_PROGRESSIVE_MODE = false;

    /** True when the two ratios differ by less than 0.01. */
    public static boolean isRatioAlmostEqual(double a, double b) {
        return Math.abs(a - b) < 0.01;
    }

    public static boolean isTablet() {
        return (Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNexus4Device() {
        return "Nexus 4".equalsIgnoreCase(Build.MODEL);
    }
}
