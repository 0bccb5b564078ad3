package com.melsatra.onestream;

public class Gyro {

    public enum GyroType {
        One2
    }

    /**
     * One gyro sample of the preview stream: time in nanoseconds, angular rate (rad/s) and
     * acceleration (g) on x, y and z.
     */
    public static class OneGyroField {
        public long timestampNs;
        public double gx, gy, gz;
        public double ax, ay, az;
    }
}
