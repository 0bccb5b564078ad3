package com.mineTro.vrcameraphone.model.firebase;

import java.io.Serializable;

/**
 * A rotation or point in the panorama's space; starts at 0,0,0.
 */
public class ThreeDimensionCoordinate implements Serializable {
    private float x;
    private float y;
    private float z;
}
