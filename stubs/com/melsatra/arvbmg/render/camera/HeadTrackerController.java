/*
 * Stand-in for the render engine's head tracker. While enabled it follows the device's rotation
 * vector sensor; the orientation can be held at a roll, or at a pitch and a roll.
 */
package com.melsatra.arvbmg.render.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.melsatra.insbase.joml.Quaternionf;
import com.melsatra.insbase.joml.Vector3f;

public class HeadTrackerController implements SensorEventListener {

    private final SensorManager mSensorManager;
    private int mSamplingPeriodUs = SensorManager.SENSOR_DELAY_GAME;
    private boolean mEnabled;
    private Quaternionf mOrientation = new Quaternionf();
    private Double mLockedPitch;
    private Double mLockedRoll;

    public HeadTrackerController(Context context, int type) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Sensor updates per second.
     */
    public void setAnimationFrequency(int frequency) {
        mSamplingPeriodUs = 1000000 / frequency;
    }

    public void setEnabled(boolean enabled) {
        if (enabled == mEnabled) {
            return;
        }
        mEnabled = enabled;
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (enabled && sensor != null) {
            mSensorManager.registerListener(this, sensor, mSamplingPeriodUs);
        } else {
            mSensorManager.unregisterListener(this);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] q = new float[4];
        SensorManager.getQuaternionFromVector(q, event.values);
        mOrientation = new Quaternionf(q[1], q[2], q[3], q[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The orientation with the held angles put in.
     */
    public Quaternionf getQuaternion() {
        Vector3f euler = mOrientation.getEulerAnglesYXZ(new Vector3f());
        float pitch = mLockedPitch != null ? mLockedPitch.floatValue() : euler.x;
        float roll = mLockedRoll != null ? mLockedRoll.floatValue() : euler.z;
        return new Quaternionf().rotationYXZ(euler.y, pitch, roll);
    }

    public void lockRoll(double roll) {
        mLockedRoll = roll;
    }

    public void lockPitchRoll(double pitch, double roll) {
        mLockedPitch = pitch;
        mLockedRoll = roll;
    }

    /**
     * Frees the pitch and the roll.
     */
    public void unlockPitchRoll() {
        mLockedPitch = null;
        mLockedRoll = null;
    }

    public double getCurrentPitchOfHeadTrackerOrientation() {
        return mOrientation.getEulerAnglesYXZ(new Vector3f()).x;
    }

    public double getCurrentRollOfHeadTrackerOrientation() {
        return mOrientation.getEulerAnglesYXZ(new Vector3f()).z;
    }

    public void destroy() {
        setEnabled(false);
    }
}
