/*
 * Gyro calibration reply carrying only its long requestID.
 */
package com.melsatra.onecamera.cameraresponse;

public class CalibrateGyroResp {
    public long requestID;
}
