/*
 * Stand-in for the render engine's overlay picture of a frame: a bitmap the size of the output,
 * drawn over it.
 */
package com.melsatra.arvbmg.exporter;

import android.graphics.Bitmap;

public class DashBoardImage {
    private final Bitmap mBitmap;

    public DashBoardImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
