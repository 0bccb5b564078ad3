/*
 * Abstract camera controller that runs every state change through one reentrant lock. Each public
 * setter wraps its abstract perform hook in withLock, so subclasses supply the behavior and this
 * class supplies the mutual exclusion. The getters call their hooks directly. Private helper
 * methods take loose floats or handles, build the value objects and pass them through the same
 * public setters, or flatten getter results into float arrays. Conversion between sphere positions
 * and view points is delegated to native methods that fill temporary arrays.
 */
package com.melsatra.graphicpath.render.base;

import com.melsatra.graphicpath.render.engine.PerspectiveCamera;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.insbase.joml.Vector2f;
import com.melsatra.insbase.joml.Vector3f;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 基础相机控制器
 */
public abstract class BaseCameraController {

    /**
     * Single lock behind withLock, lock and unlock; because it is reentrant, a thread already
     * holding it through lock() can still call the setters without blocking itself.
     */
    private final ReentrantLock mMutex = new ReentrantLock();

    /**
     * 带锁运行
     */
    public final void withLock(Runnable action) {
        // The lock is acquired before the try, so the finally only releases a lock that was
        // actually taken; if the action throws, the lock is still released and the exception
        // propagates.
        performLock();
        try {
            action.run();
        } finally {
            performUnlock();
        }
    }

    /**
     * 设置偏航角度，即相机水平旋转角度
     * @param yaw 偏航角度
     */
    public final void setYaw(float yaw) {
        withLock(() -> performSetYaw(yaw));
    }

    /**
     * 设置俯仰角度，即相机垂直旋转角度
     * @param pitch 俯仰角度
     */
    public final void setPitch(float pitch) {
        withLock(() -> performSetPitch(pitch));
    }

    /**
     * 设置滚转角度
     * @param roll 滚转角度
     */
    public final void setRoll(float roll) {
        withLock(() -> performSetRoll(roll));
    }

    /**
     * 设置距离
     * @param distance 距离
     */
    public final void setDistance(float distance) {
        withLock(() -> performSetDistance(distance));
    }

    /**
     * 设置宽高比
     * @param aspect 宽高比
     */
    public final void setAspect(float aspect) {
        withLock(() -> performSetAspect(aspect));
    }

    /**
     * 设置视场角
     * @param fov 视场角
     */
    public final void setFov(float fov) {
        withLock(() -> performSetFov(fov));
    }

    /**
     * 停止全部动画
     */
    public final void stopAllAnimations() {
        withLock(this::performStopAllAnimations);
    }

    /**
     * 应用状态到相机
     */
    public final void applyToCamera(PerspectiveCamera camera) {
        withLock(() -> performApplyToCamera(camera));
    }

    /**
     * A zero handle is ignored; otherwise it is wrapped in a PerspectiveCamera and applied under
     * the lock through applyToCamera.
     */
    private void helper_applyToCamera(long cameraObject) {
        if (cameraObject == 0) return;
        applyToCamera(new PerspectiveCamera(cameraObject));
    }

    /**
     * 设置全景视图模式
     */
    public final void setSphereViewMode(SphereViewMode mode) {
        withLock(() -> performSetSphereViewMode(mode));
    }

    /**
     * Same zero-handle guard as helper_applyToCamera, then routed through setSphereViewMode so the
     * hook runs under the lock.
     */
    private void helper_setSphereViewModel(long viewModeObject) {
        if (viewModeObject == 0) return;
        setSphereViewMode(new SphereViewMode(viewModeObject));
    }

    /**
     * 设置相机基础变换
     */
    public final void setTransform(Transform transform) {
        withLock(() -> performSetTransform(transform));
    }

    /**
     * The argument order must match the Transform constructor, and it is the same order that
     * helper_getTransform returns.
     */
    private void helper_setTransform(float yaw, float pitch, float distance, float fov) {
        setTransform(new Transform(yaw, pitch, distance, fov));
    }

    /**
     * 设置约束范围
     */
    public final void setConstraint(CameraConstraint constraint) {
        withLock(() -> performSetConstraint(constraint));
    }

    /**
     * Order is min/max pitch, then fov, then distance, then yaw; helper_getConstraint returns this
     * same order, so the two round-trip.
     */
    private void helper_setConstraint(float minPitch, float maxPitch, float minFov, float maxFov, float minDistance, float maxDistance, float minYaw, float maxYaw) {
        setConstraint(new CameraConstraint(minPitch, maxPitch, minFov, maxFov, minDistance, maxDistance, minYaw, maxYaw));
    }

    /**
     * 设置相机实际变换状态
     */
    public final void setTransformState(CameraTransformState cameraTransformState) {
        withLock(() -> performSetTransformState(cameraTransformState));
    }

    private void helper_setTransformState(float yaw, float pitch, float roll, float distance) {
        setTransformState(new CameraTransformState(yaw, pitch, roll, distance));
    }

    /**
     * 设置相机投影状态
     */
    public final void setProjection(CameraProjectionState cameraProjectionState) {
        withLock(() -> performSetProjection(cameraProjectionState));
    }

    private void helper_setProjection(float fov, float aspect, float near, float far, float zoom) {
        setProjection(new CameraProjectionState(fov, aspect , near, far, zoom));
    }

    /**
     * 锁定摄像机
     */
    public final void lock() {
        // Each lock() must be paired with an unlock() on the same thread; ReentrantLock counts
        // holds, so two lock calls need two unlock calls.
        performLock();
    }

    /**
     * 解锁摄像机
     */
    public final void unlock() {
        // Calling this from a thread that does not hold the lock makes ReentrantLock throw
        // IllegalMonitorStateException.
        performUnlock();
    }

    /**
     * 获取相机基础变换
     */
    public Transform getTransform() {
        return performGetTransform();
    }

    /**
     * Flattens to yaw, pitch, distance, fov, matching the parameter order of helper_setTransform.
     */
    private float[] helper_getTransform() {
        Transform t = getTransform();
        return new float[] {
            t.getYaw(), t.getPitch(), t.getDistance(), t.getFov()
        };
    }

    /**
     * 获取相机实际变换状态
     */
    public CameraTransformState getTransformState() {
        return performGetTransformState();
    }

    /**
     * Order yaw, pitch, roll, distance matches helper_setTransformState.
     */
    private float[] helper_getTransformState() {
        CameraTransformState s = getTransformState();
        return new float[] {
            s.getYaw(), s.getPitch(), s.getRoll(), s.getDistance()
        };
    }

    /**
     * 获取约束范围
     */
    public CameraConstraint getConstraint() {
        return performGetConstraint();
    }

    /**
     * Eight values in the same order helper_setConstraint accepts.
     */
    private float[] helper_getConstraint() {
        CameraConstraint c = getConstraint();
        return new float[] {
            c.getMinPitch(), c.getMaxPitch(), c.getMinFov(), c.getMaxFov(),
            c.getMinDistance(), c.getMaxDistance(), c.getMinYaw(), c.getMaxYaw()
        };
    }

    /**
     * 获取相机投影状态
     */
    public CameraProjectionState getProjection() {
        return performGetProjection();
    }

    /**
     * Order fov, aspect, near, far, zoom matches helper_setProjection.
     */
    private float[] helper_getProjection() {
        CameraProjectionState p = getProjection();
        return new float[] {
            p.getFov(), p.getAspect(), p.getNear(), p.getFar(), p.getZoom()
        };
    }

    /**
     * 将场景内球面坐标点转换为视图内坐标点
     * @param spherePosOut 输入，场景内三维坐标点
     * @param viewPointOut 输出，视图内二维坐标点
     * @return 是否可以进行转换
     */
    public boolean spherePosToViewPoint(Vector3f spherePosOut, Vector2f viewPointOut) {
        // The native call writes x and y into this two-element array; both are copied into
        // viewPointOut whether the result is true or false, so callers should check the result
        // before using the point.
        float[] tempPoint = new float[2];
        boolean result = nativeSpherePosToViewPoint(spherePosOut.x, spherePosOut.y, spherePosOut.z, tempPoint);
        viewPointOut.x = tempPoint[0];
        viewPointOut.y = tempPoint[1];
        return result;
    }

    /**
     * 将视图内坐标点转换为场景内球面坐标点
     * @param viewPointOut 输入，视图内坐标点
     * @param spherePosOut 输出，场景内三维坐标点
     * @return 是否可以进行转换
     */
    public boolean viewPointToSpherePos(Vector2f viewPointOut, Vector3f spherePosOut) {
        // Same pattern as spherePosToViewPoint with three elements for x, y and z; spherePosOut is
        // overwritten even when the conversion reports failure.
        float[] tempSpherePos = new float[3];
        boolean result = nativeViewPointToSpherePos(viewPointOut.x, viewPointOut.y, tempSpherePos);
        spherePosOut.x = tempSpherePos[0];
        spherePosOut.y = tempSpherePos[1];
        spherePosOut.z = tempSpherePos[2];
        return result;
    }

    private void performLock() {
        mMutex.lock();
    }

    private void performUnlock() {
        mMutex.unlock();
    }

    private native boolean nativeSpherePosToViewPoint(float spX_in, float spY_in, float spZ_in, float[] viewPoint_out);

    private native boolean nativeViewPointToSpherePos(float viewX_in, float viewY_in, float[] spherePos_out);

    /**
     * Each perform setter below is only reached through withLock when called from the public
     * methods, so implementations run while holding mMutex.
     */
    protected abstract void performSetYaw(float yaw);

    protected abstract void performSetPitch(float pitch);

    protected abstract void performSetRoll(float roll);

    protected abstract void performSetDistance(float distance);

    protected abstract void performSetAspect(float aspect);

    protected abstract void performSetFov(float fov);

    protected abstract void performStopAllAnimations();

    protected abstract void performApplyToCamera(PerspectiveCamera camera);

    protected abstract void performSetSphereViewMode(SphereViewMode mode);

    protected abstract void performSetTransform(Transform cameraBase);

    protected abstract Transform performGetTransform();

    protected abstract void performSetConstraint(CameraConstraint constraint);

    protected abstract CameraConstraint performGetConstraint();

    protected abstract void performSetTransformState(CameraTransformState cameraTransformState);

    protected abstract CameraTransformState performGetTransformState();

    protected abstract void performSetProjection(CameraProjectionState cameraProjectionState);

    protected abstract CameraProjectionState performGetProjection();
}
