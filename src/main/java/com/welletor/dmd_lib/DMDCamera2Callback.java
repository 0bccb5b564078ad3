package com.welletor.dmd_lib;

/** Tells DMD_Capture2's owner that the camera opened (true) or closed (false). */
public interface DMDCamera2Callback {
    void onCameraReady(boolean ready);
}
