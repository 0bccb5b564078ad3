/*
 * Represents no style filter as one lazily created instance named "Original". Its null asset path
 * makes the inherited getters return null without opening any asset.
 */
package com.melsatra.sdk.model.stylefilter;

/**
 * 原始色（无滤镜）
 *
 * @hide
 */
public class StyleFilterOriginal extends StyleFilter {

    private static StyleFilterOriginal sInstance;

    private StyleFilterOriginal() {
    }

    public static StyleFilterOriginal getInstance() {
        if (sInstance == null) {
            sInstance = new StyleFilterOriginal();
        }
        return sInstance;
    }

    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public String getFilterName() {
        return "Original";
    }

}
