package com.mineTro.vrcameraphone.testing;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SizeF;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone as the shoot screen needs it: a back camera for camera2 (6.17 mm sensor, 4.38 mm lens),
 * gravity, compass and gyroscope sensors, Bluetooth on, and the device's pose held upright in portrait.
 */
public class ShootDevice {
    private final SensorManager sensors;
    private final Sensor gravity, magnetic;

    public ShootDevice(Context context) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.17f, 4.55f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.38f});
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gravity = SensorBuilder.newBuilder().setType(Sensor.TYPE_GRAVITY).build();
        magnetic = SensorBuilder.newBuilder().setType(Sensor.TYPE_MAGNETIC_FIELD).build();
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_GYROSCOPE).build());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The camera faces heading (degrees from north, clockwise), looking up by pitch degrees. */
    public void face(double heading, double pitch) {
        double h = Math.toRadians(heading), p = Math.toRadians(pitch);
        send(gravity, 0f, (float) (9.81 * Math.cos(p)), (float) (-9.81 * Math.sin(p)));
        send(magnetic, (float) (-20 * Math.sin(h)), -40f, (float) (-20 * Math.cos(h)));
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Lets ms of main-looper time pass, giving the camera's and GL threads time to work. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles until done holds, for at most maxMs of looper time. */
    public static boolean idleUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 100) idle(100);
        return done.getAsBoolean();
    }
}
