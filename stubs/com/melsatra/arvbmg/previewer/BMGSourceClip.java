/*
 * Stand-in for the render engine's clip of a previewer source: the clip's files and media, its
 * trim in source time (ms), the playback speed of each stretch it plays ({start, end, speed} in
 * source ms, in order and without gaps), the length of the cut scene after it (media ms) and its
 * motion blur limit. It maps source time to the time the clip plays at (media time from its
 * start) and back.
 */
package com.melsatra.arvbmg.previewer;

public class BMGSourceClip {
    private final String[] mUrls;
    private final boolean mIsVideo;
    private final long mTrimStart;
    private final long mTrimEnd;
    private final double[][] mSpeedScales;
    private final long mCutSceneDuration;

    public BMGSourceClip(String[] urls, boolean isVideo, double fps, long durationMs, boolean hasAudio, float volume,
                         long trimStart, long trimEnd, double[][] speedScales, long cutSceneDuration,
                         float maxMotionBlurSpeed, long extraInfoPos) {
        mUrls = urls;
        mIsVideo = isVideo;
        mTrimStart = trimStart;
        mTrimEnd = trimEnd;
        mSpeedScales = speedScales;
        mCutSceneDuration = cutSceneDuration;
    }

    public String[] getUrls() {
        return mUrls;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    public long getTrimStart() {
        return mTrimStart;
    }

    public long getTrimEnd() {
        return mTrimEnd;
    }

    public long getCutSceneDuration() {
        return mCutSceneDuration;
    }

    /**
     * How long the clip plays: each stretch's length over its speed.
     */
    public double getMediaLength() {
        return mSpeedScales.length == 0 ? 0 : srcToMedia(mSpeedScales[mSpeedScales.length - 1][1]);
    }

    /**
     * The media time (ms from the clip's start) a source time plays at; times outside the
     * stretches are taken to the nearest end.
     */
    public double srcToMedia(double src) {
        double media = 0;
        for (double[] scale : mSpeedScales) {
            media += (Math.min(Math.max(src, scale[0]), scale[1]) - scale[0]) / scale[2];
        }
        return media;
    }

    /**
     * The source time that plays at a media time (ms from the clip's start), within the
     * stretches.
     */
    public double mediaToSrc(double media) {
        double left = Math.max(0, media);
        for (double[] scale : mSpeedScales) {
            double length = (scale[1] - scale[0]) / scale[2];
            if (left <= length) {
                return scale[0] + left * scale[2];
            }
            left -= length;
        }
        return mSpeedScales.length == 0 ? mTrimEnd : mSpeedScales[mSpeedScales.length - 1][1];
    }

    /**
     * The speed a source time plays at.
     */
    public double getSpeed(double src) {
        for (double[] scale : mSpeedScales) {
            if (src >= scale[0] && src < scale[1]) {
                return scale[2];
            }
        }
        return 1;
    }
}
