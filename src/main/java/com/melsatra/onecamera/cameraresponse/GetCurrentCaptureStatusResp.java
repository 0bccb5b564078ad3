/*
 * Reply holding the requestID and the camera's current CameraCaptureStatus.
 */
package com.melsatra.onecamera.cameraresponse;

public class GetCurrentCaptureStatusResp {
    public long requestID;
    public CameraCaptureStatus status;
}
