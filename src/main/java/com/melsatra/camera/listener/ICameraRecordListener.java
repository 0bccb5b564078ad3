package com.melsatra.camera.listener;

import com.melsatra.onecamera.cameraresponse.VideoResult;

/**
 * Recording state from the camera: 0 started, 1 to 3 finished with the result file.
 */
public interface ICameraRecordListener {
    void onDriverRecordVideoStateNotify(int state, VideoResult result);
}
