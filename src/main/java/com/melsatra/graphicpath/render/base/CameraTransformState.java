/*
 * Holds a camera's yaw, pitch, roll and distance from the origin, and converts between those
 * values and matrices or quaternions. toMat and getCameraRotation both rotate in YXZ order using
 * yaw, pitch, roll. setCameraRotation reads YXZ Euler angles back into the same fields, so the two
 * directions agree. setSphereRotation treats its input as the sphere's orientation and uses the
 * inverse as the camera's.
 */
package com.melsatra.graphicpath.render.base;

import com.melsatra.insbase.joml.Matrix4f;
import com.melsatra.insbase.joml.Quaternionf;
import com.melsatra.insbase.joml.Vector3f;

public class CameraTransformState {

    /**
     * 偏航角度（水平旋转）
     */
    private float yaw;

    /**
     * 俯仰角度（垂直旋转）
     */
    private float pitch;

    /**
     * 滚转角度（z 轴旋转）
     */
    private float roll;

    /**
     * 与原点距离
     */
    private float distance;

    /**
     * Scratch vector reused by every setCameraRotation call; its contents are overwritten each
     * time.
     */
    private Vector3f mTempVec3f = new Vector3f();

    public CameraTransformState() {
    }

    public CameraTransformState(float yaw, float pitch, float roll, float distance) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.distance = distance;
    }

    /**
     * 将状态转换为矩阵
     */
    public Matrix4f toMat(Matrix4f matrix) {
        // The given matrix is overwritten with the rotation and then translated along the rotated
        // z axis by distance, so the offset follows the camera's orientation; the same matrix is
        // returned for chaining.
        return matrix.rotationYXZ(yaw, pitch, roll).translate(0, 0, distance);
    }

    /**
     * 从状态获取相机方向
     * @param quaternion 方向用四元数
     */
    public Quaternionf getCameraRotation(Quaternionf quaternion) {
        return quaternion.rotationYXZ(yaw, pitch, roll);
    }

    /**
     * 从四元数设置球体方向
     * @param quaternion 球体方向四元数
     * @param ignoreRoll 是否不考虑滚转
     */
    public void setSphereRotation(Quaternionf quaternion, boolean ignoreRoll) {
        // The camera orientation is the inverse of the sphere's, so the inverted quaternion is
        // passed to setCameraRotation.
        Quaternionf reverseRotation = quaternion.invert();
        setCameraRotation(reverseRotation, ignoreRoll);
    }

    /**
     * 从四元数设置相机方向
     * @param quaternion 相机方向四元数
     * @param ignoreRoll 是否不考虑滚转
     */
    public void setCameraRotation(Quaternionf quaternion, boolean ignoreRoll) {
        // Euler x, y, z map to yaw, pitch, roll, matching the rotationYXZ argument order; with
        // ignoreRoll the old roll is kept, so a roll of 0.3 stays 0.3 whatever the quaternion
        // holds, and distance is never changed here.
        Vector3f euler = quaternion.getEulerAnglesYXZ(mTempVec3f);
        yaw = euler.x;
        pitch = euler.y;
        if (!ignoreRoll) roll = euler.z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
