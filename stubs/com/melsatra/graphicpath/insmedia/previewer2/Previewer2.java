/*
 * Stand-in for the engine's second previewer, used here only to map between media time and a
 * clip's source time (ms) of a previewer source.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

import android.content.Context;

import com.melsatra.arvbmg.previewer.BMGPreviewerSource;

public class Previewer2 {

    public static class SrcPosition {
        public final int clipIndex;
        public final double clipSrcTimeMs;

        SrcPosition(int clipIndex, double clipSrcTimeMs) {
            this.clipIndex = clipIndex;
            this.clipSrcTimeMs = clipSrcTimeMs;
        }
    }

    public static class MediaPosition {
        public final double mediaTimeMs;

        MediaPosition(double mediaTimeMs) {
            this.mediaTimeMs = mediaTimeMs;
        }
    }

    private BMGPreviewerSource mSource;

    public Previewer2(Context context) {
    }

    public void setSource(BMGPreviewerSource source) {
        mSource = source;
    }

    /**
     * The clip playing at a media time and its source time; null without a source.
     */
    public SrcPosition mapMediaTimeToSrcTime(long mediaTimeMs) {
        if (mSource == null) {
            return null;
        }
        int clipIndex = mSource.getClipIndex(mediaTimeMs);
        return new SrcPosition(clipIndex, mSource.mapMediaTimeToSrcTime(clipIndex, mediaTimeMs));
    }

    public MediaPosition mapSrcTimeToMediaTime(int clipIndex, long srcTimeMs) {
        return mSource == null ? null : new MediaPosition(mSource.mapSrcTimeToMediaTime(clipIndex, srcTimeMs));
    }

    public double getClipEndTimeMsExcludeEndCutscenes(int clipIndex) {
        return mSource == null ? 0 : mSource.getClipEndTimeMsExcludeEndCutscenes(clipIndex);
    }

    public void free() {
        mSource = null;
    }
}
