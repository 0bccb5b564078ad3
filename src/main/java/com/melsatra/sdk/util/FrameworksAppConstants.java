package com.melsatra.sdk.util;

public class FrameworksAppConstants {

    public static class Constants {
        /**
         * Root of the SDK's folders under external storage; SDKApi.setCacheFolder replaces it.
         */
        public static String DIR_MAIN = "/Insta_SDK/";

        public static String DIR_MAIN_CACHE = DIR_MAIN + "cache/";
    }
}
