package com.melsatra.sdk.ui.player.template;

/**
 * The camera of a template at a time into it (ms): fov, yaw and pitch in degrees and distance.
 */
public class AnimationState {
    private final long mTime;
    private final double mFov;
    private final double mZDistance;
    private final double mYawDegree;
    private final double mPitchDegree;

    public AnimationState(long time, double fov, double zDistance, double yawDegree, double pitchDegree) {
        mTime = time;
        mFov = fov;
        mZDistance = zDistance;
        mYawDegree = yawDegree;
        mPitchDegree = pitchDegree;
    }

    public long getTime() {
        return mTime;
    }

    public double getFov() {
        return mFov;
    }

    public double getZDistance() {
        return mZDistance;
    }

    public double getYawDegree() {
        return mYawDegree;
    }

    public double getPitchDegree() {
        return mPitchDegree;
    }
}
