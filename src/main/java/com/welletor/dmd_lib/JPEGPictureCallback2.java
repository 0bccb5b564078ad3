package com.welletor.dmd_lib;

/** Receives the picture DMD_Capture2.takePicture asked for: a JPEG, or null when HDR merging failed. */
public interface JPEGPictureCallback2 {
    void onPictureTaken(byte[] data);
}
