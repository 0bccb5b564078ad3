package com.melsatra.insbase.joml;

/**
 * A 2D vector of floats.
 */
public class Vector2f {
    public float x;
    public float y;

    public Vector2f() {
    }

    public Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
