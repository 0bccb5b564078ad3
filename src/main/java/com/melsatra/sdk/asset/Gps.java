/*
 * Immutable position whose constructor takes latitude, longitude and altitude in that order. Each
 * field is final, and the class is Serializable, so Java object streams can write and read it.
 */
package com.melsatra.sdk.asset;

import java.io.Serializable;

/**
 * Where a shot was taken: degrees and metres.
 */
public class Gps implements Serializable {
    public final double latitude;
    public final double longitude;
    public final double altitude;

    public Gps(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
}
