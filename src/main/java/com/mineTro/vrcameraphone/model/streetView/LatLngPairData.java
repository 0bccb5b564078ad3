package com.mineTro.vrcameraphone.model.streetView;

/**
 * A photo's position in Street View's photo metadata (pose.latLngPair).
 */
public class LatLngPairData {
    float latitude;
    float longitude;

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
