// Stand-in for the phone camera's hardware (its picture output behind android.hardware.camera2), a device.
package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Rational;
import android.util.SizeF;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the phone camera's picture output, the hardware behind android.hardware.camera2: on this
 * host camera2 opens, configures and takes requests, but no picture comes out. It renders what the back
 * camera sees of a generated surrounding scene, in which a direction's colour tells its heading (hue) and
 * elevation (brightness), with darker lines every 30 degrees and an over-bright sky band above 35 degrees.
 * The device's pose comes from SensorManager's gravity (or accelerometer) and magnetometer readings,
 * turned by the angle the Bluetooth rotator has turned the phone (mountYaw); the field of view from the
 * camera's focal length and sensor size (29 mm equivalent when unknown), widened by a clip-on fisheye
 * lens, whose image circle blacks out the frame around it. Exposure follows the request: a manual
 * exposure time against 1/100 s, or exposure compensation.
 */
public final class CameraSensor {
    /** The clip-on lens: 0 none, else the lens type DMD_Capture.setLens names (2 or 3). */
    public static int lens = 0;
    /** How far the lens sits off the frame's centre, as a fraction of the frame's width. */
    public static float lensShift = 0f;
    /** The angle, in degrees clockwise, by which the rotator has turned the phone. */
    public static float mountYaw = 0f;

    private static final float[] gravity = {0f, 9.81f, 0f};
    private static final float[] magnetic = {0f, -40f, -20f};
    private static SensorManager sensorManager;

    private static final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_GRAVITY || type == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnetic, 0, 3);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private CameraSensor() {
    }

    /** The camera is powered: from now on the sensor follows the device's pose. */
    public static synchronized void open(Context context) {
        if (sensorManager != null) sensorManager.unregisterListener(listener);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /** One picture of width x height pixels (portrait), as JPEG. */
    public static synchronized byte[] expose(Context context, CameraCharacteristics characteristics,
                                             CaptureRequest request, int width, int height) {
        float[] r = new float[9];
        if (!SensorManager.getRotationMatrix(r, null, gravity, magnetic)) {
            r = new float[]{1, 0, 0, 0, 0, -1, 0, 1, 0};
        }
        double yaw = Math.toRadians(mountYaw), cy = Math.cos(yaw), sy = Math.sin(yaw);
        double f35 = 29;
        SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (size != null && focal != null) f35 = 36 * focal[0] / size.getWidth();
        if (lens == 2) f35 *= 0.45;
        if (lens == 3) f35 *= 0.55;
        double fx = (width / 2.0) / (12 / f35), fy = (height / 2.0) / (18 / f35);
        double gain = exposureGain(characteristics, request);
        double cx = width / 2.0 + lensShift * width, radius2 = width * width / 4.0;

        int[] pixels = new int[width * height];
        for (int v = 0; v < height; v++) {
            double dy = -(v + 0.5 - height / 2.0) / fy;
            for (int u = 0; u < width; u++) {
                if (lens != 0) {
                    double ox = u + 0.5 - cx, oy = v + 0.5 - height / 2.0;
                    if (ox * ox + oy * oy > radius2) {
                        pixels[v * width + u] = 0xff000000;
                        continue;
                    }
                }
                double dx = (u + 0.5 - width / 2.0) / fx;
                double e = r[0] * dx + r[1] * dy - r[2], n = r[3] * dx + r[4] * dy - r[5], up = r[6] * dx + r[7] * dy - r[8];
                double east = cy * e + sy * n, north = -sy * e + cy * n;
                double heading = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
                double elevation = Math.toDegrees(Math.atan2(up, Math.hypot(east, north)));
                pixels[v * width + u] = scene(heading, elevation, gain);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality == null ? 90 : quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static double exposureGain(CameraCharacteristics characteristics, CaptureRequest request) {
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Long time = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        if (aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF && time != null) {
            return time / 10_000_000.0;
        }
        Integer compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        double stops = compensation == null ? 0 : compensation * (step == null ? 1 / 3.0 : step.doubleValue());
        return Math.pow(2, stops);
    }

    /** The scene's colour towards heading and elevation (degrees), at the given exposure gain. */
    private static int scene(double heading, double elevation, double gain) {
        double value = elevation > 35 ? 1.6 : 0.6 + 0.25 * elevation / 90;
        if (heading % 30 < 1 || Math.abs(elevation) % 30 < 1) value *= 0.6;
        double h = heading / 60, f = h - Math.floor(h), s = 0.8;
        double p = 1 - s, q = 1 - s * f, t = 1 - s * (1 - f);
        double[] rgb;
        switch ((int) Math.floor(h) % 6) {
            case 0: rgb = new double[]{1, t, p}; break;
            case 1: rgb = new double[]{q, 1, p}; break;
            case 2: rgb = new double[]{p, 1, t}; break;
            case 3: rgb = new double[]{p, q, 1}; break;
            case 4: rgb = new double[]{t, p, 1}; break;
            default: rgb = new double[]{1, p, q}; break;
        }
        int color = 0xff000000;
        for (int i = 0; i < 3; i++) {
            color |= (int) Math.min(255, Math.round(rgb[i] * value * gain * 255)) << (16 - 8 * i);
        }
        return color;
    }
}
