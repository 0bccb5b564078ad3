/*
 * Holds a fixed set of camera bounds, paired as min and max for pitch, field of view, distance and
 * yaw, and hands them back through getters; nothing here applies or checks them.
 */
package com.melsatra.graphicpath.render.base;

/**
 * Limits of a camera's pitch, fov (radians), distance and yaw. Without yaw limits, yaw is free.
 */
public class CameraConstraint {
    private final float mMinPitch;
    private final float mMaxPitch;
    private final float mMinFov;
    private final float mMaxFov;
    private final float mMinDistance;
    private final float mMaxDistance;
    private final float mMinYaw;
    private final float mMaxYaw;

    /**
     * Fills the yaw bounds with negative and positive infinity, which every finite yaw lies
     * between.
     */
    public CameraConstraint(float minPitch, float maxPitch, float minFov, float maxFov, float minDistance, float maxDistance) {
        this(minPitch, maxPitch, minFov, maxFov, minDistance, maxDistance, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    /**
     * Stores the values as given: there is no check that a minimum is at or below its maximum or
     * that a value is finite.
     */
    public CameraConstraint(float minPitch, float maxPitch, float minFov, float maxFov, float minDistance, float maxDistance, float minYaw, float maxYaw) {
        mMinPitch = minPitch;
        mMaxPitch = maxPitch;
        mMinFov = minFov;
        mMaxFov = maxFov;
        mMinDistance = minDistance;
        mMaxDistance = maxDistance;
        mMinYaw = minYaw;
        mMaxYaw = maxYaw;
    }

    public float getMinPitch() {
        return mMinPitch;
    }

    public float getMaxPitch() {
        return mMaxPitch;
    }

    public float getMinFov() {
        return mMinFov;
    }

    public float getMaxFov() {
        return mMaxFov;
    }

    public float getMinDistance() {
        return mMinDistance;
    }

    public float getMaxDistance() {
        return mMaxDistance;
    }

    public float getMinYaw() {
        return mMinYaw;
    }

    public float getMaxYaw() {
        return mMaxYaw;
    }
}
