/*
 * A mutable holder of a camera's yaw, pitch, distance and field of view, with a setter for each
 * and a readable text form.
 */
package com.melsatra.graphicpath.render.engine;

/**
 * A camera's base transform: yaw and pitch (radians), distance from the sphere centre and vertical
 * field of view (radians).
 */
public class Transform {
    private float mYaw;
    private float mPitch;
    private float mDistance;
    private float mFov;

    /**
     * Leaves all four values at 0, Java's default for float fields.
     */
    public Transform() {
    }

    public Transform(float yaw, float pitch, float distance, float fov) {
        mYaw = yaw;
        mPitch = pitch;
        mDistance = distance;
        mFov = fov;
    }

    public float getYaw() {
        return mYaw;
    }

    /**
     * Setters store any value; nothing wraps the yaw or clamps pitch, distance or fov to a
     * CameraConstraint.
     */
    public void setYaw(float yaw) {
        mYaw = yaw;
    }

    public float getPitch() {
        return mPitch;
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    public float getFov() {
        return mFov;
    }

    public void setFov(float fov) {
        mFov = fov;
    }

    @Override
    public String toString() {
        return "Transform{yaw=" + mYaw + ", pitch=" + mPitch + ", distance=" + mDistance + ", fov=" + mFov + "}";
    }
}
