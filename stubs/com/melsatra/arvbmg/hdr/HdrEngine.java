/*
 * Stand-in for the HDR merge of the SDK's native image library; stubs/native/arvbmg.c binds Hdr's
 * native methods to it. It merges brackets (paths joined by ";", taken as aligned) by exposure
 * fusion: each pixel is the mean of the brackets' pixels, each weighted by how close its
 * brightness is to mid-grey. The result is written as a JPEG with the EXIF of the given file, or
 * returned as RGB.
 */
package com.melsatra.arvbmg.hdr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

class HdrEngine {

    private static volatile boolean sCanceled;

    static boolean hdr(String brackets, String output, String exifPath, String cacheFolder, boolean onlyAligned) {
        Bitmap fused = fuse(brackets.split(";"));
        return fused != null && write(fused, output, exifPath);
    }

    static HdrResult hdrRgb(String brackets, String output, String exifPath) {
        Bitmap fused = fuse(brackets.split(";"));
        if (fused == null || (output != null && !write(fused, output, exifPath))) {
            return null;
        }
        HdrResult result = new HdrResult();
        result.width = fused.getWidth();
        result.height = fused.getHeight();
        int[] pixels = new int[result.width * result.height];
        fused.getPixels(pixels, 0, result.width, 0, 0, result.width, result.height);
        result.rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            result.rgb[i * 3] = (byte) (pixels[i] >> 16);
            result.rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            result.rgb[i * 3 + 2] = (byte) pixels[i];
        }
        return result;
    }

    static void cancel() {
        sCanceled = true;
    }

    /**
     * Null if a bracket cannot be read, the sizes differ or the merge is cancelled.
     */
    private static Bitmap fuse(String[] paths) {
        sCanceled = false;
        int[][] brackets = new int[paths.length][];
        int width = 0, height = 0;
        for (int b = 0; b < paths.length; b++) {
            Bitmap bitmap = BitmapFactory.decodeFile(paths[b]);
            if (bitmap == null || (b > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height))) {
                return null;
            }
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            brackets[b] = new int[width * height];
            bitmap.getPixels(brackets[b], 0, width, 0, 0, width, height);
        }
        int[] fused = new int[width * height];
        for (int i = 0; i < fused.length && !sCanceled; i++) {
            double r = 0, g = 0, bl = 0, weights = 0;
            for (int[] bracket : brackets) {
                int p = bracket[i];
                double luma = (0.299 * (p >> 16 & 0xff) + 0.587 * (p >> 8 & 0xff) + 0.114 * (p & 0xff)) / 255;
                double weight = Math.exp(-(luma - 0.5) * (luma - 0.5) / 0.08) + 1e-6;
                r += weight * (p >> 16 & 0xff);
                g += weight * (p >> 8 & 0xff);
                bl += weight * (p & 0xff);
                weights += weight;
            }
            fused[i] = 0xff000000 | (int) Math.round(r / weights) << 16 | (int) Math.round(g / weights) << 8 | (int) Math.round(bl / weights);
        }
        return sCanceled ? null : Bitmap.createBitmap(fused, width, height, Bitmap.Config.ARGB_8888);
    }

    private static boolean write(Bitmap fused, String output, String exifPath) {
        try (FileOutputStream out = new FileOutputStream(output)) {
            if (!fused.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        try {
            ExifInterface source = new ExifInterface(exifPath);
            ExifInterface target = new ExifInterface(output);
            boolean copied = false;
            for (String tag : new String[]{ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL}) {
                if (source.getAttribute(tag) != null) {
                    target.setAttribute(tag, source.getAttribute(tag));
                    copied = true;
                }
            }
            if (copied) {
                target.saveAttributes();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
