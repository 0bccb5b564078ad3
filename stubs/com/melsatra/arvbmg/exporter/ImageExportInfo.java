/*
 * Stand-in for the render engine's picture export settings: the source files, the output size,
 * the decoder, HDR and EXIF switches, decoder threads, filtering, thumbnail, the timestamps (ms)
 * of the frames to export, their count and a rotation. The stand-in uses the files and the size.
 */
package com.melsatra.arvbmg.exporter;

public class ImageExportInfo {
    final String[] mUrls;
    final int mWidth;
    final int mHeight;

    public ImageExportInfo(String[] urls, int width, int height, boolean useSoftwareDecoder, boolean applyHdr, boolean copyExif,
                           int decodeThreads, boolean filterBitmap, boolean writeThumbnail, long[] timestamps, int frameCount, int rotation) {
        mUrls = urls;
        mWidth = width;
        mHeight = height;
    }
}
