/*
 * Stand-in for the render engine's previewer session (native, GL). It renders on the callbacks'
 * handler at the set frame rate: before each frame it calls onRenderBefore, then draws the
 * picture the subclass decoded as the clip's camera sees it (ProjectUtil) into the bound
 * GraphicView. Filters are kept as given; applying them, the logo, stabilization, offsets and
 * content mode to pixels is the engine's work and is not rebuilt.
 */
package com.melsatra.arvbmg.previewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.melsatra.arvbmg.render.lottie.transform.LottieUpdateInfo;
import com.melsatra.arvbmg.util.ProjectUtil;
import com.melsatra.graphicpath.render.base.BaseCameraController;
import com.melsatra.graphicpath.render.base.ICameraControllerFactory;
import com.melsatra.graphicpath.ui.GraphicView;

public abstract class BMGSessionRender {

    /**
     * Frames are drawn at most this wide.
     */
    private static final int MAX_FRAME_WIDTH = 480;

    public interface Callbacks {
        void onPrepared();

        void onSeek(int state, int seekId, String from, String to);

        void onComplete(int state);

        void onFail(int errorCode, String domain, String description);

        void onStartLoading();

        void onStopLoading();

        void onLifecycleResume();

        void onLifecyclePause();

        void onLifecycleDestroy();
    }

    public interface PreviewerRenderCallback {
        void onRenderBefore();

        ClipRenderInfo onGetClipRenderInfo(int clipIndex);

        LottieSetupInfo onLottieSetup(int fromClipIndex, int toClipIndex, double mediaTime);

        LottieUpdateInfo onLottieUpdate(int fromClipIndex, int toClipIndex, double mediaTime);

        /**
         * A frame of one clip: its source time and media time (ms).
         */
        void onFrameRender(int clipIndex, double srcTime, double mediaTime, double delta);

        /**
         * A frame of a cut scene: the source and media times (ms) of the clip before and after it.
         */
        void onCutSceneFrameRender(int fromClipIndex, double fromSrcTime, double fromMediaTime, double fromDelta,
                                   int toClipIndex, double toSrcTime, double toMediaTime, double toDelta);

        void onRenderNotify(int what, int arg1, int arg2);

        void onSmartTrackUpdate(float[] quaternion);

        void onSmartTrackFail(int errorCode, String domain, String description);
    }

    /**
     * A cut scene's animation file, drawn at width x height, with the render info of the clips on
     * either side and the filters over it.
     */
    public static class LottieSetupInfo {
        public final String mLottiePath;
        public final int mWidth;
        public final int mHeight;
        public ClipRenderInfo[] mClipRenderInfos;
        public ClipRenderInfo.FilterInfo[] mFilterInfos;

        public LottieSetupInfo(String lottiePath, int width, int height) {
            mLottiePath = lottiePath;
            mWidth = width;
            mHeight = height;
        }
    }

    protected final Callbacks mCallbacks;
    protected final PreviewerRenderCallback mRenderCallback;
    protected final Handler mHandler;
    protected GraphicView mView;
    protected boolean mTerminated;
    protected ClipRenderInfo mClipRenderInfo;
    private double mFps = 30;
    private boolean mFramesScheduled;
    private ClipRenderInfo.FilterInfo[] mFilterInfos;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (mTerminated) {
                return;
            }
            renderFrame();
            mHandler.postDelayed(this, (long) (1000 / mFps));
        }
    };

    protected BMGSessionRender(Context context, Callbacks callbacks, PreviewerRenderCallback renderCallback, Handler handler) {
        mCallbacks = callbacks;
        mRenderCallback = renderCallback;
        mHandler = handler;
    }

    /**
     * Forwards the lifecycle's resume, pause and destroy to the callbacks.
     */
    public void register(Lifecycle lifecycle) {
        if (lifecycle != null) {
            lifecycle.addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                void onResume() {
                    mCallbacks.onLifecycleResume();
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                void onPause() {
                    mCallbacks.onLifecyclePause();
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                void onDestroy() {
                    mCallbacks.onLifecycleDestroy();
                }
            });
        }
    }

    public void setFps(double fps) {
        mFps = fps;
    }

    public void bindView(GraphicView view) {
        mView = view;
    }

    public void terminate() {
        mTerminated = true;
        mHandler.removeCallbacks(mFrame);
    }

    /**
     * Starts the frame loop, once.
     */
    protected void startFrames() {
        if (!mFramesScheduled && !mTerminated) {
            mFramesScheduled = true;
            mHandler.post(mFrame);
        }
    }

    protected abstract void renderFrame();

    /**
     * Takes a clip's render info as the current one; null (a callback that no longer plays)
     * keeps the last.
     */
    protected void setClipRenderInfo(ClipRenderInfo info) {
        if (info != null) {
            mClipRenderInfo = info;
            mFilterInfos = info.getFilterInfos();
        }
    }

    /**
     * Draws a picture as the current clip's camera sees it; the flat model (10) shows it whole.
     */
    protected void draw(Bitmap picture) {
        if (mView == null || picture == null || mClipRenderInfo == null || mView.getWidth() <= 0 || mView.getHeight() <= 0) {
            return;
        }
        ICameraControllerFactory factory = mClipRenderInfo.getICameraControllerFactory();
        BaseCameraController camera = factory != null && mClipRenderInfo.getModelType() != 10 ? factory.createCameraController() : null;
        int width = Math.min(mView.getWidth(), MAX_FRAME_WIDTH);
        int height = Math.max(1, mView.getHeight() * width / mView.getWidth());
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ProjectUtil.renderView(picture, camera, frame);
        mView.setFrame(frame);
    }

    public ClipRenderInfo.FilterInfo[] getFilterInfos() {
        return mFilterInfos;
    }

    public void onFilterChanged(ClipRenderInfo.FilterInfo[] filterInfos) {
        mFilterInfos = filterInfos;
    }

    public void onUpdateOffset(String offset) {
    }

    public void onStabilizingTypeChanged(ClipRenderInfo.StabilizingType stabilizingType) {
    }

    public void updateLogo(ClipRenderInfo.LogoInfo logoInfo) {
    }

    public void updateLutStyleFilterIntensity(float intensity) {
    }
}
