/*
 * Keeps a perspective camera's yaw, pitch, roll, distance, fov and projection in fields and pushes
 * them to a camera on apply. Yaw, pitch, distance and fov always go through clamp against the
 * current constraint, so they stay inside its bounds whenever one is set. Roll, aspect, near, far
 * and zoom are stored as given. Setting a view mode or a constraint replaces the constraint first
 * and then runs the clamped setters again, which pulls the current values into the new range.
 */
package com.melsatra.arvbmg.render.camera;

import com.melsatra.graphicpath.render.base.BaseCameraController;
import com.melsatra.graphicpath.render.base.CameraConstraint;
import com.melsatra.graphicpath.render.base.CameraProjectionState;
import com.melsatra.graphicpath.render.base.CameraTransformState;
import com.melsatra.graphicpath.render.base.SphereViewMode;
import com.melsatra.graphicpath.render.engine.PerspectiveCamera;
import com.melsatra.graphicpath.render.engine.Transform;

/**
 * Camera controller that keeps its state in plain fields. Values are kept within the constraint of
 * the current sphere view mode; a view mode switch moves to that mode's pitch, fov and distance at
 * once (players animate switches through their gesture controller).
 */
public class DefaultCameraController extends BaseCameraController {

    private float mYaw;
    private float mPitch;
    private float mRoll;
    private float mDistance;
    private float mFov;
    private float mAspect = 1f;
    private float mNear = 0.1f;
    private float mFar = 1000f;
    private float mZoom = 1f;
    private CameraConstraint mConstraint;

    /**
     * Field initializers have already run when this body calls setSphereViewMode, so the default
     * aspect, near, far and zoom are in place before the mode's values arrive.
     */
    public DefaultCameraController(SphereViewMode sphereViewMode) {
        setSphereViewMode(sphereViewMode);
    }

    /**
     * Caps value at max, then raises it to min. For example, clamp(120, 30, 90) gives 90 and
     * clamp(10, 30, 90) gives 30. If min is greater than max, the result is always min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void performSetYaw(float yaw) {
        // A null constraint means no limits. With yaw bounds of -180 and 180, a yaw of 200 is
        // stored as 180.
        mYaw = mConstraint == null ? yaw : clamp(yaw, mConstraint.getMinYaw(), mConstraint.getMaxYaw());
    }

    @Override
    protected void performSetPitch(float pitch) {
        mPitch = mConstraint == null ? pitch : clamp(pitch, mConstraint.getMinPitch(), mConstraint.getMaxPitch());
    }

    @Override
    protected void performSetRoll(float roll) {
        // Roll is never clamped; the constraint's bounds are applied only to yaw, pitch, distance
        // and fov.
        mRoll = roll;
    }

    @Override
    protected void performSetDistance(float distance) {
        mDistance = mConstraint == null ? distance : clamp(distance, mConstraint.getMinDistance(), mConstraint.getMaxDistance());
    }

    @Override
    protected void performSetAspect(float aspect) {
        mAspect = aspect;
    }

    @Override
    protected void performSetFov(float fov) {
        mFov = mConstraint == null ? fov : clamp(fov, mConstraint.getMinFov(), mConstraint.getMaxFov());
    }

    /**
     * This controller runs no animations of its own.
     */
    @Override
    protected void performStopAllAnimations() {
    }

    @Override
    protected void performApplyToCamera(PerspectiveCamera camera) {
        // Builds new transform and projection state objects from the fields on every apply, so the
        // camera gets the values as they are at this moment.
        camera.apply(performGetTransformState(), performGetProjection());
    }

    @Override
    protected void performSetSphereViewMode(SphereViewMode mode) {
        // The constraint has to be replaced before the three setters run, because each of them
        // clamps against mConstraint. In the other order, the new mode's pitch, fov and distance
        // would be clamped by the old mode's limits. Yaw keeps its current value.
        mConstraint = mode.getConstraint();
        performSetPitch(mode.getPitchAngle());
        performSetFov(mode.getFov());
        performSetDistance(mode.getDistance());
    }

    @Override
    protected void performSetTransform(Transform transform) {
        performSetYaw(transform.getYaw());
        performSetPitch(transform.getPitch());
        performSetDistance(transform.getDistance());
        performSetFov(transform.getFov());
    }

    @Override
    protected Transform performGetTransform() {
        return new Transform(mYaw, mPitch, mDistance, mFov);
    }

    @Override
    protected void performSetConstraint(CameraConstraint constraint) {
        mConstraint = constraint;
        // Runs the current yaw, pitch, distance and fov through the clamped setters again so they
        // land inside the new constraint; with a null constraint they are kept as they are.
        performSetTransform(performGetTransform());
    }

    @Override
    protected CameraConstraint performGetConstraint() {
        return mConstraint;
    }

    @Override
    protected void performSetTransformState(CameraTransformState state) {
        performSetYaw(state.getYaw());
        performSetPitch(state.getPitch());
        performSetRoll(state.getRoll());
        performSetDistance(state.getDistance());
    }

    @Override
    protected CameraTransformState performGetTransformState() {
        return new CameraTransformState(mYaw, mPitch, mRoll, mDistance);
    }

    @Override
    protected void performSetProjection(CameraProjectionState projection) {
        performSetFov(projection.getFov());
        // Aspect, near, far and zoom are copied unchanged; only fov goes through the constraint.
        mAspect = projection.getAspect();
        mNear = projection.getNear();
        mFar = projection.getFar();
        mZoom = projection.getZoom();
    }

    @Override
    protected CameraProjectionState performGetProjection() {
        return new CameraProjectionState(mFov, mAspect, mNear, mFar, mZoom);
    }
}
