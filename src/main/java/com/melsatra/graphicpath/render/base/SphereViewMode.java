package com.melsatra.graphicpath.render.base;

/**
 * A sphere view's starting pitch, fov (radians) and distance with the limits the camera keeps to,
 * and whether switching to it is animated.
 */
public class SphereViewMode {
    private final float mPitchAngle;
    private final float mFov;
    private final float mDistance;
    private final CameraConstraint mConstraint;
    private final boolean mWithSwitchingAnimation;

    public SphereViewMode(float pitchAngle, float fov, float distance, CameraConstraint constraint, boolean withSwitchingAnimation) {
        mPitchAngle = pitchAngle;
        mFov = fov;
        mDistance = distance;
        mConstraint = constraint;
        mWithSwitchingAnimation = withSwitchingAnimation;
    }

    /**
     * Wraps a mode the engine created; its values stay on the engine side, so this one holds the
     * defaults and no constraint.
     */
    public SphereViewMode(long nativeViewMode) {
        this(0f, 0f, 0f, null, false);
    }

    public float getPitchAngle() {
        return mPitchAngle;
    }

    public float getFov() {
        return mFov;
    }

    public float getDistance() {
        return mDistance;
    }

    public CameraConstraint getConstraint() {
        return mConstraint;
    }

    public boolean isWithSwitchingAnimation() {
        return mWithSwitchingAnimation;
    }
}
