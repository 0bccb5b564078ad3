package com.melsatra.sdk.util;

import android.os.Environment;

import java.io.File;

/**
 * Cache folders of the SDK, under the external storage's cache folder that
 * FrameworksAppConstants names. Each folder is created on request.
 */
public class FrameworksPathUtils {

    private static String getCachePath(String sub) {
        File dir = new File(Environment.getExternalStorageDirectory() + FrameworksAppConstants.Constants.DIR_MAIN_CACHE + sub);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Proxy files of one video, in a folder named after it.
     */
    public static String getCacheVideoProxyPath(String name) {
        return getCachePath("proxy/" + name);
    }

    public static String getCacheCutSceneProjectPath() {
        return getCachePath("cutscene/project");
    }

    public static String getCacheCutSceneVideoPath() {
        return getCachePath("cutscene/video");
    }

    public static String getCacheThumbnailPath(String sub) {
        return getCachePath("thumbnail/" + sub);
    }
}
