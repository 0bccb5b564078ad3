/*
 * Passes panorama camera commands from the params to a render camera controller. Callers install
 * an ICameraParams and a BaseCameraController, then push a sphere view mode or a transform, or
 * read the current transform. Each of those three calls runs only when supportCamera holds and a
 * controller is set; otherwise it logs and does nothing or returns null. reset drops both
 * references, so both setters must be called again before further use.
 */
package com.melsatra.sdk.ui.player.delegate;

import com.melsatra.graphicpath.render.base.BaseCameraController;
import com.melsatra.graphicpath.render.base.CameraConstraint;
import com.melsatra.graphicpath.render.base.SphereViewMode;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.ui.player.delegate.params.ICameraParams;

/**
 * Description: 全景相机控制器处理方法集合类
 */
public class CameraDelegate {

    private static final Logger sLogger = Logger.getLogger(CameraDelegate.class);

    private ICameraParams mCameraParams;
    private BaseCameraController mCameraController;

    public void setCameraParams(ICameraParams cameraParams) {
        mCameraParams = cameraParams;
    }

    public void setCameraController(BaseCameraController cameraController) {
        mCameraController = cameraController;
    }

    public BaseCameraController getCameraController() {
        return mCameraController;
    }

    public void reset() {
        mCameraParams = null;
        mCameraController = null;
    }

    public boolean supportCamera() {
        // True only when params exist and the file type is anything but UNPANORAMA; each caller
        // checks the controller separately.
        return (mCameraParams != null && mCameraParams.getFileType() != FileType.UNPANORAMA);
    }

    /**
     * Builds the defaults and limits from the current view mode. Unlike the other methods it does
     * not check supportCamera, so camera params must already be set.
     */
    public SphereViewMode getSphereViewMode(boolean animation) {
        return new SphereViewMode(
                mCameraParams.getViewMode().getDefaultPitch(),
                mCameraParams.getViewMode().getDefaultFov(),
                mCameraParams.getViewMode().getDefaultDistance(),
                new CameraConstraint(
                        mCameraParams.getViewMode().getMinPitch(),
                        mCameraParams.getViewMode().getMaxPitch(),
                        mCameraParams.getViewMode().getMinFov(),
                        mCameraParams.getViewMode().getMaxFov(),
                        mCameraParams.getViewMode().getMinDistance(),
                        mCameraParams.getViewMode().getMaxDistance()
                ),
                animation
        );
    }

    public void setSphereViewMode(SphereViewMode sphereViewMode) {
        if (supportCamera() && mCameraController != null) {
            mCameraController.setSphereViewMode(sphereViewMode);
        } else {
            sLogger.e("setSphereViewMode, but camera is not available or mCameraController is null");
        }
    }

    public void setTransform(float fov, float distance, float yaw, float pitch, float roll) {
        if (supportCamera() && mCameraController != null) {
            mCameraController.setFov(fov);
            mCameraController.setDistance(distance);
            mCameraController.setYaw(yaw);
            // Only pitch is clamped to the view mode's limits, while fov, distance, yaw and roll
            // pass through unchanged. For example, with limits of -90 and 90, a pitch of 120
            // becomes 90 and -100 becomes -90.
            float safePitch = Math.min(Math.max(pitch, mCameraParams.getViewMode().getMinPitch()), mCameraParams.getViewMode().getMaxPitch());
            mCameraController.setPitch(safePitch);
            mCameraController.setRoll(roll);
        } else {
            sLogger.e("setTransform, but camera is not available or mCameraController is null");
        }
    }

    public void setTransform(Transform transform) {
        // Roll is always passed as 0, and pitch is still clamped by the overload above.
        setTransform(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch(), 0);
    }

    public Transform getTransform() {
        if (supportCamera() && mCameraController != null) {
            return mCameraController.getTransform();
        } else {
            sLogger.d("getTransform, but camera is not available or mCameraController is null");
            // Callers must handle null, which here means no supported camera or no controller
            // rather than a default transform.
            return null;
        }
    }

}
