package com.melsatra.sdk.ui.player.utils;

public class FrameInterpolationUtils {

    /**
     * The vertical fov (radians) that shows a frame padded to ratio times its height with the
     * picture at the size fov showed it: tan(new / 2) = ratio * tan(fov / 2).
     */
    public static float getFrameInterpolationFov(float ratio, float fov) {
        return (float) (2 * Math.atan(ratio * Math.tan(fov / 2)));
    }
}
