/*
 * Wraps a DMDCamera2 instance to expose camera controls, and delivers each shot either as a single
 * JPEG or as a bracketed burst merged into one HDR JPEG by the native DMDHDR library. Camera
 * frames arrive through the onImageReady callback set up in the constructor: in plain mode they go
 * straight to the JPEGPictureCallback2, and in HDR mode they are cloned into imagesQueue and a
 * render is requested. The GL renderer then drains one queued item per frame into
 * DMDHDR.processInput, and runs the merge once the full bracket count has been processed.
 * initHDRStuff must run before any HDR capture because the renderer and mGLView it creates carry
 * that work. takePicture and forceStopShooting steer the renderer through the mShouldInitHDR and
 * mShouldStop flags.
 */
package com.welletor.dmd_lib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nativesystem.Core;
import com.nativesystem.DMDHDR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DMD_Capture2 {


    public Context mContext = null;
    /**
     * Images handed from the camera callback to the GL render thread; a concurrent queue lets one
     * side add while the other polls.
     */
    private ConcurrentLinkedQueue<BracketedImageItem> imagesQueue;
    /**
     * Number of bracketed frames fed to DMDHDR in the current burst; it runs from 0 up to
     * NB_SHOTS_BRACKETED and is reset to 0 when the merge starts or shooting stops.
     */
    private int processedImages = 0;
    private boolean isDMDHDREnabled;
    /**
     * When true, onImageReady discards incoming HDR frames and resets the burst counters instead
     * of queueing them.
     */
    private boolean shootingStopped = false;
    private GLSurfaceView2 mGLView = null;
    private JPEGPictureCallback2 mJPEGPictureCallback2;
    /**
     * EXIF of the middle exposure, read during processing and copied onto the merged HDR file
     * before being cleared.
     */
    private ExifInterface ei_middle = null;

    private CameraPreview2 mTextureView;
    private CameraDevice mCameraDevice;

    CameraCharacteristics characteristics;

    AutoFocusCallback2 mAutoFocusCallback;
    private Handler handler = null;
    private Runnable runnable = null;

    HandlerThread backgroundProcessThread = null;
    Handler backgroundHandler = null;


    /**
     * Latest rotation matrix and acceleration values; onImageReady snapshots them with clone() so
     * later updates do not alter frames already queued.
     */
    public float[] lastAccel3, lastMatrix33;
    String debugPath;


    /**
     * Set by cancelAutoFocus so that the next focus completion is not forwarded; it is cleared
     * after every completion.
     */
    boolean cancelFocus = false;
    DMDCamera2Callback mCamera2Callback;
    private DMDCamera2 mDMDCamera2;

    /** static class used to compose an image item that is queued
     * for HDR processing on the GL thread.
     */
    private static class BracketedImageItem {
        byte[] image = null;
        float[] accel = null;
        float[] rotmat = null;
        public BracketedImageItem(byte[] image, float[] rotmat, float[] accel){
            this.image=image;
            this.accel = accel;
            this.rotmat=rotmat;
        }
    }

    /**
     * Builds the DMDCamera2 with a callback bridge and creates its preview texture view; the
     * camera itself is opened later through openCam or flipCam.
     */
    public DMD_Capture2(Context context, DMDCamera2Callback camera2Callback){

        mContext = context;
        imagesQueue = new ConcurrentLinkedQueue<BracketedImageItem>();
        debugPath = null;
        shootingStopped = false;
        mCamera2Callback = camera2Callback;
        mDMDCamera2 = new DMDCamera2(mContext, new DMDCamera2Callbacks() {
            @Override
            public void onCameraError(int error) {

            }

            @Override
            public void onCameraOpened(CameraDevice camera) {
                // Storing the device here is what makes hasCamera and the size and focal length
                // queries return real values.
                mCameraDevice = camera;
                mCamera2Callback.onCameraReady(true);
            }

            @Override
            public void onExposureCompleted(boolean locked) {

            }

            @Override
            public void onFocusCompleted(boolean focused) {
                // A cancel requested while focusing suppresses only this result; the flag is then
                // reset so the next autoFocus reports normally.
                if(!cancelFocus) {
                    mAutoFocusCallback.onAutoFocus(focused);
                }
                cancelFocus = false;
            }

            @Override
            public void onWhiteBalanceCompleted(boolean locked) {

            }

            @Override
            public void onCameraClosed() {
                // Clearing the device makes hasCamera false and the size queries return null until
                // the camera opens again.
                mCameraDevice = null;
                mCamera2Callback.onCameraReady(false);
            }

            @Override
            public void onImageReady(byte[] image, int jpegOrientation, int jpegQuality) {
                if (isDMDHDREnabled) {
                    // Frames that arrive after forceStopShooting are dropped and all burst state
                    // is reset, so a later burst starts at index 0.
                    if (shootingStopped) {
                        mImageID = 0;
                        processedImages = 0;
                        imagesQueue.clear();
                        return;
                    }
                    // Arrays are cloned because the camera buffer and the sensor fields can change
                    // before the GL thread polls this item.
                    imagesQueue.add(new BracketedImageItem(image.clone(), lastMatrix33 != null ? lastMatrix33.clone() : null, lastAccel3 != null ? lastAccel3.clone() : null));
                    mGLView.requestRender();
                    // mImageID counts frames modulo the bracket count; for example with 3 brackets
                    // it goes 0, 1, 2, then wraps back to 0.
                    mImageID++;

                    if(mImageID == NB_SHOTS_BRACKETED){
                        mImageID = 0;
                    }

                } else {
                    // In plain mode no queue is used, and takePicture must already have stored
                    // this callback.
                    mJPEGPictureCallback2.onPictureTaken(image);

                }
            }
        });
        mTextureView = mDMDCamera2.createTextureView();
    }


    public double cameraAspect(){
        return mDMDCamera2.getAspectRatio();
    }

    public void onResume() {
        mDMDCamera2.onResume();
    }

    public void onPause(){
        mDMDCamera2.onPause();
    }

    /**
     * Package-level switch used to clear the stop state set by forceStopShooting before a new
     * burst.
     */
    void setShootingStopped(boolean stopped){
        shootingStopped = stopped;
    }
    private int mImageID = 0;
    /**
     * Creates the HDR worker thread and a 1x1 GL view added to the given layout, so that a GL
     * context exists for the native HDR code without showing anything visible.
     */
    public GLSurfaceView2 initHDRStuff(Context context, ViewGroup rel){

        mContext = context;

        backgroundProcessThread = new HandlerThread("HDR_Handler");
        backgroundProcessThread.start();
        // backgroundProcessThread is quit in releaseResources.
        backgroundHandler = new Handler(backgroundProcessThread.getLooper());

        mGLView = new GLSurfaceView2(context);
        mGLView.setEGLContextClientVersion(3);
        mGLView.setRenderer(renderer);
        // render only when requested
        mGLView.setRenderMode(GLSurfaceView2.RENDERMODE_WHEN_DIRTY);
        // In RENDERMODE_WHEN_DIRTY onDrawFrame runs only after requestRender, so the frame chain
        // is driven solely by queued images and stop requests.
        mGLView.disableBufferSwap();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 1);

        mGLView.setLayoutParams(layoutParams);
        rel.addView(mGLView);
        return mGLView;
    }

    public void setDebugPath(String path){
        path = null;
        debugPath = path;
    }

    public boolean hasPreview(){
        return  mTextureView != null;
    }

    public void setFlashMode(int value){
        mDMDCamera2.setFlashMode(value);
    }

    public void setHDRStatus(boolean value) {
        setHDRMode(value);
    }


    public boolean setHDRMode(boolean value) {
        // HDR is enabled only when requested, supported natively, and either rotator mode or
        // handheld HDR applies; the result is also pushed to the camera.
        isDMDHDREnabled = value && DMDHDR.isHDRSupported() && (Globals.isRotatorMode || DMDHDR.handheldHDR());
        mDMDCamera2.setHDRStatus(isDMDHDREnabled);
        return isDMDHDREnabled;
    }

    public void setAuto3A() {
        mDMDCamera2.continuePreview();
    }

    public void setAutoWhiteBalanceLockStatus(boolean autoWhiteBalanceLockStatus) {
    }

    public void setAutoExposureLockStatus(boolean autoExposureLockStatus) {
        mDMDCamera2.setAutoExposureLockStatus(autoExposureLockStatus);
    }

    public void setColorEffect(String value) {
        mDMDCamera2.setColorEffect(Integer.parseInt(value));
    }

    public void setPreviewCamera(CameraDevice cam) {
    }

    /**
     * Does nothing without a preview; otherwise it stops the preview, reopens the camera only if
     * the texture surface is ready, and resumes.
     */
    public void flipCam(int camid) {
        mDMDCamera2.camType = camid;
        if (getCameraPreview() != null) {
            stopPreview();
            if(mTextureView.isAvailable()) {
                openCam(camid);
            }
            onResume();
        }
    }

    public void setCamType(int camid) {
        mDMDCamera2.camType = camid;
    }

    public void openCam(int camid) {
        mDMDCamera2.camType = camid;
        // Uses the texture view's current pixel size, so the view should already be laid out.
        mDMDCamera2.openCamera(mTextureView.getWidth(),mTextureView.getHeight());
    }

    public void lockCam() {
    }

    public void releaseCam() {
    }

    public void releaseResources() {
        if (backgroundProcessThread != null) {
            backgroundProcessThread.quitSafely();
        }
    }

    public boolean hasCamera() {
        return mCameraDevice != null;
    }

    public void setCam(CameraDevice cam) {
        this.mCameraDevice = cam;
    }

    public Size getPreviewSize(){
        return mDMDCamera2.mPreviewSize;
    }
    /**
     * Returns the largest SurfaceTexture output size by area for the current camera, or null if no
     * camera is open or the characteristics cannot be read; the characteristics are cached in the
     * field.
     */
    public Size getCameraMaxShotSize() {
        if (mCameraDevice == null) {
            return null;
        }
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        try {
            characteristics = manager.getCameraCharacteristics(mDMDCamera2.getCamID());
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] lst = map.getOutputSizes(SurfaceTexture.class);
        ArrayList<Size> l = new ArrayList<>();
        for (int i = 0; i < lst.length; i++) {
            l.add(i, lst[i]);
        }
        return getMaxSize(l);
    }

    public Size getCameraMaxShotSize169() {
        if (mCameraDevice == null) {
            return null;
        }
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        try {
            characteristics = manager.getCameraCharacteristics(mDMDCamera2.getCamID());
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] lst = map.getOutputSizes(SurfaceTexture.class);
        ArrayList<Size> l = new ArrayList<>();
        for (int i = 0; i < lst.length; i++) {
            l.add(i, lst[i]);
        }
        return getMaxSize169(l);
    }

    /**
     * Picks the size with the largest width times height; a tie keeps the earlier entry, and an
     * empty or null list gives null.
     */
    public Size getMaxSize(List<Size> l) {
        if (l == null || l.size() == 0) {
            return null;
        }
        Size m = l.get(0);
        for (int i = 1; i < l.size(); i++) {
            Size tmp = l.get(i);
            // Products are computed in long so that very large dimensions cannot overflow int.
            if ((long) tmp.getWidth() * tmp.getHeight() > (long) m.getWidth() * m.getHeight()) {
                m = tmp;
            }
        }
        return m;
    }

    /**
     * Returns the best 16:9 size, starting from a 640x480 baseline that is returned unchanged when
     * no 16:9 size qualifies. A size replaces the current pick if it is wider or taller; for
     * example 1280x720 then 1920x1080 ends at 1920x1080.
     */
    public Size getMaxSize169(List<Size> l) {
        if (l == null || l.size() == 0) {
            return null;
        }
        Size m = new Size(640, 480);

        for (int i = 0; i < l.size(); i++) {
            Size size = l.get(i);
            // 16:9 aspect ratio
            if (Globals.isRatioAlmostEqual(size.getWidth() * 1.0 / size.getHeight(), 1.7777777777777777)) {
                if (size.getWidth() > m.getWidth() || size.getHeight() > m.getHeight()) {
                    m = size;
                }
            }
        }
        return m;
    }

    /**
     * Returns the size whose ratio is nearest to ratio, preferring the larger area on equal
     * distance. On tablets the ratio is computed as height/width, otherwise as width/height; for
     * example with target 1.333, 1600x1200 (diff 0) beats 1920x1080 (diff 0.444). An empty list
     * gives null.
     */
    public Size getBestSizeForRatio(List<Size> l, double ratio) {
        double minDiff = Double.MAX_VALUE;
        Size best = null;
        for (Size s : l) {
            double sizeRatio = Globals.isTablet() ? (double) s.getHeight() / s.getWidth() : (double) s.getWidth() / s.getHeight();


            double absDiff = Math.abs(ratio - sizeRatio);
            if (minDiff > absDiff) {
                minDiff = absDiff;
                best = s;
            } else if (minDiff == absDiff) {
                if (s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight()) {
                    best = s;
                }
            }
        }
        return best;
    }

    public boolean isAutoWhiteBalanceLockSupported() {
        return mDMDCamera2.isAWBLockSupported();
    }

    /**
     * Supported white balance modes from the camera, converted to strings for callers that pass
     * them back through setWhiteBalance.
     */
    public List<String> getListSupportedWhiteBalance() {
        int[] modes = mDMDCamera2.getListSupportedWhiteBalance();
        List<String> res = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            res.add(String.valueOf(modes[i]));
        }
        return res;
    }

    public boolean isAutoExposureLockSupported() {
        return mDMDCamera2.isAutoExposureLockSupported();
    }

    public List<String> getListSupportedColorEffects() {
        // On devices matched by this Globals check, a fixed list of effect codes is returned
        // instead of asking the camera.
        if (Globals.isNexus4Device()) {
            List<String> list = new ArrayList<String>();
            list.add("3");
            list.add("4");
            list.add("5");
            list.add("2");
            list.add("1");
            list.add("0");
            return list;
        }

        int[] modes = mDMDCamera2.getListSupportedColorEffects();
        List<String> res = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            res.add(String.valueOf(modes[i]));
        }
        return res;
    }

    public boolean isFlashModeAvailable(String s) {
        return mDMDCamera2.isFlashModeAvailable();
    }

    public void cancelAutoFocus() {
        cancelFocus = true;
    }

    /**
     * The callback is stored before focusing starts because onFocusCompleted reports through it;
     * without autofocus support the callback is told false at once.
     */
    public void autoFocus(AutoFocusCallback2 autoFocusCallback) {
        mAutoFocusCallback = autoFocusCallback;
        if(mDMDCamera2.isAutoFocusSupported()) {
            cancelFocus = false;
            mDMDCamera2.lockFocus();
        } else {
            mAutoFocusCallback.onAutoFocus(false);
        }
    }

    public boolean isHDRSupported() {
        return mDMDCamera2.isHDRSupported();
    }

    /**
     * Sets Globals.FOCAL_LENGTH from sensor width and the first listed focal length, using 29 when
     * there is no camera, the default mode flag is set, characteristics cannot be read, or the
     * result falls outside 10 to 50.
     */
    public void calculateDefaultFocalLength() {

        if (mCameraDevice == null || Globals.APPLY_DEFAULT_FOCAL_LENGTH_MODE) {
            Globals.FOCAL_LENGTH = 29d;
            return;
        }

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            characteristics = manager.getCameraCharacteristics(mDMDCamera2.getCamID());
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Globals.FOCAL_LENGTH = 29d;
            return;
        }

        SizeF sz = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        float[] foc = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        float focal = foc[0];

        // The tan of the half angle equals width/(2*focal), so value works out to 36*focal/width;
        // for example width 5.0 and focal 4.0 give 18/0.625 = 28.8.
        double fovx = Math.atan(sz.getWidth() / (2f * focal));
        double val = Math.tan(2 * fovx / 2.0);
        double value = 18 / val;

        if (value < 10d || value > 50d) {
            value = 29;
        }
        Globals.FOCAL_LENGTH = value;
    }

    public CameraPreview2 getCameraPreview() {
        return mTextureView;
    }

    public void setWhiteBalance(String value) {
        mDMDCamera2.setWhiteBalance(Integer.parseInt(value));
    }

    public void stopPreview() {
        mDMDCamera2.onPause();
    }

    public CameraDevice getCam() {
        return mCameraDevice;
    }

    public void setBackgroundColor(int color) {
    }

    public void takePicture(JPEGPictureCallback2 jpegPictureCallback) {
        // When HDR is on, this makes the next GL frame call DMDHDR.init before any bracketed image
        // is processed.
        mShouldInitHDR = isDMDHDREnabled;
        mJPEGPictureCallback2 = jpegPictureCallback;
        mDMDCamera2.takePicture();
    }

    public boolean getIsDMDHDREnabled() {
        return isHDRSupported() && isDMDHDREnabled;
    }


    private boolean mShouldInitHDR = false;

    /**
     * Asks the GL thread to release the native HDR state on its next frame and then post rnbl on
     * h, and makes onImageReady drop any later frames.
     */
    public void forceStopShooting(Handler h, Runnable rnbl) {
        handler = h;
        runnable = rnbl;
        mShouldStop = true;
        mGLView.requestRender();
        shootingStopped = true;
    }

    private boolean mShouldStop = false;


    /**
     * Bracket count from the native library; it sets the size of one burst, the middle-frame index
     * and the merge trigger.
     */
    private final int NB_SHOTS_BRACKETED = DMDHDR.getBracketedCount();
    private int mExifOri = 0;
    /**
     * Runs on the GL thread: each requested frame either handles a stop request, processes one
     * queued image, or merges a finished burst.
     */
    private GLSurfaceView2.Renderer renderer = new GLSurfaceView2.Renderer() {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            DMDHDR.createOpenGLContexts(DMD_Capture.nb_brackets);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // A stop request takes priority over queued images; native state is released and
            // marked for re-init before the caller's runnable is posted.
            if (mShouldStop) {
                DMDHDR.uninit();
                mShouldInitHDR = true;
                mShouldStop = false;
                if (handler != null && runnable != null) {
                    handler.post(runnable);
                }
                return;
            }

            if (mShouldInitHDR) {
                DMDHDR.init();
                mShouldInitHDR = false;
            }

            File f = null;

            // One image is handled per frame, and each handled image requests another frame, so
            // the queue drains one item at a time.
            if (!imagesQueue.isEmpty()) {

                BracketedImageItem item = imagesQueue.poll();

                // the middle exposure is kept as the EXIF reference
                if (processedImages == NB_SHOTS_BRACKETED / 2) {

                    try {
                        // The JPEG is written to a file so that ExifInterface can read it from a
                        // path; the file is deleted once the frame has been processed.
                        File ref = new File(mContext.getExternalFilesDir(null) + "/ref.jpg");
                        if (ref.exists()) {
                            ref.delete();
                        }
                        try {
                            FileOutputStream fos = new FileOutputStream(ref);
                            try {
                                fos.write(item.image);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                            if (ref.exists()) {
                                ei_middle = new ExifInterface(ref.getAbsolutePath());
                                final String ori = ei_middle.getAttribute(ExifInterface.TAG_ORIENTATION);
                                // A missing or non-numeric orientation tag gives 0, since
                                // Integer.parseInt throws NumberFormatException on null as well as
                                // on bad text.
                                mExifOri = parseIntOrZero(ori);

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        f = ref;
                    } catch (Exception e) {

                    }
                }

                mExifOri = ExifInterface.ORIENTATION_ROTATE_90;
                DMDHDR.processInput(item.image, item.image.length, item.rotmat, item.accel, processedImages);
                try {
                    if (f != null) {
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                processedImages++;
                // After the last frame processedImages equals the bracket count, and this extra
                // render reaches the empty-queue branch that runs the merge.
                if (processedImages <= NB_SHOTS_BRACKETED) {

                    mGLView.requestRender();

                }

            } else {
                // The merge runs only when the queue is empty and exactly one full burst has been
                // processed; the counter is reset first so a failed merge does not block the next
                // burst.
                if (processedImages == NB_SHOTS_BRACKETED) {
                    processedImages = 0;
                    ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    // The device's total memory is passed on to DMDHDR.HDR.
                    long totalMem = memoryInfo.totalMem;

                    try {

                        File hdrImage = File.createTempFile("IMG_", "_HDR" + ".jpeg", mContext.getExternalCacheDir());
                        File middleImage = null;
                        if (Core.exportNonHDR()) {
                            // A second temporary output for the non-HDR image is requested only
                            // when Core.exportNonHDR allows it, and is deleted once the merge
                            // returns.
                            middleImage = File.createTempFile("IMG_", "_ORI" + ".jpeg", mContext.getExternalCacheDir());
                        }
                        Exception mergeError = null;
                        try {

                            if (debugPath != null) {
                                long timeStamp = System.nanoTime();
                                // Each shot gets its own debug folder named by a nanosecond
                                // timestamp.
                                File folder = new File(debugPath + "/" + timeStamp);
                                folder.mkdirs();
                                DMDHDR.setDebugPath(debugPath + "/" + timeStamp);
                            }

                            DMDHDR.HDR(hdrImage.getAbsolutePath(), middleImage != null ? middleImage.getAbsolutePath() : null, 0, 0, totalMem, mExifOri);
                            if (middleImage != null) {
                                if (middleImage.exists()) {
                                    middleImage.delete();
                                }
                            }
                        } catch (Exception e) {
                            // A merge failure is held back so that EXIF copying and native cleanup
                            // still run before it is rethrown.
                            mergeError = e;
                        }

                        try {
                            // If no middle frame was read, ei_middle is null and copyExif throws,
                            // which this catch absorbs.
                            copyExif(ei_middle, hdrImage.getAbsolutePath());
                            ei_middle = null;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                        // Native state is released after every merge and flagged for re-init
                        // before the next burst.
                        DMDHDR.uninit();
                        mShouldInitHDR = true;
                        if (mergeError != null) {
                            hdrImage.delete();
                            throw mergeError;
                        }
                        byte[] buf = Files.readAllBytes(hdrImage.toPath());
                        mJPEGPictureCallback2.onPictureTaken(buf);
                        if (hdrImage.exists()) {
                            hdrImage.delete();
                        }

                    } catch (Exception e) {
                        // Any failure in the merge path is reported to the picture callback as a
                        // null image.
                        mJPEGPictureCallback2.onPictureTaken(null);
                    }
                }
            }
        }


        @Override
        public void willDestroy() {
            DMDHDR.clearOpenGLContexts(DMD_Capture.nb_brackets);
        }

    };

    /**
     * Copies every listed tag that has a non-null value in oldExif onto the file at imagePath,
     * then writes the attributes once at the end.
     */
    public void copyExif(ExifInterface oldExif, String imagePath) throws IOException {

        String[] attributes = new String[]{
                "Artist", "BitsPerSample", "Compression", "Copyright",
                "ImageDescription", "JPEGInterchangeFormat",
                "JPEGInterchangeFormatLength", "PhotometricInterpretation",
                "PlanarConfiguration", "PrimaryChromaticities",
                "ReferenceBlackWhite", "ResolutionUnit", "RowsPerStrip",
                "SamplesPerPixel", "Software", "StripByteCounts",
                "StripOffsets", "TransferFunction", "WhitePoint",
                "XResolution", "YCbCrCoefficients", "YCbCrPositioning",
                "YCbCrSubSampling", "YResolution", "ApertureValue",
                "BrightnessValue", "CFAPattern", "ColorSpace",
                "ComponentsConfiguration", "CompressedBitsPerPixel",
                "Contrast", "CustomRendered", "DateTimeDigitized",
                "DateTimeOriginal", "DeviceSettingDescription",
                "DigitalZoomRatio", "ExifVersion", "ExposureBiasValue",
                "ExposureIndex", "ExposureMode", "ExposureProgram", "FNumber",
                "FileSource", "FlashEnergy", "FlashpixVersion",
                "FocalLengthIn35mmFilm", "FocalPlaneResolutionUnit",
                "FocalPlaneXResolution", "FocalPlaneYResolution",
                "GainControl", "ISOSpeedRatings", "ImageUniqueID",
                "LightSource", "MakerNote", "MaxApertureValue", "MeteringMode",
                "NewSubfileType", "OECF", "PixelXDimension", "PixelYDimension",
                "RelatedSoundFile", "Saturation", "SceneCaptureType",
                "SceneType", "SensingMethod", "Sharpness",
                "ShutterSpeedValue", "SpatialFrequencyResponse",
                "SpectralSensitivity", "SubfileType", "SubSecTime",
                "SubSecTimeDigitized", "SubSecTimeDigitized",
                "SubSecTimeOriginal", "SubSecTimeOriginal", "SubjectArea",
                "SubjectDistance", "SubjectDistanceRange", "SubjectLocation",
                "UserComment","GPSAreaInformation", "GPSDOP",
                "GPSDestBearing", "GPSDestBearingRef", "GPSDestDistance",
                "GPSDestDistanceRef", "GPSDestLatitude",
                "GPSDestLatitudeRef", "GPSDestLongitude",
                "GPSDestLongitudeRef", "GPSDifferential",
                "GPSImgDirection", "GPSImgDirectionRef", "GPSMapDatum",
                "GPSMeasureMode", "GPSSatellites", "GPSSpeed",
                "GPSSpeedRef", "GPSStatus", "GPSTrack", "GPSTrackRef",
                "GPSVersionID", "InteroperabilityIndex",
                "ThumbnailImageLength", "ThumbnailImageWidth",
                "DNGVersion", "DefaultCropSize", "ThumbnailImage",
                "PreviewImageStart", "PreviewImageLength", "AspectFrame",
                "SensorBottomBorder", "SensorLeftBorder",
                "SensorRightBorder", "SensorTopBorder", "ISO",
                "JpgFromRaw", "DateTime", "ImageLength", "ImageWidth", "Make", "Model",
                "Orientation", "ExposureTime", "FNumber", "Flash", "FocalLength",
                "ISOSpeedRatings", "WhiteBalance", "GPSAltitude", "GPSAltitudeRef",
                "GPSDateStamp", "GPSLatitude", "GPSLatitudeRef", "GPSLongitude",
                "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp"
        };

        ExifInterface newExif = new ExifInterface(imagePath);
        for (int i = 0; i < attributes.length; i++) {
            String value = oldExif.getAttribute(attributes[i]);
            if (value != null)
                newExif.setAttribute(attributes[i], value);
        }
        newExif.saveAttributes();
    }

    /**
     * Parses str as an int, returning 0 for null or unparsable input.
     */
    private static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
