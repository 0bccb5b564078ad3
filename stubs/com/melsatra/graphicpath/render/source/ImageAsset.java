/*
 * Stand-in for the render engine's image asset parser: an Asset that also reads the picture's
 * size from its header (BitmapFactory bounds).
 */
package com.melsatra.graphicpath.render.source;

import android.graphics.BitmapFactory;

public class ImageAsset extends Asset {

    private int mWidth;
    private int mHeight;

    public ImageAsset(String path) {
        super(path);
    }

    @Override
    public void parse(int options) {
        super.parse(options);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getPath(), bounds);
        mWidth = Math.max(bounds.outWidth, 0);
        mHeight = Math.max(bounds.outHeight, 0);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
