/*
 * Gyro data window given as a long start and a long duration.
 */
package com.melsatra.onecamera.camerarequest;

public class GyroOptionTimeRange {
    public long start;
    public long duration;
}
