package com.melsatra.onecamera;

/**
 * One gyro sample as the stabilizer keeps it: time in nanoseconds, angular rate and acceleration.
 */
public class OneGyroField {
    public long timestampNs;
    public double[] gyro;
    public double[] accel;
}
