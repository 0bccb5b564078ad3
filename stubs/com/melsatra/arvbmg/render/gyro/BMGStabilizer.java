/*
 * Stand-in for the render engine's gyro stabilizer (native). It keeps the stabilization type and
 * view parameters it is given; stabilizing frames is the engine's work and is not rebuilt.
 */
package com.melsatra.arvbmg.render.gyro;

public class BMGStabilizer {
    private int mStabType;
    private float[] mViewParams;

    public void updateStabType(int stabType) {
        mStabType = stabType;
    }

    public void updateViewParams(float distance, float fov, float aspect) {
        mViewParams = new float[]{distance, fov, aspect};
    }
}
