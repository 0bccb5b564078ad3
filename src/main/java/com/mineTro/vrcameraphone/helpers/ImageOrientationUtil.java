package com.mineTro.vrcameraphone.helpers;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * The EXIF orientation of JPEG photos (camera photos are often stored sideways with a rotation tag).
 */
public class ImageOrientationUtil {

    /** The clockwise rotation, in degrees, that the photo's EXIF tag asks for (0 if none or unreadable). */
    public static int getExifRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Marks the photo as upright (EXIF orientation normal), for a photo whose pixels have been
     * turned already.
     */
    public static void resetExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
        } catch (IOException e) {
            // a photo without a readable tag reads as upright anyway
        }
    }
}
