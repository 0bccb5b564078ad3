package com.mineTro.vrcameraphone.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mineTro.vrcameraphone.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Image file facts and the preview copy of a panorama.
 */
public class ImageProcessUtil {
    /** Widest preview the Unity viewer is given (a "4k" panorama). */
    static final int PREVIEW_MAX_WIDTH = 4096;

    /**
     * Writes a preview of the image at srcPath to destPath: the file itself when it is at most
     * PREVIEW_MAX_WIDTH wide, else a JPEG scaled down by powers of two until it fits.
     * Returns whether the preview exists afterwards.
     */
    public static boolean compressImg(String srcPath, String destPath) {
        int width = getImgWidth(srcPath);
        if (width <= 0) {
            return false;
        }
        try {
            if (width <= PREVIEW_MAX_WIDTH) {
                Files.copy(new File(srcPath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (width / options.inSampleSize > PREVIEW_MAX_WIDTH) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
                if (bitmap == null) {
                    return false;
                }
                try (OutputStream out = new FileOutputStream(destPath)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                bitmap.recycle();
            }
        } catch (IOException e) {
            Log.e(e, "compressImg %s", srcPath);
            return false;
        }
        return new File(destPath).exists();
    }

    /** Whether the image is a full sphere (360 x 180 degrees), i.e. twice as wide as high. */
    public static boolean is720FromFilePath(String path) {
        BitmapFactory.Options options = bounds(path);
        return options.outHeight > 0 && options.outWidth == 2 * options.outHeight;
    }

    /** Width in pixels, 0 or less when the file is no readable image. */
    public static int getImgWidth(String path) {
        return bounds(path).outWidth;
    }

    public static int getImgHeight(String path) {
        return bounds(path).outHeight;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
