/*
 * onResume starts a handler thread on which the camera device, session and capture callbacks run.
 * It then opens the camera at once if the texture is ready, or through textureListener once the
 * texture arrives; onPause closes the camera and quits the thread. openCamera picks the camera and
 * preview size, and stateCallback wraps the texture in a Surface and configures a session on it.
 * continuePreview then keeps a repeating request whose results feed the auto exposure readings
 * that manual brackets start from. The setters store settings that request() copies into every
 * request, and all but setHDRStatus restart the preview; takePicture captures one request per
 * bracket in order and passes each to deliver, which reports a JPEG through onImageReady.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.nativesystem.DMDHDR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone camera over android.hardware.camera2: opens the camera of camType's facing, keeps a preview
 * running into the CameraPreview2 texture, and takes JPEG pictures. With HDR on, one takePicture gives
 * DMDHDR.getBracketedCount() pictures, from dark to bright, two stops apart; the middle one is
 * exposed as auto exposure would. The pictures come from CameraSensor, the camera's picture output.
 */
public class DMDCamera2 {
    /**
     * Written into each still request and also passed on to onImageReady.
     */
    public static final int JPEG_QUALITY = 90;
    /** Base exposure time (ns) of manual brackets until the preview reports auto exposure: 1/100 s. */
    private static final long BASE_EXPOSURE_NS = 10_000_000L;

    /** CameraCharacteristics.LENS_FACING_BACK (1) or LENS_FACING_FRONT (0). */
    public int camType = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Chosen by openCamera in the camera's landscape orientation; it sets the texture's buffer
     * size and gives getAspectRatio its value.
     */
    public Size mPreviewSize;

    private final Context mContext;
    private final DMDCamera2Callbacks mCallbacks;
    private CameraPreview2 mTextureView;
    private String mCameraId;
    private CameraCharacteristics mCharacteristics;
    /**
     * Set on the handler thread in onOpened and cleared by closeCamera on the caller's thread,
     * hence volatile.
     */
    private volatile CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private Surface mPreviewSurface;
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Read by onOpened to close at once a camera that finished opening after onPause.
     */
    private volatile boolean mResumed;
    /**
     * True from manager.openCamera until a state callback arrives; it blocks a second open and
     * keeps the handler thread alive in onPause.
     */
    private volatile boolean mOpening;
    /**
     * Updated from every preview result by aeCallback; manual brackets scale from it.
     */
    private volatile long mAEExposureNs = BASE_EXPOSURE_NS;
    /**
     * Stays 0 until a preview result reports it; while it is 0, brackets leave sensitivity to the
     * camera.
     */
    private volatile int mAESensitivity;

    /**
     * These settings are copied by request() into every preview, focus and still request.
     */
    private boolean mHDR;
    private boolean mAELock;
    private int mFlashMode = CaptureRequest.FLASH_MODE_OFF;
    private int mColorEffect = CaptureRequest.CONTROL_EFFECT_MODE_OFF;
    private int mWhiteBalance = CaptureRequest.CONTROL_AWB_MODE_AUTO;

    public DMDCamera2(Context context, DMDCamera2Callbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public CameraPreview2 createTextureView() {
        mTextureView = new CameraPreview2(mContext);
        return mTextureView;
    }

    /** The preview's height over its width (portrait), 4:3 until a camera is open. */
    public double getAspectRatio() {
        // A 1920 x 1080 preview gives 1.777; before any camera has opened the ratio is 4:3.
        return mPreviewSize == null ? 4 / 3.0 : (double) mPreviewSize.getWidth() / mPreviewSize.getHeight();
    }

    public void onResume() {
        mResumed = true;
        if (mThread == null) {
            mThread = new HandlerThread("DMDCamera2");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        // CameraPreview2 counts its off-screen texture as available, so a texture that is already
        // there opens the camera here; otherwise the listener opens it when one arrives.
        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(textureListener);
        }
    }

    public void onPause() {
        mResumed = false;
        closeCamera();
        // While the camera is still opening, its thread stays for the open callback, which closes
        // the camera; the next onResume uses the same thread.
        if (mThread != null && !mOpening) {
            // quitSafely lets the messages already queued finish before the looper stops.
            mThread.quitSafely();
            mThread = null;
            mHandler = null;
        }
    }

    public String getCamID() {
        return mCameraId;
    }

    /** Opens the first camera of camType's facing; width and height are the preview view's. */
    public void openCamera(int width, int height) {
        // Does nothing while a camera is open or opening, or before onResume has made the handler.
        if (mCameraDevice != null || mOpening || mHandler == null) return;
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraId = null;
            // The first id in the manager's list with the wanted facing wins.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == camType) {
                    mCameraId = id;
                    break;
                }
            }
            if (mCameraId == null) {
                // A device with no camera of that facing is reported as a device error.
                mCallbacks.onCameraError(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
                return;
            }
            mCharacteristics = manager.getCameraCharacteristics(mCameraId);
            mPreviewSize = choosePreviewSize(width, height);
            CameraSensor.open(mContext);
            // Set before the call, because onOpened can run on the handler thread before
            // openCamera returns, and it must be the one that clears the flag.
            mOpening = true;
            manager.openCamera(mCameraId, stateCallback, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            mOpening = false;
            mCallbacks.onCameraError(CameraDevice.StateCallback.ERROR_CAMERA_DISABLED);
        }
    }

    /** The largest preview size of the view's ratio (landscape sizes, as cameras list them). */
    private Size choosePreviewSize(int width, int height) {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size best = new Size(640, 480);
        if (map == null || width <= 0 || height <= 0) return best;
        // The view's ratio is taken as long side over short side to match the landscape sizes: a
        // 1080 x 1440 view gives 1.333, so 1920 x 1440 qualifies.
        double ratio = (double) Math.max(width, height) / Math.min(width, height);
        for (Size s : map.getOutputSizes(SurfaceTexture.class)) {
            if (Globals.isRatioAlmostEqual((double) s.getWidth() / s.getHeight(), ratio)
                    && s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight()) {
                // Only sizes of that ratio larger than 640 x 480 replace the default, so if none
                // match, 640 x 480 is used whatever the view's ratio.
                best = s;
            }
        }
        return best;
    }

    private void closeCamera() {
        if (mSession != null) {
            // The session is closed before its device; onCameraClosed is only reported when a
            // device was actually open.
            mSession.close();
            mSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
            mCallbacks.onCameraClosed();
        }
    }

    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // A texture that arrives after onPause does not open the camera.
            if (mResumed) openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            closeCamera();
            // Returning true lets the TextureView release the texture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mOpening = false;
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            mCameraDevice = camera;
            // A camera that opens after onPause, or with no texture to draw into, is closed at
            // once.
            if (!mResumed || texture == null) {
                mCameraDevice = null;
                camera.close();
                return;
            }
            // The camera sizes its preview stream from the surface's default buffer size, so this
            // is what applies mPreviewSize.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            // Releases the Surface from an earlier open before wrapping the texture again.
            if (mPreviewSurface != null) mPreviewSurface.release();
            mPreviewSurface = new Surface(texture);
            try {
                // The session's only output is the preview surface, and request() targets it for
                // still requests as well.
                camera.createCaptureSession(Arrays.asList(mPreviewSurface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // A session that finishes configuring after closeCamera has cleared the
                        // device is dropped.
                        if (mCameraDevice == null) return;
                        mSession = session;
                        continuePreview();
                        // Reported only after the repeating preview has been started.
                        mCallbacks.onCameraOpened(mCameraDevice);
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        mCallbacks.onCameraError(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
                    }
                }, mHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                mCallbacks.onCameraError(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // A disconnect or an error can arrive in place of onOpened, so each of them also ends
            // the opening state.
            mOpening = false;
            camera.close();
            mCameraDevice = null;
            mCallbacks.onCameraClosed();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            mOpening = false;
            camera.close();
            mCameraDevice = null;
            mCallbacks.onCameraError(error);
        }
    };

    /**
     * Every request starts from continuous picture focus plus the stored settings, so changing a
     * setting affects the preview and stills alike.
     */
    private CaptureRequest.Builder request(int template) throws CameraAccessException {
        CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(template);
        builder.addTarget(mPreviewSurface);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, mAELock);
        builder.set(CaptureRequest.FLASH_MODE, mFlashMode);
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, mColorEffect);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, mWhiteBalance);
        return builder;
    }

    /**
     * Stays attached to the repeating preview and records the exposure time and ISO of each frame;
     * a result that lacks either value is ignored.
     */
    private final CameraCaptureSession.CaptureCallback aeCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Long time = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if (time != null && iso != null) {
                mAEExposureNs = time;
                mAESensitivity = iso;
            }
        }
    };

    /** Restarts the repeating preview with the current settings (auto focus, exposure and white balance). */
    public void continuePreview() {
        // Before the session is configured this does nothing; onConfigured calls it again, so
        // settings changed earlier still apply.
        if (mSession == null) return;
        try {
            mSession.setRepeatingRequest(request(CameraDevice.TEMPLATE_PREVIEW).build(), aeCallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            mCallbacks.onCameraError(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        }
    }

    /** Triggers auto focus; onFocusCompleted tells whether it locked. */
    public void lockFocus() {
        if (mSession == null) return;
        try {
            // Switches to one-shot auto focus: a single capture with the START trigger, then a
            // repeating IDLE request that replaces the continuous preview, so focus stays locked
            // until continuePreview runs again.
            CaptureRequest.Builder builder = request(CameraDevice.TEMPLATE_PREVIEW);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mSession.capture(builder.build(), null, mHandler);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mSession.setRepeatingRequest(builder.build(), new CameraCaptureSession.CaptureCallback() {
                private boolean mDone;

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
                    // Scanning and other unlocked states keep waiting. The first locked result, or
                    // a result with no focus state (which reports false), ends the wait, and mDone
                    // stops any later frames from reporting again.
                    if (mDone || (state != null && state != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            && state != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) return;
                    mDone = true;
                    mCallbacks.onFocusCompleted(state != null && state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            // A failure to build or send the requests counts as focus that did not lock.
            mCallbacks.onFocusCompleted(false);
        }
    }

    /** Takes one picture, or with HDR one per bracket; each arrives through onImageReady. */
    public void takePicture() {
        if (mSession == null) return;
        int count = mHDR ? DMDHDR.getBracketedCount() : 1;
        List<CaptureRequest> requests = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                CaptureRequest.Builder builder = request(CameraDevice.TEMPLATE_STILL_CAPTURE);
                builder.set(CaptureRequest.JPEG_QUALITY, (byte) JPEG_QUALITY);
                if (mHDR) {
                    // Brackets are two stops apart around the middle index count / 2: a count of 3
                    // gives -2, 0 and +2, and a count of 5 gives -4 through +4.
                    int stops = 2 * (i - count / 2);
                    if (Globals.HDR_LEGACY_MODE) {
                        // Stops are converted into compensation steps: with a 1/3 EV step, -2
                        // stops gives -6, which is then clamped to the camera's supported range.
                        int ev = Math.round(stops / characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue());
                        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).clamp(ev));
                    } else {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                        // Exposure time doubles with each stop: from the 10 ms base, -2 stops
                        // gives 2.5 ms and +2 gives 40 ms.
                        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (mAEExposureNs * Math.pow(2, stops)));
                        if (mAESensitivity > 0) builder.set(CaptureRequest.SENSOR_SENSITIVITY, mAESensitivity);
                    }
                }
                requests.add(builder.build());
            }
        } catch (CameraAccessException e) {
            mCallbacks.onCameraError(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
            return;
        }
        // In progressive mode, and for any single picture, each capture is posted only after the
        // previous one has been delivered. Otherwise all captures are queued in one task and then
        // delivered in order.
        if (Globals.HDR_PROGRESSIVE_MODE || !mHDR) {
            captureNext(requests, 0);
        } else {
            Handler handler = mHandler;
            handler.post(() -> {
                // If the session closed before the task ran, nothing is captured or delivered.
                if (mSession == null) return;
                try {
                    for (CaptureRequest r : requests) mSession.capture(r, null, handler);
                } catch (CameraAccessException | IllegalStateException e) {
                    // A capture that cannot be queued ends the sequence: no later pictures are
                    // delivered and no error is reported.
                    return;
                }
                for (CaptureRequest r : requests) deliver(r);
            });
        }
    }

    private void captureNext(List<CaptureRequest> requests, int index) {
        Handler handler = mHandler;
        if (index >= requests.size() || handler == null) return;
        handler.post(() -> {
            if (mSession == null) return;
            try {
                mSession.capture(requests.get(index), null, handler);
            } catch (CameraAccessException | IllegalStateException e) {
                return;
            }
            // Runs on the handler thread right after the capture is queued, without waiting for
            // its result.
            deliver(requests.get(index));
            captureNext(requests, index + 1);
        });
    }

    private void deliver(CaptureRequest request) {
        // The picture is portrait, with height width * 4 / 3: 960 x 1280 in HD, otherwise 480 x
        // 640.
        int width = Globals.isHDResolution ? 960 : 480;
        byte[] jpeg = CameraSensor.expose(mContext, mCharacteristics, request, width, width * 4 / 3);
        mCallbacks.onImageReady(jpeg, 0, JPEG_QUALITY);
    }

    public void setFlashMode(int mode) {
        mFlashMode = mode;
        continuePreview();
    }

    public void setHDRStatus(boolean hdr) {
        mHDR = hdr;
    }

    public void setAutoExposureLockStatus(boolean locked) {
        mAELock = locked;
        continuePreview();
        // Reported at once with the requested state rather than from a capture result;
        // setWhiteBalance below likewise always reports true.
        mCallbacks.onExposureCompleted(locked);
    }

    public void setColorEffect(int effect) {
        mColorEffect = effect;
        continuePreview();
    }

    public void setWhiteBalance(int mode) {
        mWhiteBalance = mode;
        continuePreview();
        mCallbacks.onWhiteBalanceCompleted(true);
    }

    public boolean isAWBLockSupported() {
        // characteristic() returns null until openCamera has read the camera's characteristics, so
        // these queries report false or an empty list before then.
        return Boolean.TRUE.equals(characteristic(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE));
    }

    public int[] getListSupportedWhiteBalance() {
        int[] modes = characteristic(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        return modes == null ? new int[0] : modes;
    }

    public boolean isAutoExposureLockSupported() {
        return Boolean.TRUE.equals(characteristic(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE));
    }

    public int[] getListSupportedColorEffects() {
        int[] effects = characteristic(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        return effects == null ? new int[0] : effects;
    }

    public boolean isFlashModeAvailable() {
        return Boolean.TRUE.equals(characteristic(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    public boolean isAutoFocusSupported() {
        int[] modes = characteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) return false;
        for (int mode : modes) {
            if (mode == CameraCharacteristics.CONTROL_AF_MODE_AUTO) return true;
        }
        return false;
    }

    /** Whether the camera can bracket exposures: manual exposure, or exposure compensation in legacy mode. */
    public boolean isHDRSupported() {
        if (Globals.HDR_LEGACY_MODE) {
            // In legacy mode, any compensation range the camera reports is enough.
            return characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) != null;
        }
        int[] caps = characteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (caps == null) return false;
        for (int cap : caps) {
            if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) return true;
        }
        return false;
    }

    private <T> T characteristic(CameraCharacteristics.Key<T> key) {
        return mCharacteristics == null ? null : mCharacteristics.get(key);
    }
}
