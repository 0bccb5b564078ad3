package com.mineTro.vrcameraphone.model.firebase;

import java.io.Serializable;

/**
 * A panorama's position on the floor plan; starts at 0,0.
 */
public class TwoDimensionCoordinate implements Serializable {
    private float x;
    private float y;
}
