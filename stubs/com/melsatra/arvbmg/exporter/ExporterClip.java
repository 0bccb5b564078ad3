/*
 * Stand-in for the render engine's exporter clip: a previewer clip (see BMGSourceClip) with its
 * frame count.
 */
package com.melsatra.arvbmg.exporter;

import com.melsatra.arvbmg.previewer.BMGSourceClip;

public class ExporterClip extends BMGSourceClip {

    public ExporterClip(String[] urls, boolean isVideo, long durationMs, boolean hasAudio, float volume, long trimStart, long trimEnd,
                        double[][] speedScales, long cutSceneDuration, float maxMotionBlurSpeed, long extraInfoPos, long frameCount) {
        super(urls, isVideo, 0, durationMs, hasAudio, volume, trimStart, trimEnd, speedScales, cutSceneDuration, maxMotionBlurSpeed, extraInfoPos);
    }
}
