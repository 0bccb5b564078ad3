package com.welletor.dmd_lib;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * What the capture engine (DMD_Capture) tells its host. Every call arrives on the main thread.
 */
public interface CallbackInterfaceShooter {
    void onCameraStopped();

    void onCameraStarted();

    /** The device nears the next slice's position: a shot is about to be taken. */
    void preparingToShoot();

    /** The device moved away from the slice's position before the shot. */
    void canceledPreparingToShoot();

    /** A slice has been taken (with HDR: its brackets merged). */
    void photoTaken();

    /** A slice is being exposed. */
    void takingPhoto();

    /** The slices are aligned; info holds "slices" (count), "fov" (degrees) and "heading" (the first slice's). */
    void stitchingCompleted(HashMap<String, Object> info);

    /** Every slice has been taken (true), or shooting ended early (false). */
    void shootingCompleted(boolean completed);

    /** 1 while the camera looks at the horizon, 0 while it is tilted too far. */
    void deviceVerticalityChanged(int isVertical);

    void onFinishGeneratingEqui();

    void onRotatorConnected();

    void onRotatorDisconnected();

    void onStartedRotating();

    void onFinishedRotating();

    /** The compass's accuracy changed: info holds "accuracy" (a SensorManager.SENSOR_STATUS_* value). */
    void compassEvent(HashMap<String, Object> info);

    /** The camera's heading in degrees, 0 north, clockwise. */
    void onDirectionUpdated(float direction);

    void onExposureChanged(DMD_Capture.ExposureMode mode);

    /** The slices of the last panorama have been deleted. */
    void onFinishClear();

    void onFinishRelease();

    /** The files of the slices of the panorama just shot, in shooting order. */
    void onShotsOriginalImagesReady(String[] paths);

    /** A small copy of the slice just taken. */
    void shotTakenPreviewReady(Bitmap bitmap);
}
