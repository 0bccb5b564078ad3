/*
 * Stands for no colour lookup: one lazily created instance that returns null for both data and
 * dimensions, and the name "LutOff".
 */
package com.melsatra.sdk.model.lutfilter;

/**
 * 原始色（无滤镜）
 *
 * @hide
 */
public class LutFilterOriginal extends LutFilter {

    private static LutFilterOriginal sInstance;

    private LutFilterOriginal() {
    }

    public static LutFilterOriginal getInstance() {
        if (sInstance == null) {
            sInstance = new LutFilterOriginal();
        }
        return sInstance;
    }

    @Override
    public byte[] getData() {
        return null;
    }

    @Override
    public float[] getDimensions() {
        return null;
    }

    @Override
    public String getFilterName() {
        return "LutOff";
    }

}
