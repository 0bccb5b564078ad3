/*
 * Stand-in for the SDK's seamless algorithm (native): it hides the seam where an equirectangular
 * panorama's left and right edges meet, cross-fading the columns on either side of it over a
 * thirtieth of the width, and writes the result as a JPEG. Results: 0 done, -1 the picture could
 * not be read, -2 not written.
 */
package com.melsatra.sdk.temp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class SeamlessWorker {

    private int mWidth;
    private int mHeight;
    private String mOffset;

    public void init(int width, int height, String offset) {
        mWidth = width;
        mHeight = height;
        mOffset = offset;
    }

    /**
     * Blends the first picture, which sets the size the others are taken at.
     */
    public int blendImage(String src, String dst, int width, int height) {
        init(width, height, mOffset);
        return blendImageWithNotSetImage(src, dst, width, height);
    }

    public int blendImageWithNotSetImage(String src, String dst, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap picture = BitmapFactory.decodeFile(src, options);
        if (picture == null) {
            return -1;
        }
        int w = picture.getWidth(), h = picture.getHeight();
        int band = Math.max(1, w / 60);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            picture.getPixels(row, 0, w, 0, y, w, 1);
            for (int k = 0; k < band; k++) {
                float weight = 0.5f * (band - k) / band;
                int left = row[k], right = row[w - 1 - k];
                row[k] = mix(left, right, weight);
                row[w - 1 - k] = mix(right, left, weight);
            }
            picture.setPixels(row, 0, w, 0, y, w, 1);
        }
        try (FileOutputStream out = new FileOutputStream(dst)) {
            return picture.compress(Bitmap.CompressFormat.JPEG, 95, out) ? 0 : -2;
        } catch (IOException e) {
            return -2;
        }
    }

    private static int mix(int a, int b, float weight) {
        int result = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = (a >> shift) & 0xff, cb = (b >> shift) & 0xff;
            result |= Math.round(ca + (cb - ca) * weight) << shift;
        }
        return result;
    }

    public void release() {
        mWidth = 0;
        mHeight = 0;
        mOffset = null;
    }
}
