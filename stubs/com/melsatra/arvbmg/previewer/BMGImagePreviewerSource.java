/*
 * Stand-in for the render engine's source of a picture: its files.
 */
package com.melsatra.arvbmg.previewer;

public class BMGImagePreviewerSource {
    private final String[] mUrls;

    public BMGImagePreviewerSource(String[] urls) {
        mUrls = urls;
    }

    public String[] getUrls() {
        return mUrls;
    }
}
