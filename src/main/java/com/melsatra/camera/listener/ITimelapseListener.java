package com.melsatra.camera.listener;

import com.melsatra.onecamera.cameraresponse.VideoResult;

/**
 * Timelapse and interval state from the camera: 0 started, 1 or 2 finished with the result file.
 */
public interface ITimelapseListener {
    void ononTimelapseRecordNotify(int state, VideoResult result);
}
