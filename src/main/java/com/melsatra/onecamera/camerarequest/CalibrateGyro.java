/*
 * Gyro calibration request carrying one int, gyro_count, 0 until set.
 */
package com.melsatra.onecamera.camerarequest;

public class CalibrateGyro {
    public int gyro_count;
}
