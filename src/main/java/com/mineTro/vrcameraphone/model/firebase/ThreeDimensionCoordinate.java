package com.mineTro.vrcameraphone.model.firebase;

import java.io.Serializable;

/**
 * A rotation or point in the panorama's space; starts at 0,0,0.
 */
public class ThreeDimensionCoordinate implements Serializable {
    private float x;
    private float y;
    private float z;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }
}
