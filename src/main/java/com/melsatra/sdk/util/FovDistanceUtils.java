package com.melsatra.sdk.util;

/**
 * Conversions between the Rajawali view values (horizontal fov, Rajawali scene distance) and the
 * BMG ones (vertical fov, distance in sphere radii).
 */
public class FovDistanceUtils {

    /**
     * Radius of the Rajawali scene's sphere; BMG's sphere has radius 1.
     */
    private static final float RAJAWALI_SPHERE_RADIUS = 1000f;

    /**
     * The vertical fov of a view whose horizontal fov is xFov, for a width:height ratio, in
     * degrees: a 90° horizontal fov at 16:9 gives 2 * atan(tan(45°) * 9 / 16) = 58.7°.
     */
    public static float convertXFovToYFov(double xFov, int widthRatio, int heightRatio) {
        double halfX = Math.toRadians(xFov) / 2;
        return (float) Math.toDegrees(2 * Math.atan(Math.tan(halfX) * heightRatio / widthRatio));
    }

    public static float convertRajawaliDistanceToBmgDistance(float distance) {
        return distance / RAJAWALI_SPHERE_RADIUS;
    }
}
