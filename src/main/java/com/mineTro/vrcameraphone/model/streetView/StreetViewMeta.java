/*
 * Bundles the metadata of one Street View upload: an upload url, a pose with heading and position,
 * and a capture time. The constructor builds all three nested objects at once, so none of them is
 * null unless a setter later replaces it.
 */
package com.mineTro.vrcameraphone.model.streetView;

import android.location.Location;

public class StreetViewMeta {
    UploadUrlData uploadReference;
    PoseData pose;
    CaptureTImeData captureTime;

    /**
     * location must not be null, because its latitude and longitude are read directly. time is
     * stored as given, with no unit conversion.
     */
    public StreetViewMeta(String uploadUrl, float heading, Location location, long time) {
        uploadReference = new UploadUrlData();
        uploadReference.setUploadUrl(uploadUrl);

        pose = new PoseData();
        pose.setHeading(heading);

        LatLngPairData latLngPair = new LatLngPairData();
        // Casting the double coordinates to float keeps only about seven significant digits. Near
        // 37 degrees the float step is about 0.000004 degrees, roughly 0.4 m.
        latLngPair.setLatitude((float)location.getLatitude());
        latLngPair.setLongitude((float)location.getLongitude());

        pose.setLatLngPair(latLngPair);

        captureTime = new CaptureTImeData();
        captureTime.setSeconds(time);

    }

    public UploadUrlData getUploadReference() {
        return uploadReference;
    }

    public void setUploadReference(UploadUrlData uploadReference) {
        this.uploadReference = uploadReference;
    }

    public PoseData getPose() {
        return pose;
    }

    public void setPose(PoseData pose) {
        this.pose = pose;
    }

    public CaptureTImeData getCaptureTIme() {
        return captureTime;
    }

    public void setCaptureTIme(CaptureTImeData captureTIme) {
        this.captureTime = captureTIme;
    }
}
