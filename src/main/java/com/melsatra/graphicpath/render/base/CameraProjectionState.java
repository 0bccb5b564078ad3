/*
 * Keeps the five projection values of a camera, set once in the constructor and only read
 * afterwards.
 */
package com.melsatra.graphicpath.render.base;

/**
 * A camera's projection: vertical fov (radians), aspect (width / height), near and far planes and
 * zoom.
 */
public class CameraProjectionState {
    private final float mFov;
    private final float mAspect;
    private final float mNear;
    private final float mFar;
    private final float mZoom;

    /**
     * Takes the values unchecked, so a zero aspect or a near plane at or past the far one is
     * stored as is.
     */
    public CameraProjectionState(float fov, float aspect, float near, float far, float zoom) {
        mFov = fov;
        mAspect = aspect;
        mNear = near;
        mFar = far;
        mZoom = zoom;
    }

    public float getFov() {
        return mFov;
    }

    public float getAspect() {
        return mAspect;
    }

    public float getNear() {
        return mNear;
    }

    public float getFar() {
        return mFar;
    }

    public float getZoom() {
        return mZoom;
    }
}
