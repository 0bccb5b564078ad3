/*
 * Holds the heading and the latitude-longitude pair of one pose. The heading is a boxed Float, so
 * it stays null until it is set.
 */
package com.mineTro.vrcameraphone.model.streetView;

public class PoseData {
    Float heading;
    LatLngPairData latLngPair;

    public Float getHeading() {
        return heading;
    }

    public void setHeading(Float heading) {
        this.heading = heading;
    }

    public LatLngPairData getLatLngPair() {
        return latLngPair;
    }

    public void setLatLngPair(LatLngPairData latLngPair) {
        this.latLngPair = latLngPair;
    }
}
