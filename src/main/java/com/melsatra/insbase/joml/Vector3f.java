/*
 * A mutable 3D float vector with public fields; x() and y() just return their fields.
 */
package com.melsatra.insbase.joml;

/**
 * A 3D vector of floats.
 */
public class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
