package com.mineTro.vrcameraphone.model.firebase;

import java.io.Serializable;

/**
 * A panorama's position on the floor plan; starts at 0,0.
 */
public class TwoDimensionCoordinate implements Serializable {
    private float x;
    private float y;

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
}
