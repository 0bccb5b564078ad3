/*
 * Turns gravity, accelerometer and magnetometer events into a landscape compass heading and a
 * direction label. registerSensor attaches one caller-supplied listener to all three sensors, and
 * the caller then hands each event to getDegree. getDegree caches the latest vectors in this
 * object's arrays and returns a heading once a tilt reference and a magnetic reading both exist.
 * unregister detaches that listener.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.utils.Log;

public class SensorHelper {
    Context context;
    private SensorManager mSensorManager;
    private SensorEventListener listener;

    /**
     * Latest tilt and magnetic vectors; the have flags record which sources have reported and gate
     * the heading calculation.
     */
    private float[] gData = new float[3];               // gravity or accelerometer
    private float[] mData = new float[3];               // magnetometer
    private float[] orientation = new float[3];
    /**
     * Scratch matrices reused on every event: Rmat is the device rotation, R2 its landscape remap
     * and Imat the inclination matrix.
     */
    private float[] Rmat = new float[9];
    private float[] R2 = new float[9];
    private float[] Imat = new float[9];
    private boolean haveGrav = false;
    private boolean haveAccel = false;
    private boolean haveMag = false;

    /**
     * Sensor
     * ------------------------------------------------------------------------------------------------------
     */
    public SensorHelper(Context context) {
        this.context = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * One listener receives all three sensor types at normal delay, and getDegree sorts events by
     * type; returns this for chaining.
     */
    public SensorHelper registerSensor(SensorEventListener listener) {
        this.listener = listener;
        registerGravitySensor();
        registerAccelerometerSensor();
        registerMagneticFieldSensor();
        return this;
    }

    /**
     * 取消感測器監聽
     */
    public void unregister() {
        if (mSensorManager != null) {
            // Detaches the listener from every sensor it was registered on.
            mSensorManager.unregisterListener(listener);
            Log.d("UnregisterSensor");
        }
    }

    private void registerGravitySensor() {
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mSensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void registerAccelerometerSensor() {
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void registerMagneticFieldSensor() {
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }



    /**
     * Compass
     * ------------------------------------------------------------------------------------------------------
     */
    public String getCompassIndicator(float degrees) {
        if (degrees < 30) return context.getString(R.string.compass_north);
        if (degrees < 60) return context.getString(R.string.compass_eastNorth);
        if (degrees < 120) return context.getString(R.string.compass_east);
        if (degrees < 150) return context.getString(R.string.compass_eastSouth);
        if (degrees < 210) return context.getString(R.string.compass_south);
        if (degrees < 240) return context.getString(R.string.compass_westSouth);
        if (degrees < 300) return  context.getString(R.string.compass_west);
        if (degrees < 330) return  context.getString(R.string.compass_westNorth);
        return context.getString(R.string.compass_north);
    }

    public float getDegree(SensorEvent event) {
        float degree = 0f;
        boolean canCalDegree = false;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Once a gravity event has arrived, accelerometer readings are ignored, so the
                // gravity vector wins on devices that have one.
                if (!haveGrav) {
                    gData[0] = event.values[0];
                    gData[1] = event.values[1];
                    gData[2] = event.values[2];
                    haveAccel = true;
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mData[0] = event.values[0];
                mData[1] = event.values[1];
                mData[2] = event.values[2];
                haveMag = true;
                break;
            case Sensor.TYPE_GRAVITY:
                gData[0] = event.values[0];
                gData[1] = event.values[1];
                gData[2] = event.values[2];
                haveGrav = true;
                break;
            // Events from other sensor types return 0 without touching the cache.
            default:
                return degree;
        }

        // A heading needs a tilt source, gravity or accelerometer, plus a magnetometer reading;
        // until both exist the method returns 0.
        if (!haveGrav && !haveAccel) {
        } else {
            if (haveMag) {
                canCalDegree = true;
            }
        }

        if (canCalDegree) {
            SensorManager.getRotationMatrix(Rmat, Imat,
                    gData, mData);

            //Correct if screen is in Landscape
            SensorManager.remapCoordinateSystem(Rmat, SensorManager.AXIS_Y,
                    SensorManager.AXIS_MINUS_X, R2);

            // The azimuth runs from -180 to 180 degrees; subtracting 90 and adding 360 when
            // negative gives 0 up to 360. Example: azimuth 45 gives -45 and then 315, while
            // azimuth 120 gives 30.
            SensorManager.getOrientation(R2, orientation);
            degree = (float) Math.toDegrees(orientation[0]) - 90f;
            if (degree < 0) {
                degree += 360;
            }
        }
        return degree;
    }

    public SensorManager getmSensorManager() {
        return mSensorManager;
    }

}
