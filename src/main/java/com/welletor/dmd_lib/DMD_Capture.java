package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nativesystem.Core;
import com.nativesystem.DMDHDR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The capture engine: shows the camera (through DMD_Capture2), follows the device's pose from its
 * gravity, compass and gyroscope sensors, and takes the slices of a panorama as the phone turns: by hand,
 * one slice each time the camera steadily faces the next heading, or on the Bluetooth rotator, which turns
 * it by one step after each slice. The slices are spaced by the lens's field of view. genEquiAt then
 * stitches them into an equirectangular JPEG whose left edge faces the first slice. With HDR each slice
 * is merged from exposure brackets, where DMD_Capture2 allows it (on the rotator). Callbacks arrive on the
 * main thread.
 */
public class DMD_Capture {

    public interface CircleDetectionCallback {
        /** 0 invalid input, 1 no lens circle found, 2 circle off centre, 3 circle well placed. */
        void onCircleDetectionFinished(int result);
    }

    public enum ExposureMode {
        /** Auto exposure, locked from the first slice on. */
        LOCKED_ON_FIRST,
        /** Each slice merged from exposure brackets. */
        HDR
    }

    /** The Bluetooth rotator as the app connects it: turns the phone clockwise, then runs done. */
    public interface Rotator {
        void rotate(float degrees, Runnable done);
    }

    public static int nb_brackets = DMDHDR.getBracketedCount();

    /** The camera looks at the horizon while it is tilted less than this (degrees). */
    private static final double MAX_TILT = 20;
    /** A slice is taken within this many degrees of its heading, and prepared for within PREPARE. */
    private static final double AIM = 3, PREPARE = 10, CANCEL = 15;
    private static final long SETTLE_MS = 300, ROTATION_TIMEOUT_MS = 10_000;

    private static Rotator rotator;
    private static DMD_Capture current;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private CallbackInterfaceShooter callback;
    private DMD_Capture2 capture2;
    private SensorManager sensorManager;
    private CircleDetectionCallback circleDetectionCallback;
    private boolean rotatorExtendedTimeout;
    private boolean reducedGyroFiltering;
    private int lens;
    private boolean lensSelected;
    private ExposureMode exposure = ExposureMode.LOCKED_ON_FIRST;
    private boolean cameraReady;

    private final float[] gravity = new float[3], magnetic = new float[3], rotation = new float[9];
    private boolean haveGravity, haveMagnetic, gravitySensor;
    private float heading;
    private double angularSpeed;
    private int vertical = -1;

    private boolean shooting, busy, preparing, rotating;
    private String slicesDir;
    private int sliceCount;
    private float step, firstHeading;
    private float[] firstPose, shotPose;
    private final List<String> slicePaths = new ArrayList<>();
    private final List<float[]> slicePoses = new ArrayList<>();

    /** Hands the engine the connected rotator, or null once it disconnects. */
    public static void setRotator(Rotator connected) {
        rotator = connected;
        DMD_Capture capture = current;
        if (capture != null) capture.main.post(capture::reportRotator);
    }

    private void reportRotator() {
        if (rotator != null) {
            callback.onRotatorConnected();
        } else {
            if (shooting && Globals.isRotatorMode) stopShooting();
            callback.onRotatorDisconnected();
        }
    }

    public void setRotatorExtendedTimeoutMode(boolean enabled) {
        rotatorExtendedTimeout = enabled;
    }

    public void setHDRLegacyMode(boolean enabled) {
        Globals.HDR_LEGACY_MODE = enabled;
    }

    public void setHDRProgressiveMode(boolean enabled) {
        Globals.HDR_PROGRESSIVE_MODE = enabled;
    }

    public void setUseDefaultFocalLengthMode(boolean enabled) {
        Globals.APPLY_DEFAULT_FOCAL_LENGTH_MODE = enabled;
    }

    /** Gyroscope readings smoothed less, for devices whose gyroscope is already filtered. */
    public void setReducedGyroFilteringMode(boolean enabled) {
        reducedGyroFiltering = enabled;
    }

    public void setCircleDetectionCallback(CircleDetectionCallback callback) {
        circleDetectionCallback = callback;
    }

    /**
     * Builds the shooter's view (camera preview, and the 1x1 view whose GL thread merges HDR brackets)
     * and starts following the sensors. The view works in portrait; rotation (Surface.ROTATION_*) is the
     * display's. frontCamera picks the front camera; debug hands the app's debug folder to
     * DMD_Capture2.setDebugPath, which ignores it, so no HDR inputs are kept.
     */
    public ViewGroup initShooter(Context context, CallbackInterfaceShooter callback, int rotation, boolean frontCamera, boolean debug) {
        this.context = context;
        this.callback = callback;
        capture2 = new DMD_Capture2(context, ready -> main.post(() -> onCameraReady(ready)));
        if (frontCamera) capture2.setCamType(CameraCharacteristics.LENS_FACING_FRONT);
        if (debug) capture2.setDebugPath(context.getExternalFilesDir("debug").getPath());
        RelativeLayout layout = new RelativeLayout(context);
        layout.addView(capture2.getCameraPreview(), new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        capture2.initHDRStuff(context, layout);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        current = this;
        if (rotator != null) main.post(this::reportRotator);
        return layout;
    }

    /** 2 for the Torras lens, 3 for the Mercury lens. */
    public void setLens(int lens) {
        this.lens = lens;
    }

    public void setLensSelected(boolean selected) {
        lensSelected = selected;
    }

    /** The focal length (mm for a 36 mm wide frame) with the selected clip-on lens. */
    public double getFL() {
        double factor = !lensSelected ? 1 : lens == 2 ? 0.45 : lens == 3 ? 0.55 : 1;
        return Globals.FOCAL_LENGTH * factor;
    }

    /** The horizontal field of view (degrees) of a portrait slice, 24 mm of the 36 mm frame wide. */
    private double fov() {
        return 2 * Math.toDegrees(Math.atan(12 / getFL()));
    }

    /** Opens the camera; width and height are the screen's. onCameraStarted follows. */
    public void startCamera(Context context, int width, int height) {
        capture2.onResume();
    }

    public void stopCamera() {
        stopShooting();
        busy = false;
        capture2.onPause();
    }

    private void onCameraReady(boolean ready) {
        cameraReady = ready;
        if (!ready) {
            callback.onCameraStopped();
            return;
        }
        capture2.calculateDefaultFocalLength();
        applyExposure();
        callback.onCameraStarted();
        if (lensSelected && circleDetectionCallback != null && !busy) {
            busy = true;
            capture2.setShootingStopped(false);
            capture2.takePicture(data -> {
                int result = Core.detectCircle(data);
                main.post(() -> {
                    busy = false;
                    circleDetectionCallback.onCircleDetectionFinished(result);
                    advance();
                });
            });
        }
    }

    /** HD slices take more memory to stitch than a small heap holds. */
    public boolean canShootHD() {
        return Runtime.getRuntime().maxMemory() >= 256L << 20;
    }

    public void setResolutionHD() {
        Globals.isHDResolution = true;
    }

    public void setExposureLockedOnFirst() {
        exposure = ExposureMode.LOCKED_ON_FIRST;
        applyExposure();
    }

    public void setExposureHDR() {
        exposure = ExposureMode.HDR;
        applyExposure();
    }

    private void applyExposure() {
        if (capture2 == null) return;
        capture2.setHDRStatus(exposure == ExposureMode.HDR);
        if (callback != null) callback.onExposureChanged(exposure);
    }

    /** Switches between the rotator (true) and hand-held shooting. */
    public void prepareFlipMode(boolean rotatorMode) {
        Globals.isRotatorMode = rotatorMode;
        applyExposure();
    }

    /** Starts a panorama; its slices go into folder (which is created, and emptied of older slices). */
    public void startShooting(String folder) {
        if (shooting || !cameraReady) return;
        File dir = new File(folder);
        dir.mkdirs();
        File[] old = dir.listFiles((d, name) -> name.startsWith("slice_"));
        if (old != null) for (File f : old) f.delete();
        slicesDir = dir.getPath();
        slicePaths.clear();
        slicePoses.clear();
        sliceCount = (int) Math.ceil(360 / (fov() * 0.75));
        step = 360f / sliceCount;
        shooting = true;
        preparing = false;
        rotating = false;
        capture2.setShootingStopped(false);
        capture2.setAutoExposureLockStatus(false);
        advance();
    }

    /** Cancels the panorama being shot. */
    public void stopShooting() {
        if (!shooting) return;
        shooting = false;
        rotating = false;
        main.removeCallbacks(finishRotation);
        main.removeCallbacks(settled);
        capture2.forceStopShooting(main, null);
        capture2.setAutoExposureLockStatus(false);
        if (preparing) {
            preparing = false;
            callback.canceledPreparingToShoot();
        }
    }

    /** Takes the next slice once the device is placed for it. */
    private void advance() {
        if (!shooting || busy || rotating || vertical != 1) return;
        if (Globals.isRotatorMode || slicePaths.isEmpty()) {
            shoot();
            return;
        }
        double diff = Math.abs(((heading - (firstHeading + slicePaths.size() * step)) % 360 + 540) % 360 - 180);
        if (diff < PREPARE && !preparing) {
            preparing = true;
            callback.preparingToShoot();
        } else if (diff > CANCEL && preparing) {
            preparing = false;
            callback.canceledPreparingToShoot();
        }
        if (diff < AIM && angularSpeed < (reducedGyroFiltering ? 0.5 : 0.3)) shoot();
    }

    private void shoot() {
        busy = true;
        preparing = false;
        int index = slicePaths.size();
        if (index == 0) {
            firstHeading = heading;
            firstPose = rotation.clone();
        }
        shotPose = Globals.isRotatorMode ? turned(firstPose, index * step) : rotation.clone();
        callback.takingPhoto();
        capture2.takePicture(data -> {
            String path = slicesDir + "/slice_" + index + ".jpg";
            Bitmap preview = null;
            if (data != null) {
                try (FileOutputStream os = new FileOutputStream(path)) {
                    os.write(data);
                } catch (IOException e) {
                    data = null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                preview = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            boolean taken = data != null;
            Bitmap small = preview;
            main.post(() -> onSliceTaken(taken, path, small));
        });
    }

    private void onSliceTaken(boolean taken, String path, Bitmap preview) {
        busy = false;
        if (!shooting) return;
        if (!taken) {
            advance();
            return;
        }
        slicePaths.add(path);
        slicePoses.add(shotPose);
        callback.photoTaken();
        if (preview != null) callback.shotTakenPreviewReady(preview);
        if (slicePaths.size() == 1 && exposure == ExposureMode.LOCKED_ON_FIRST) {
            capture2.setAutoExposureLockStatus(true);
        }
        if (slicePaths.size() == sliceCount) {
            shooting = false;
            capture2.setAutoExposureLockStatus(false);
            callback.onShotsOriginalImagesReady(slicePaths.toArray(new String[0]));
            callback.shootingCompleted(true);
            HashMap<String, Object> info = new HashMap<>();
            info.put("slices", sliceCount);
            info.put("fov", fov());
            info.put("heading", firstHeading);
            callback.stitchingCompleted(info);
        } else if (Globals.isRotatorMode) {
            rotate();
        }
    }

    private void rotate() {
        if (rotator == null) {
            stopShooting();
            return;
        }
        rotating = true;
        callback.onStartedRotating();
        // A rotator that does not report the end of its turn is taken to have finished after the timeout.
        main.postDelayed(finishRotation, rotatorExtendedTimeout ? 2 * ROTATION_TIMEOUT_MS : ROTATION_TIMEOUT_MS);
        rotator.rotate(step, () -> main.post(finishRotation));
    }

    private final Runnable settled = this::advance;

    private final Runnable finishRotation = () -> {
        if (!rotating) return;
        rotating = false;
        main.removeCallbacks(this.finishRotation);
        callback.onFinishedRotating();
        main.postDelayed(settled, SETTLE_MS);
    };

    /** The pose after the rotator turned the device clockwise by degrees about the vertical. */
    private static float[] turned(float[] pose, float degrees) {
        double a = Math.toRadians(degrees), c = Math.cos(a), s = Math.sin(a);
        float[] r = pose.clone();
        for (int col = 0; col < 3; col++) {
            r[col] = (float) (c * pose[col] + s * pose[3 + col]);
            r[3 + col] = (float) (-s * pose[col] + c * pose[3 + col]);
        }
        return r;
    }

    /**
     * Writes the panorama as a JPEG of width x width/2 to path: its left edge faces the first slice,
     * turned right by headingOffset and up by elevationOffset degrees, mirrored left to right if asked.
     * The slice files are deleted afterwards unless keepSlices (onFinishClear), then
     * onFinishGeneratingEqui follows.
     */
    public void genEquiAt(String path, int width, int headingOffset, int elevationOffset, boolean mirrored, boolean keepSlices) {
        String[] paths = slicePaths.toArray(new String[0]);
        float[][] poses = slicePoses.toArray(new float[0][]);
        double f35 = getFL();
        float center = firstHeading + 180 + headingOffset;
        new Thread(() -> {
            Core.stitch(paths, poses, f35, center, elevationOffset, mirrored, width, path);
            if (!keepSlices) {
                for (String p : paths) new File(p).delete();
            }
            main.post(() -> {
                if (!keepSlices) callback.onFinishClear();
                callback.onFinishGeneratingEqui();
            });
        }, "DMD_Capture.genEquiAt").start();
    }

    /** Stops the camera and sensors; the engine is not used again. */
    public void releaseShooter() {
        stopCamera();
        capture2.releaseResources();
        if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        if (current == this) current = null;
        callback.onFinishRelease();
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_GRAVITY:
                    gravitySensor = true;
                    // fall through
                case Sensor.TYPE_ACCELEROMETER:
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && gravitySensor) return;
                    System.arraycopy(event.values, 0, gravity, 0, 3);
                    haveGravity = true;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, magnetic, 0, 3);
                    haveMagnetic = true;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    double speed = Math.sqrt(event.values[0] * event.values[0]
                            + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                    double alpha = reducedGyroFiltering ? 0.8 : 0.3;
                    angularSpeed = alpha * speed + (1 - alpha) * angularSpeed;
                    break;
                default:
                    return;
            }
            if (!haveGravity) return;
            double g = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
            double tilt = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -gravity[2] / g))));
            int nowVertical = Math.abs(tilt) < MAX_TILT ? 1 : 0;
            if (nowVertical != vertical) {
                vertical = nowVertical;
                callback.deviceVerticalityChanged(vertical);
            }
            if (haveMagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, magnetic)) {
                heading = (float) ((Math.toDegrees(Math.atan2(-rotation[2], -rotation[5])) + 360) % 360);
                capture2.lastMatrix33 = rotation.clone();
                capture2.lastAccel3 = gravity.clone();
                callback.onDirectionUpdated(heading);
            }
            advance();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                HashMap<String, Object> info = new HashMap<>();
                info.put("accuracy", accuracy);
                callback.compassEvent(info);
            }
        }
    };
}
