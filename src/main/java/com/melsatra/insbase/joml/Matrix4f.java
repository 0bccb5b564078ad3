package com.melsatra.insbase.joml;

/**
 * A 4x4 float matrix, column-major: m[column * 4 + row]. It acts on column vectors.
 */
public class Matrix4f {
    private final float[] m = new float[16];

    public Matrix4f() {
        m[0] = m[5] = m[10] = m[15] = 1f;
    }

    /**
     * Sets this to the rotation Ry(angleY) * Rx(angleX) * Rz(angleZ), angles in radians.
     */
    public Matrix4f rotationYXZ(float angleY, float angleX, float angleZ) {
        float sy = (float) Math.sin(angleY), cy = (float) Math.cos(angleY);
        float sx = (float) Math.sin(angleX), cx = (float) Math.cos(angleX);
        float sz = (float) Math.sin(angleZ), cz = (float) Math.cos(angleZ);
        java.util.Arrays.fill(m, 0f);
        set(0, 0, cy * cz + sy * sx * sz);
        set(0, 1, -cy * sz + sy * sx * cz);
        set(0, 2, sy * cx);
        set(1, 0, cx * sz);
        set(1, 1, cx * cz);
        set(1, 2, -sx);
        set(2, 0, -sy * cz + cy * sx * sz);
        set(2, 1, sy * sz + cy * sx * cz);
        set(2, 2, cy * cx);
        set(3, 3, 1f);
        return this;
    }

    /**
     * this = this * T(x, y, z).
     */
    public Matrix4f translate(float x, float y, float z) {
        for (int row = 0; row < 4; row++) {
            set(row, 3, get(row, 0) * x + get(row, 1) * y + get(row, 2) * z + get(row, 3));
        }
        return this;
    }

    public float get(int row, int column) {
        return m[column * 4 + row];
    }

    private void set(int row, int column, float value) {
        m[column * 4 + row] = value;
    }
}
