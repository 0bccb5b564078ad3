package com.melsatra.sdk.event;

import com.melsatra.sdk.camera.BaseCamera;

/**
 * Posted on EventBus each time a camera's status changes; the camera tells the new status.
 */
public class CameraStatusChangedEvent {
    private final BaseCamera mBaseCamera;

    public CameraStatusChangedEvent(BaseCamera baseCamera) {
        mBaseCamera = baseCamera;
    }

    public BaseCamera getBaseCamera() {
        return mBaseCamera;
    }
}
