package com.melsatra.insbase.joml;

/**
 * A rotation quaternion (x, y, z, w). Operations change this quaternion in place and return it,
 * except where a dest is given.
 */
public class Quaternionf {
    public float x;
    public float y;
    public float z;
    public float w;

    /**
     * The identity rotation.
     */
    public Quaternionf() {
        w = 1f;
    }

    public Quaternionf(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    private Quaternionf set(float nx, float ny, float nz, float nw) {
        x = nx;
        y = ny;
        z = nz;
        w = nw;
        return this;
    }

    /**
     * this = this * q, so q is applied first.
     */
    public Quaternionf mul(Quaternionf q) {
        return product(this, q, this);
    }

    /**
     * dest = q * this, so this is applied first.
     */
    public Quaternionf premul(Quaternionf q, Quaternionf dest) {
        return product(q, this, dest);
    }

    private static Quaternionf product(Quaternionf a, Quaternionf b, Quaternionf dest) {
        return dest.set(
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
    }

    /**
     * Sets this to the rotation Ry(angleY) * Rx(angleX) * Rz(angleZ), angles in radians.
     */
    public Quaternionf rotationYXZ(float angleY, float angleX, float angleZ) {
        set(0f, 0f, 0f, 1f);
        return rotateYXZ(angleY, angleX, angleZ);
    }

    /**
     * this = this * Ry(angleY) * Rx(angleX) * Rz(angleZ).
     */
    public Quaternionf rotateYXZ(float angleY, float angleX, float angleZ) {
        mul(new Quaternionf(0f, (float) Math.sin(angleY / 2), 0f, (float) Math.cos(angleY / 2)));
        mul(new Quaternionf((float) Math.sin(angleX / 2), 0f, 0f, (float) Math.cos(angleX / 2)));
        return mul(new Quaternionf(0f, 0f, (float) Math.sin(angleZ / 2), (float) Math.cos(angleZ / 2)));
    }

    /**
     * Inverts in place: the conjugate divided by the squared norm.
     */
    public Quaternionf invert() {
        float n = x * x + y * y + z * z + w * w;
        return set(-x / n, -y / n, -z / n, w / n);
    }

    /**
     * The angles (x about X, y about Y, z about Z) that rotationYXZ(y, x, z) turns back into this
     * rotation, read from the rotation matrix R = Ry * Rx * Rz: R12 = -sin x, R02 / R22 = tan y,
     * R10 / R11 = tan z.
     */
    public Vector3f getEulerAnglesYXZ(Vector3f dest) {
        float sinX = 2f * (w * x - y * z);
        dest.x = (float) Math.asin(Math.max(-1f, Math.min(1f, sinX)));
        dest.y = (float) Math.atan2(2f * (x * z + w * y), 1f - 2f * (x * x + y * y));
        dest.z = (float) Math.atan2(2f * (x * y + w * z), 1f - 2f * (x * x + z * z));
        return dest;
    }

    /**
     * Rotates v in place by this quaternion.
     */
    public Vector3f transform(Vector3f v) {
        Quaternionf p = new Quaternionf(v.x, v.y, v.z, 0f);
        Quaternionf r = product(product(this, p, new Quaternionf()), new Quaternionf(-x, -y, -z, w), new Quaternionf());
        float n = x * x + y * y + z * z + w * w;
        v.x = r.x / n;
        v.y = r.y / n;
        v.z = r.z / n;
        return v;
    }
}
