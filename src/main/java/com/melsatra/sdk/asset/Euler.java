/*
 * Immutable yaw, pitch and roll, each set once by the constructor; Serializable, so Java object
 * streams can carry it.
 */
package com.melsatra.sdk.asset;

import java.io.Serializable;

/**
 * A shot's orientation in radians.
 */
public class Euler implements Serializable {
    public final double yaw;
    public final double pitch;
    public final double roll;

    public Euler(double yaw, double pitch, double roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }
}
