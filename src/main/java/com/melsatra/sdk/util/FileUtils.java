package com.melsatra.sdk.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the SDK.
 */
public class FileUtils {

    /**
     * "VID_1.insv" gives "VID_1"; a name without a dot is returned as it is.
     */
    public static String removeFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing file is left alone.
     */
    public static void fullDelete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                fullDelete(child);
            }
        }
        file.delete();
    }

    /**
     * Copies src to dst, creating dst's folder. An existing dst is replaced only when overwrite is
     * set; otherwise an IOException is thrown.
     */
    public static void copy(File src, File dst, boolean overwrite) throws IOException {
        if (dst.exists() && !overwrite) {
            throw new IOException(dst + " exists");
        }
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
