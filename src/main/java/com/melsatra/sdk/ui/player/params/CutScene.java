package com.melsatra.sdk.ui.player.params;

/**
 * A transition between two clips of a project: a Lottie animation file and how long it lasts
 * (ms). The transition overlaps the end of the clip before it and the start of the clip after it.
 */
public class CutScene {
    private final String mLottiePath;
    private final long mDuration;

    public CutScene(String lottiePath, long duration) {
        mLottiePath = lottiePath;
        mDuration = duration;
    }

    public String getLottiePath() {
        return mLottiePath;
    }

    public long getDuration() {
        return mDuration;
    }
}
