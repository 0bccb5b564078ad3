/*
 * Holds four switches for a device: importing panoramas, and Theta, fisheye and rotator capture.
 * Each is a primitive boolean that defaults to false, with a plain getter and setter.
 */
package com.mineTro.vrcameraphone.model.users;

public class DeviceSetting {
    boolean importPanorama;
    boolean thetaCapture;
    boolean fisheyeCapture;
    boolean rotatorCapture;

    public boolean isImportPanorama() {
        return importPanorama;
    }

    public void setImportPanorama(boolean importPanorama) {
        this.importPanorama = importPanorama;
    }

    public boolean isThetaCapture() {
        return thetaCapture;
    }

    public void setThetaCapture(boolean thetaCapture) {
        this.thetaCapture = thetaCapture;
    }

    public boolean isFisheyeCapture() {
        return fisheyeCapture;
    }

    public void setFisheyeCapture(boolean fisheyeCapture) {
        this.fisheyeCapture = fisheyeCapture;
    }

    public boolean isRotatorCapture() {
        return rotatorCapture;
    }

    public void setRotatorCapture(boolean rotatorCapture) {
        this.rotatorCapture = rotatorCapture;
    }
}
