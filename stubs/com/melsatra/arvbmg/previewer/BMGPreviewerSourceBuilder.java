/*
 * Stand-in for the render engine's previewer source builder.
 */
package com.melsatra.arvbmg.previewer;

public class BMGPreviewerSourceBuilder {
    public static BMGPreviewerSource buildPreviwerSouce(BMGSourceClip[] clips, BMGSourceClip bgmClip, double bgmWeight, String cutScenePath) {
        return new BMGPreviewerSource(clips, bgmClip, bgmWeight, cutScenePath);
    }
}
