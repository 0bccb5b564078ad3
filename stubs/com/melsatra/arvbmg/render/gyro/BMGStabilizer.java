/*
 * Stand-in for the render engine's gyro stabilizer (native). It takes the stabilization type and
 * view parameters; stabilizing frames is the engine's work and is not rebuilt.
 */
package com.melsatra.arvbmg.render.gyro;

public class BMGStabilizer {

    public void updateStabType(int stabType) {
    }

    public void updateViewParams(float distance, float fov, float aspect) {
    }
}
