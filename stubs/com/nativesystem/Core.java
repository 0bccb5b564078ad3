// Stand-in for the capture library's native core (com.nativesystem.Core), a native library not to be had here.
package com.nativesystem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the capture library's native core: where a fisheye lens's image circle lies, the check
 * that it sits centred in the camera's picture, and the stitching of the slices into an
 * equirectangular panorama.
 */
public class Core {
    public static final int CIRCLE_INVALID_INPUT = 0;
    public static final int CIRCLE_NOT_FOUND = 1;
    public static final int CIRCLE_BAD = 2;
    public static final int CIRCLE_GOOD = 3;
    /** Pixels darker than this (0..255 luma) are outside the lens's image circle. */
    private static final int DARK = 12;
    /** Colour of the parts of the sphere that no slice saw. */
    private static final int UNSEEN = 0xff808080;

    /**
     * Where the lens's image circle shows on a preview of width x height: {top, right, bottom, left, diameter}
     * in the view's own frame (margins as RelativeLayout takes them, left, right and bottom negated). The
     * circle spans the picture's width, which the preview fits; the window position and focal length do
     * not change it.
     */
    public static float[] getCircleData(int width, int height, int top, int left, double focalLength) {
        float d = Math.min(width, height);
        return new float[]{(height - d) / 2, -(width - d) / 2, -(height - d) / 2, -(width - d) / 2, d};
    }

    /** Whether the HDR merge also writes the middle bracket on its own. */
    public static boolean exportNonHDR() {
        return false;
    }

    /** Checks a JPEG from the camera for the lens's image circle: one of the CIRCLE_* results. */
    public static int detectCircle(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (bitmap == null) return CIRCLE_INVALID_INPUT;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        long count = 0, sumX = 0, sumY = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (luma(px[y * w + x]) > DARK) {
                    count++;
                    sumX += x;
                    sumY += y;
                }
            }
        }
        int[] corners = {px[0], px[w - 1], px[(h - 1) * w], px[h * w - 1]};
        int darkCorners = 0;
        for (int c : corners) if (luma(c) <= DARK) darkCorners++;
        if (darkCorners < 3 || count == 0) return CIRCLE_NOT_FOUND;
        double offset = Math.hypot((double) sumX / count - (w - 1) / 2.0, (double) sumY / count - (h - 1) / 2.0);
        return offset > 0.04 * w ? CIRCLE_BAD : CIRCLE_GOOD;
    }

    /**
     * Stitches slices into an equirectangular JPEG of width x width/2 whose centre faces centerHeading
     * and centerElevation (degrees), mirrored left to right if asked. rotations[i] is slice i's camera pose (row-major, device to East-North-Up, as
     * SensorManager.getRotationMatrix gives it), f35 the focal length for a 36 mm wide frame. Slices blend
     * towards their edges; their black lens surround is left out.
     */
    public static boolean stitch(String[] slicePaths, float[][] rotations, double f35, float centerHeading,
                                 float centerElevation, boolean mirrored, int width, String outPath) {
        int n = slicePaths.length, height = width / 2;
        int[][] slices = new int[n][];
        int sw = 0, sh = 0;
        for (int i = 0; i < n; i++) {
            Bitmap b;
            try {
                byte[] jpeg = Files.readAllBytes(Paths.get(slicePaths[i]));
                b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            } catch (IOException e) {
                return false;
            }
            if (b == null) return false;
            sw = b.getWidth();
            sh = b.getHeight();
            slices[i] = new int[sw * sh];
            b.getPixels(slices[i], 0, sw, 0, 0, sw, sh);
            b.recycle();
        }
        double fx = (sw / 2.0) / (12 / f35), fy = (sh / 2.0) / (18 / f35);
        int[] out = new int[width * height];
        double[] sinLon = new double[width], cosLon = new double[width];
        for (int x = 0; x < width; x++) {
            double lon = Math.toRadians(centerHeading + ((mirrored ? width - x - 0.5 : x + 0.5) / width - 0.5) * 360);
            sinLon[x] = Math.sin(lon);
            cosLon[x] = Math.cos(lon);
        }
        for (int y = 0; y < height; y++) {
            double lat = Math.toRadians(centerElevation + 90 - (y + 0.5) * 180 / height), cl = Math.cos(lat), up = Math.sin(lat);
            for (int x = 0; x < width; x++) {
                double e = cl * sinLon[x], nn = cl * cosLon[x];
                double wr = 0, wg = 0, wb = 0, wsum = 0;
                for (int i = 0; i < n; i++) {
                    float[] r = rotations[i];
                    double dz = r[2] * e + r[5] * nn + r[8] * up;
                    if (dz >= 0) continue;
                    double u = sw / 2.0 + fx * (r[0] * e + r[3] * nn + r[6] * up) / -dz;
                    double v = sh / 2.0 - fy * (r[1] * e + r[4] * nn + r[7] * up) / -dz;
                    if (u < 0 || v < 0 || u >= sw || v >= sh) continue;
                    int c = slices[i][(int) v * sw + (int) u];
                    if (luma(c) <= DARK) continue;
                    double weight = Math.min(Math.min(u, sw - u), Math.min(v, sh - v)) + 1;
                    wr += weight * ((c >> 16) & 0xff);
                    wg += weight * ((c >> 8) & 0xff);
                    wb += weight * (c & 0xff);
                    wsum += weight;
                }
                out[y * width + x] = wsum == 0 ? UNSEEN
                        : 0xff000000 | (int) (wr / wsum) << 16 | (int) (wg / wsum) << 8 | (int) (wb / wsum);
            }
        }
        try {
            writeJpeg(out, width, height, outPath);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void writeJpeg(int[] pixels, int width, int height, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bitmap.recycle();
        try (FileOutputStream os = new FileOutputStream(path)) {
            jpeg.writeTo(os);
        }
    }

    static int luma(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }
}
