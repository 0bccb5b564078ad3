/*
 * Stand-in for the render engine's previewer source: clips played one after another, the cut
 * scene after clip i overlapping the end of clip i and the start of clip i + 1, with optional
 * background music. It lays the clips out in media time (ms from the start).
 */
package com.melsatra.arvbmg.previewer;

public class BMGPreviewerSource {
    private final BMGSourceClip[] mClips;
    private final double[] mClipStarts;

    public BMGPreviewerSource(BMGSourceClip[] clips, BMGSourceClip bgmClip, double bgmWeight, String cutScenePath) {
        mClips = clips;
        mClipStarts = new double[clips.length];
        for (int i = 1; i < clips.length; i++) {
            mClipStarts[i] = mClipStarts[i - 1] + clips[i - 1].getMediaLength() - getCutSceneLength(i - 1);
        }
    }

    public BMGSourceClip[] getClips() {
        return mClips;
    }

    /**
     * The cut scene after a clip, no longer than the clips on either side; none after the last.
     */
    public double getCutSceneLength(int clipIndex) {
        if (clipIndex >= mClips.length - 1) {
            return 0;
        }
        return Math.min(mClips[clipIndex].getCutSceneDuration(), Math.min(mClips[clipIndex].getMediaLength(), mClips[clipIndex + 1].getMediaLength()));
    }

    public double getDuration() {
        int last = mClips.length - 1;
        return last < 0 ? 0 : mClipStarts[last] + mClips[last].getMediaLength();
    }

    public double getClipStart(int clipIndex) {
        return mClipStarts[clipIndex];
    }

    /**
     * Where the cut scene after a clip starts: the end of the clip alone.
     */
    public double getClipEndTimeMsExcludeEndCutscenes(int clipIndex) {
        return mClipStarts[clipIndex] + mClips[clipIndex].getMediaLength() - getCutSceneLength(clipIndex);
    }

    /**
     * The clip that starts last at or before a media time.
     */
    public int getClipIndex(double mediaTime) {
        int index = 0;
        while (index + 1 < mClips.length && mClipStarts[index + 1] <= mediaTime) {
            index++;
        }
        return index;
    }

    /**
     * Whether a media time is in the cut scene that leads into the clip getClipIndex gives.
     */
    public boolean isInCutScene(double mediaTime) {
        int index = getClipIndex(mediaTime);
        return index > 0 && mediaTime < mClipStarts[index] + getCutSceneLength(index - 1);
    }

    public double mapSrcTimeToMediaTime(int clipIndex, double srcTime) {
        return mClipStarts[clipIndex] + mClips[clipIndex].srcToMedia(srcTime);
    }

    public double mapMediaTimeToSrcTime(int clipIndex, double mediaTime) {
        return mClips[clipIndex].mediaToSrc(mediaTime - mClipStarts[clipIndex]);
    }
}
