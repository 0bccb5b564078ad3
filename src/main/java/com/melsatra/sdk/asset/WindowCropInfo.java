package com.melsatra.sdk.asset;

import java.io.Serializable;

/**
 * The window a picture was cropped from its sensor frame: source and destination size.
 */
public class WindowCropInfo implements Serializable {
    public final int srcWidth;
    public final int srcHeight;
    public final int dstWidth;
    public final int dstHeight;

    public WindowCropInfo(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
    }
}
