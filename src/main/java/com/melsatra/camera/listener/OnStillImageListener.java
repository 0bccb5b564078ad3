/*
 * Still capture callbacks: one carries a take-picture response, and the other carries a response
 * for a picture taken without storage.
 */
package com.melsatra.camera.listener;

import com.melsatra.onecamera.cameraresponse.TakePictureResponse;
import com.melsatra.onecamera.cameraresponse.TakePictureWithoutStorageResponse;

public interface OnStillImageListener {
    void onDriverStillImageNotify(TakePictureResponse takePictureResponse);

    void onDriverStillImageWithoutStorageNotify(TakePictureWithoutStorageResponse response);
}
