// Stand-in for the capture library's native HDR merger (com.nativesystem.DMDHDR), a native library not to be had here.
package com.nativesystem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the capture library's native HDR merger. The brackets (JPEGs, darkest first) are decoded
 * as processInput receives them and fused pixel by pixel, each weighted by how well exposed it is there
 * (near mid-grey counts most, clipped or black least).
 */
public class DMDHDR {
    private static final int BRACKETS = 3;
    private static int[][] inputs;
    private static int width, height;
    private static String debugPath;

    public static boolean isHDRSupported() {
        return true;
    }

    /** Brackets need a still camera: a hand-held phone moves between them, so only the rotator gets HDR. */
    public static boolean handheldHDR() {
        return false;
    }

    public static int getBracketedCount() {
        return BRACKETS;
    }

    public static synchronized void createOpenGLContexts(int count) {
        inputs = new int[count][];
    }

    public static synchronized void clearOpenGLContexts(int count) {
        inputs = null;
    }

    public static synchronized void init() {
        if (inputs != null) inputs = new int[inputs.length][];
    }

    public static synchronized void uninit() {
        init();
    }

    public static void setDebugPath(String path) {
        debugPath = path;
    }

    /** Takes bracket id (0 darkest); rotation and acceleration are the device's at the shot. */
    public static synchronized void processInput(byte[] jpeg, int length, float[] rotation, float[] acceleration, int id) {
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, length);
        if (b == null || inputs == null || id >= inputs.length) return;
        width = b.getWidth();
        height = b.getHeight();
        inputs[id] = new int[width * height];
        b.getPixels(inputs[id], 0, width, 0, 0, width, height);
        b.recycle();
        if (debugPath != null) {
            try (FileOutputStream os = new FileOutputStream(new File(debugPath, "bracket_" + id + ".jpg"))) {
                os.write(jpeg, 0, length);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes the merged picture as JPEG to outPath and, when middlePath is given, the middle bracket
     * there. Fails (IllegalStateException) unless every bracket arrived.
     */
    public static synchronized void HDR(String outPath, String middlePath, int unusedX, int unusedY, long totalMemory, int exifOrientation) throws IOException {
        if (inputs == null) throw new IllegalStateException("no HDR context");
        for (int[] in : inputs) if (in == null) throw new IllegalStateException("bracket missing");
        int[] out = new int[width * height];
        for (int p = 0; p < out.length; p++) {
            double[] sum = new double[3];
            double weights = 1e-6;
            for (int[] in : inputs) {
                int c = in[p];
                double l = Core.luma(c) / 255.0 - 0.5;
                double w = Math.exp(-l * l / 0.08);
                weights += w;
                for (int k = 0; k < 3; k++) sum[k] += w * ((c >> (16 - 8 * k)) & 0xff);
            }
            out[p] = 0xff000000 | (int) (sum[0] / weights) << 16 | (int) (sum[1] / weights) << 8 | (int) (sum[2] / weights);
        }
        Core.writeJpeg(out, width, height, outPath);
        if (middlePath != null) Core.writeJpeg(inputs[inputs.length / 2], width, height, middlePath);
    }
}
