/*
 * Decides per-device feature switches from the Build model and manufacturer strings, which are
 * read again on every call. All methods are static and keep no state. The timeout and legacy HDR
 * switches match prefixes of the uppercased model. The progressive HDR, focal length and gyro
 * switches need the uppercased manufacturer to be exactly equal to a fixed name, and two of them
 * go through shared private checks.
 */
package com.mineTro.vrcameraphone.helpers;

import android.os.Build;

public class DMDSDKUtil {

    /**
     * 以下机型需启用转台的延长超时模式。
     */
    public static boolean enableRotatorExtendedTimeoutMode() {
        String modelStr = Build.MODEL.toUpperCase();
        // Matching is by prefix after uppercasing, so any model string starting with a listed
        // code, in any letter case, enables the mode.
        return modelStr != null &&
                (
                    modelStr.startsWith("ZS630") ||
                    modelStr.startsWith("INE-AL00") ||
                    modelStr.startsWith("INE-TL00") ||
                    modelStr.startsWith("INE-LX") ||
                    modelStr.startsWith("SM-N970") ||
                    modelStr.startsWith("SM-N975") ||
                    modelStr.startsWith("SM-G950") ||
                    modelStr.startsWith("SM-G955") ||
                    modelStr.startsWith("SM-N950") ||
                    modelStr.startsWith("SM-G960") ||
                    modelStr.startsWith("SM-G965") ||
                    modelStr.startsWith("SM-N960") ||
                    modelStr.startsWith("SM-G970") ||
                    modelStr.startsWith("SM-G973") ||
                    modelStr.startsWith("SM-G975")
                );
    }

    public static boolean enableHDRLegacyMode() {
        String modelStr = Build.MODEL.toUpperCase();
        // Any exception here leaves the result false, the same as in every other try-guarded check
        // in this class.
        try{
            if (modelStr.toUpperCase().startsWith("SM-A".toUpperCase())) {
                return true;
            }
        } catch(Exception ex) {
        }

        return false;
    }

    public static boolean enableHDRProgressiveMode() {
        try {
            String manufacturerStr = Build.MANUFACTURER.toUpperCase();
            if (manufacturerStr.equals("XIAOMI")) {
                return true;
            }
        } catch(Exception ex) {
        }

        return false;
    }

    public static boolean enableDefaultFocalLengthMode() {
        return isHuawei();
    }

    public static boolean enableReducedGyroFiltering() {
        // True when either private manufacturer check matches; both use exact equality, so a
        // manufacturer string with extra text does not match.
        return isHuawei() || isVivo();
    }

    private static boolean isHuawei() {
        try {
            String manufacturerStr = Build.MANUFACTURER.toUpperCase();
            if (manufacturerStr.equals("HUAWEI")) {
                return true;
            }
        } catch(Exception ex) {
        }

        return false;
    }

    private static boolean isVivo() {
        try {
            String manufacturerStr = Build.MANUFACTURER.toUpperCase();
            if (manufacturerStr.equals("VIVO")) {
                return true;
            }
        } catch(Exception ex) {
        }

        return false;
    }
}
