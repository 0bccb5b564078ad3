/*
 * Declares a native SPS parser that writes width, height, bitrate and frame rate into
 * caller-supplied arrays; parse just forwards to it.
 */
package com.melsatra.onecamera.util;

public class SPSPPSParser {

    static int parse(byte[] bits, int[] widthHeight, int[] bitrate, float[] frameRate) {
        return nativeParse(bits, widthHeight, bitrate, frameRate);
    }

    public native static int nativeParse(byte[] bits, int[] widthHeight, int[] bitrate, float[] frameRate);
}
