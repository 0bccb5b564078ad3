/*
 * Shows an image inside this FrameLayout: a child GraphicView is drawn by a BMGImageSessionRender,
 * and touch gestures or animations move a camera over the picture. setParams stores the input and
 * tears down anything from an earlier run; play() then tags the run with a new play id, builds the
 * delegates, loads extra data and the stabilizer on a background thread, and returns to the main
 * thread. There it creates the views, renderer and controllers if they are missing, binds them to
 * the play id and rebuilds the render. Renderer callbacks compare the current and bound play ids
 * and drop stale events. destroyResources sets the play id to -1, which cancels any pending load;
 * lifecycle events replay on resume and tear down on destroy.
 */
package com.melsatra.sdk.ui.player.image;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.melsatra.arvbmg.previewer.BMGImagePreviewerSource;
import com.melsatra.arvbmg.previewer.BMGImageSessionRender;
import com.melsatra.arvbmg.previewer.BMGSessionRender;
import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.camera.DefaultCameraController;
import com.melsatra.arvbmg.render.camera.GestureController;
import com.melsatra.arvbmg.render.camera.HeadTrackerController;
import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.arvbmg.render.lottie.transform.LottieUpdateInfo;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.graphicpath.render.rendermodel.RenderModelType;
import com.melsatra.graphicpath.ui.GraphicView;
import com.melsatra.insbase.joml.Quaternionf;
import com.melsatra.insbase.joml.Vector3f;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.listener.ILoadStabilizerListener;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.model.stylefilter.StyleFilterOriginal;
import com.melsatra.sdk.ui.player.CameraControllerFactory;
import com.melsatra.sdk.ui.player.delegate.CameraDelegate;
import com.melsatra.sdk.ui.player.delegate.RenderOptionDelegate;
import com.melsatra.sdk.ui.player.delegate.ViewModeAnimationDelegate;
import com.melsatra.sdk.ui.player.delegate.WatermarkDelegate;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;
import com.melsatra.sdk.ui.player.listener.IGestureListener;
import com.melsatra.sdk.ui.player.listener.IStickerListener;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.template.AnimationState;
import com.melsatra.sdk.ui.player.template.TemplateAnimation;
import com.melsatra.sdk.ui.player.utils.FilterInfoUtils;
import com.melsatra.sdk.util.EventIdUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Works as a lifecycle observer once setLifecycle is called. Most state is touched on the main
 * thread, but the background loader in play() reads mPlayId, and the view-mode switch transition
 * is shared under this object's monitor.
 */
public class ImagePlayerView extends FrameLayout implements LifecycleObserver {

    private static final Logger sLogger = Logger.getLogger(ImagePlayerView.class);

    /**
     * Length of the view-mode switch transition, 250 ms. updateEulerToCamera divides the elapsed
     * time by it to get the interpolation factor.
     */
    private static final int SWITCH_ANIMATION_TIME = 500 / 2;

    /**
     * Image data and per-image settings (stabilizer, view mode, filters, offset, transform).
     * setParams sets it, and destroyResources(true) clears it.
     */
    private IImageParams mImageParams;
    /**
     * Playback options such as gesture flags, the watermark flag and the render model type. It has
     * the same lifetime as mImageParams.
     */
    private IPlayImageParams mPlayImageParams;

    /**
     * Id of the current play request, or -1 when there is none. It is volatile because the loader
     * thread reads it through isCanceled.
     */
    private volatile int mPlayId;
    /**
     * Play id that the renderer was bound to in bindResources. Callbacks count as current only
     * while it equals mPlayId.
     */
    private int mRenderPlayId;

    private Lifecycle mLifecycle;

    private boolean mIsLoading;
    /**
     * Set at the end of createResources and cleared by resetParams. onResume replays only while it
     * is false, and onSizeChanged relayouts only while it is true.
     */
    private boolean mIsResourcesAvailable;

    private IBasePlayerViewListener mBasePlayerViewListener;

    private WatermarkDelegate mWatermarkDelegate;
    private RenderOptionDelegate mRenderOptionDelegate;
    private CameraDelegate mCameraDelegate;

    private GraphicView mGraphicView;
    private BMGImageSessionRender mRender;

    private GestureController mGestureController;
    private HeadTrackerController mHeadTrackerController;

    /**
     * Wall-clock start of the template animation loop. -1 means not started yet; the first
     * updateEulerToCamera that finds an animation sets it.
     */
    private long mAnimationStartTime;

    /**
     * Start time of the view-mode switch transition, or -1 when idle. The check is "> 0", so any
     * non-positive value counts as idle. It is read and written with the two transforms below
     * under synchronized(this).
     */
    private long mSwitchAnimationStartTime = -1;
    private Transform mSwitchAnimationStartTransform;
    private Transform mSwitchAnimationTargetTransform;

    private IGestureListener mGestureListener;
    private IStickerListener mStickerListener;
    private ViewModeAnimationDelegate mViewModeAnimationDelegate;

    public ImagePlayerView(Context context) {
        super(context);
        initView();
    }

    public ImagePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ImagePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ImagePlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Runs resetParams so that a new view starts with play id -1. Renderer callbacks are rejected
     * and onResume has nothing to replay until play() is called.
     */
    private void initView() {
        resetParams();
    }

    /**
     * The lifecycle is dereferenced at once, so it must not be null. Call this before play():
     * createRenderer registers the renderer with mLifecycle when resources are first created.
     */
    public void setLifecycle(Lifecycle lifecycle) {
        mLifecycle = lifecycle;
        lifecycle.addObserver(this);
    }

    /**
     * Replays only when params are present and resources are gone, which is the case after
     * destroyResources(false) keeps the params but drops the renderer. play() itself still ignores
     * the call while a load is in progress.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        if (mImageParams == null || mPlayImageParams == null) {
            return;
        }
        if (mIsResourcesAvailable) {
            return;
        }
        play();
    }

    /**
     * Destroys resources and params together, then unregisters so that this view is not called
     * again by the lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        destroyResources(true);
        if (mLifecycle != null) {
            mLifecycle.removeObserver(this);
            mLifecycle = null;
        }
    }

    /**
     * Order matters. The views must exist before createRenderer binds the renderer to
     * mGraphicView. At this point calculateViewsSize finds mRender null, so it only sets layout
     * params; the filters are supplied later through getClipRenderInfo. The flag is set last.
     */
    private void createResources() {
        sLogger.d("createResources");
        createViews();
        calculateViewsSize();
        createRenderer();
        createController();
        mIsResourcesAvailable = true;
    }

    /**
     * Runs on every play, even when createResources was skipped because the resources are reused.
     * Each run therefore gets its own play id binding and a new camera controller.
     */
    private void bindResources(int playId) {
        sLogger.d("bindResources");
        bindViews();
        bindRenderer(playId);
        bindController();
    }

    /**
     * Added at index 0 so that it stays behind any other children. The touch listener passes every
     * event to mGestureController and consumes it. That controller is created later in the same
     * synchronous createResources call, so no touch can arrive before it exists.
     */
    private void createViews() {
        mGraphicView = new GraphicView(getContext());
        mGraphicView.setBackgroundColor(getGraphicViewBackgroundColor());
        mGraphicView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mGraphicView.setOnTouchListener((v, event) -> {
            mGestureController.onUpdate(event);
            return true;
        });
        addView(mGraphicView, 0);
    }

    private void calculateViewsSize() {
        calculateGraphicViewSize();
    }

    /**
     * Reads the new size from the layout params just applied, not from a measured size, because
     * the child has not been measured again yet. It re-sends the filters because the watermark
     * filter is built for a given view size.
     */
    private void calculateGraphicViewSize() {
        if (mGraphicView == null) {
            return;
        }
        mGraphicView.setLayoutParams(getGraphicViewLayoutParams());
        ViewGroup.LayoutParams lp = mGraphicView.getLayoutParams();
        if (mRender != null) {
            mRender.onFilterChanged(getClipFilterInfos(lp.width, lp.height));
        }
    }

    /**
     * Fits the screen ratio inside this view. The ratio comes from the view mode, otherwise from
     * the image width and height; [-1,-1] or no params fall back to the measured size. Example: a
     * 1080x1920 view with 16:9 gives 1080/16*9 = 607.5, which is not above 1920, so the result is
     * 1080x(1080*9/16 = 607). A 1080x1600 view with 9:16 gives 1920 > 1600, so the result is
     * (1600*9/16 = 900)x1600. The integer division truncates.
     */
    private FrameLayout.LayoutParams getGraphicViewLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        int[] screenRatio = null;
        if (mImageParams != null) {
            if (mImageParams.getViewMode() != null) {
                screenRatio = mImageParams.getViewMode().getScreenRatio();
            } else {
                screenRatio = new int[]{mImageParams.getWidth(), mImageParams.getHeight()};
            }
        }
        if (screenRatio != null && !Arrays.equals(screenRatio, new int[]{-1, -1})) {
            int width = getWidth();
            int height = getHeight();
            // The ratio is applied in float, so no precision is lost before the multiply.
            if (width * 1f / screenRatio[0] * screenRatio[1] > height) {
                lp.width = height * screenRatio[0] / screenRatio[1];
                lp.height = height;
            } else {
                lp.width = width;
                lp.height = width * screenRatio[1] / screenRatio[0];
            }
        } else {
            lp.width = getMeasuredWidth();
            lp.height = getMeasuredHeight();
        }
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    /**
     * Does nothing until resources exist. It then measures this view again at exactly the new size
     * so that the child is measured with the layout params just set.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mIsResourcesAvailable) {
            calculateViewsSize();
            measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Built on the application context and given a main-looper Handler. The first callback set
     * reports load results, the second supplies per-clip render data. The renderer runs at 30 fps
     * and draws into mGraphicView, which therefore must already exist.
     */
    private void createRenderer() {
        mRender = new BMGImageSessionRender(getContext().getApplicationContext(), new BMGSessionRender.Callbacks() {
            @Override
            public void onLifecycleResume() {

            }

            @Override
            public void onLifecyclePause() {

            }

            @Override
            public void onLifecycleDestroy() {

            }

            @Override
            public void onPrepared() {
                sLogger.d("onPrepared");
            }

            @Override
            public void onSeek(int state, int seekId, String msg, String data) {
                sLogger.d("onSeek, seekId is " + seekId);
            }

            // isPlayIdMatched checks the view's own fields, so after destroyResources (mPlayId -1)
            // or before a newer run is bound, completion neither clears loading nor notifies the
            // listener.
            @Override
            public void onComplete(int playId) {
                if (!isPlayIdMatched()) {
                    return;
                }
                sLogger.d("onComplete");
                setLoading(false);
                if (mBasePlayerViewListener != null) {
                    mBasePlayerViewListener.onLoadingFinish();
                }
            }

            // On a current run it clears loading and passes the callback's three values to the
            // listener unchanged.
            @Override
            public void onFail(int playId, String traceId, String errorMsg) {
                if (!isPlayIdMatched()) {
                    return;
                }
                sLogger.e("onFail, errorCode is " + playId + ", domain is " + traceId + ", desc is " + errorMsg);
                setLoading(false);
                if (mBasePlayerViewListener != null) {
                    mBasePlayerViewListener.onFail(playId, traceId, errorMsg);
                }
            }

            @Override
            public void onStartLoading() {
                sLogger.w("BMGPreviewerSessionRender, onStartLoading");
            }

            @Override
            public void onStopLoading() {
                sLogger.w("BMGPreviewerSessionRender, onStopLoading");
            }
        }, new BMGSessionRender.PreviewerRenderCallback() {
            // View.post runs the camera update on the main thread, where the gesture controller
            // and camera delegate are used, whatever thread called this.
            @Override
            public void onRenderBefore() {
                if (!isPlayIdMatched()) {
                    return;
                }
                post(() -> {
                    updateEulerToCamera();
                });
            }

            // Returning null for a stale run means no clip info from an old play id is handed to
            // the renderer.
            @Override
            public ClipRenderInfo onGetClipRenderInfo(int streamType) {
                if (!isPlayIdMatched()) {
                    return null;
                }
                sLogger.d("onGetClipRenderInfo");
                return getClipRenderInfo();
            }

            @NonNull
            private ClipRenderInfo getClipRenderInfo() {
                ClipRenderInfo clipRenderInfo = new ClipRenderInfo();
                RenderModelType type = mRenderOptionDelegate.getRenderModelType(mPlayImageParams.getRenderModelType());
                clipRenderInfo.setModelType(type.getType());
                clipRenderInfo.setImageLayout(mRenderOptionDelegate.getImageLayout());
                clipRenderInfo.setICameraControllerFactory(new CameraControllerFactory(mCameraDelegate.getCameraController()));
                BMGStabilizer stabilizer = mImageParams.getStabilizer();
                if (stabilizer != null) {
                    mImageParams.updateStabilizer(mImageParams.getStabType(mImageParams.getAntiShakeMode()));
                    ViewMode viewMode = mImageParams.getViewMode();
                    if (viewMode != null) {
                        mImageParams.updateStabilizer(viewMode.getDefaultDistance(), viewMode.getDefaultFov(), viewMode.getHeightRatio() * 1.f / viewMode.getWidthRatio());
                    }
                    clipRenderInfo.setStabilizer(stabilizer);
                    clipRenderInfo.setStabilizingType(mImageParams.getStabilizingType(mImageParams.getAntiShakeMode()));
                }
                clipRenderInfo.setOffset(type.getOffset());
                clipRenderInfo.setLogoInfo(mRenderOptionDelegate.getLogoInfo(isLogoEnabled()));
                clipRenderInfo.setFilterInfos(getClipFilterInfos());
                clipRenderInfo.setSphereSlices(50);
                clipRenderInfo.setSphereStacks(25);
                return clipRenderInfo;
            }

            @Override
            public BMGSessionRender.LottieSetupInfo onLottieSetup(int layerId, int layerIndex, double timestamp) {
                return null;
            }

            @Override
            public LottieUpdateInfo onLottieUpdate(int layerId, int layerIndex, double timestamp) {
                return null;
            }

            @Override
            public void onRenderNotify(int what, int arg1, int arg2) {

            }

            @Override
            public void onFrameRender(int playId, double timestamp, double delta, double transformTimestamp) {

            }

            @Override
            public void onSmartTrackUpdate(float[] rotateMatrix) {

            }

            @Override
            public void onSmartTrackFail(int errorCode, String traceId, String errorMsg) {

            }

            @Override
            public void onCutSceneFrameRender(int index, double timestamp, double originDuration, double actualDuration, int trimmedDuration, double percent, double duration, double realDuration) {

            }

        }, new Handler(Looper.getMainLooper()));
        // Ties the renderer to the lifecycle that setLifecycle stored.
        mRender.register(mLifecycle);
        mRender.setFps(30);
        mRender.bindView(mGraphicView);
    }

    /**
     * Uses the GraphicView's measured size, so it needs mGraphicView to exist.
     */
    private ClipRenderInfo.FilterInfo[] getClipFilterInfos() {
        return getClipFilterInfos(mGraphicView.getMeasuredWidth(), mGraphicView.getMeasuredHeight());
    }

    /**
     * Merges the render-option filters with a watermark filter built for the given size. When the
     * watermark is disabled for these play params, null is passed instead. It requires the
     * delegates and mPlayImageParams, so it can only run after play() has started.
     */
    private ClipRenderInfo.FilterInfo[] getClipFilterInfos(int viewWidth, int viewHeight) {
        return FilterInfoUtils.mergeFilterInfos(mRenderOptionDelegate.getFilterInfoArray(false), mWatermarkDelegate.isWatermarkEnabled(mPlayImageParams.isApplyWatermark()) ? mWatermarkDelegate.getWatermarkFilterInfo(viewWidth, viewHeight, mPlayImageParams.isApplyWatermark()) : null);
    }

    private void bindViews() {

    }

    private int getGraphicViewBackgroundColor() {
        return Color.parseColor("#000000");
    }

    /**
     * Matches the renderer to this run. From here on isPlayIdMatched passes as long as no newer
     * play() or destroy changes mPlayId.
     */
    private void bindRenderer(int playId) {
        mRenderPlayId = playId;
    }

    /**
     * False when no run is active (-1) or when mPlayId has moved on. Example: the renderer is
     * bound to 5 and play() sets mPlayId to 6; callbacks are rejected until bindResources(6) runs
     * on the main thread.
     */
    private boolean isPlayIdMatched() {
        boolean matched = (mPlayId >= 0 && mRenderPlayId == mPlayId);
        if (!matched) {
            sLogger.w("playId is not matched, maybe player is destroyed?");
        }
        return matched;
    }

    private int getRenderBackgroundColor() {
        return 0;
    }

    /**
     * Each gesture calculation first pushes the animated or interpolated camera state through
     * updateEulerToCamera. The axis flags are ANDed with applyCamera, which reads the camera
     * delegate that play() created just before. The controllers are built only once per resource
     * lifetime, so later plays keep these flags unless the setters change them.
     */
    private void createController() {
        mGestureController = new GestureController(getContext(), null, new GestureController.IGestureControllerCallback() {
            @Override
            public void beforeCalculate() {
                updateEulerToCamera();
            }
        });
        mGestureController.setEnabled(isGestureEnabled());
        if (!applyCamera() && (isGestureHorizontalEnabled() || isGestureVerticalEnabled() || isGestureZoomEnabled())) {
            sLogger.e("camera is not supported, but gesture horizontal/vertical/zoom is enabled, ignored!");
        }
        mGestureController.setHorizontalEnabled(applyCamera() && isGestureHorizontalEnabled());
        mGestureController.setVerticalEnabled(applyCamera() && isGestureVerticalEnabled());
        mGestureController.setZoomEnabled(applyCamera() && isGestureZoomEnabled());
        mGestureController.setOnGestureChangeListener(getOnGestureChangeListener());
        mHeadTrackerController = new HeadTrackerController(getContext(), 0);
        mHeadTrackerController.setAnimationFrequency(30);
        mViewModeAnimationDelegate = new ViewModeAnimationDelegate(mGestureController);
    }

    /**
     * When the camera is supported, a new DefaultCameraController is created for this run, with
     * its sphere view mode depending on the switching-animation flag. In either case the gesture
     * controller receives the delegate's current controller.
     */
    private void bindController() {
        if (applyCamera()) {
            mCameraDelegate.setCameraController(new DefaultCameraController(mCameraDelegate.getSphereViewMode(mPlayImageParams.isWithSwitchingAnimation())));
        }
        mGestureController.setCameraController(mCameraDelegate.getCameraController());
    }

    /**
     * The rotate array is ordered [pitch, yaw]. updateEulerToCamera reads index 1 as yaw and index
     * 0 as pitch, so both places must keep this order.
     */
    private void setViewAngleToGesture(float aFov, float distance, float yaw, float pitch) {
        mGestureController.setFov(aFov);
        mGestureController.setDistance(distance);
        mGestureController.setRotate(new float[]{pitch, yaw});
    }

    /**
     * The camera source is chosen in order. A template animation wins: it loops on elapsed time
     * modulo its total time (total 4000 ms, 9500 ms elapsed gives 1500), and its angles arrive in
     * degrees and are converted to radians. The total time must be positive, or the long modulo
     * throws ArithmeticException. Otherwise a pending view-mode switch is stepped, and then the
     * gesture state is written to the camera.
     */
    private void updateEulerToCamera() {
        if (!applyCamera() || mCameraDelegate.getCameraController() == null) {
            return;
        }
        TemplateAnimation animation = getTemplateAnimation();
        if (animation != null) {
            if (mAnimationStartTime == -1) {
                mAnimationStartTime = System.currentTimeMillis();
            }
            long dTime = (System.currentTimeMillis() - mAnimationStartTime) % animation.getAnimationTotalTime();
            AnimationState state = animation.getAnimationState(dTime);
            mCameraDelegate.setTransform((float) Math.toRadians(state.getFov()), (float) state.getZDistance(), (float) Math.toRadians(state.getYawDegree()), (float) Math.toRadians(state.getPitchDegree()), 0);
        } else {
            // Locked because setViewMode writes the start time and both transforms together.
            synchronized (this) {
                if (mSwitchAnimationStartTime > 0) {
                    long time = System.currentTimeMillis();
                    // Once 250 ms have passed, the target is applied exactly and the transition is
                    // cleared, so the factor never goes beyond 1.
                    if (time - SWITCH_ANIMATION_TIME >= mSwitchAnimationStartTime) {
                        setViewAngleToGesture(mSwitchAnimationTargetTransform.getFov(), mSwitchAnimationTargetTransform.getDistance(), mSwitchAnimationTargetTransform.getYaw(), mSwitchAnimationTargetTransform.getPitch());
                        mSwitchAnimationStartTime = -1;
                        mSwitchAnimationStartTransform = null;
                        mSwitchAnimationTargetTransform = null;
                    } else {
                        // Linear interpolation. Example: start at 1000 ms and now 1125 ms gives a
                        // factor of 0.5, so fov 1.0 moving toward 2.0 becomes 1.5. Distance, yaw
                        // and pitch are blended the same way.
                        float factor = (time - mSwitchAnimationStartTime) / (float) SWITCH_ANIMATION_TIME;
                        setViewAngleToGesture(mSwitchAnimationStartTransform.getFov() + (mSwitchAnimationTargetTransform.getFov() - mSwitchAnimationStartTransform.getFov()) * factor, mSwitchAnimationStartTransform.getDistance() + (mSwitchAnimationTargetTransform.getDistance() - mSwitchAnimationStartTransform.getDistance()) * factor, mSwitchAnimationStartTransform.getYaw() + (mSwitchAnimationTargetTransform.getYaw() - mSwitchAnimationStartTransform.getYaw()) * factor, mSwitchAnimationStartTransform.getPitch() + (mSwitchAnimationTargetTransform.getPitch() - mSwitchAnimationStartTransform.getPitch()) * factor);
                        sLogger.d("factor:" + factor + ", fov: " + mGestureController.getFov() + ", dis: " + mGestureController.getDistance() + ", yaw: " + mGestureController.getRotate()[1] + ", pitch: " + mGestureController.getRotate()[0]);
                    }
                }
            }
            mCameraDelegate.setTransform(mGestureController.getFov(), mGestureController.getDistance(), mGestureController.getRotate()[1], mGestureController.getRotate()[0], 0);
        }
    }

    /**
     * Does not start playback; call play() afterwards. Because destroyResources sets mPlayId to
     * -1, a load still running for the old params sees itself as cancelled.
     */
    public void setParams(@NonNull IImageParams imageParams, @NonNull IPlayImageParams playImageParams) {
        destroyResources(true);
        mImageParams = imageParams;
        mPlayImageParams = playImageParams;
    }

    public void play() {
        if (mImageParams == null) {
            sLogger.e("play, but imageParams is null!");
            return;
        }
        if (mPlayImageParams == null) {
            sLogger.e("play, but playImageParams is null!");
            return;
        }
        // A second play() while one is loading is ignored. Loading is cleared by onComplete, by a
        // failed run, by a cancelled run when no newer run has started, or by resetParams.
        if (isLoading()) {
            return;
        }

        setLoading(true);

        // The id tags this run. The loader and every renderer callback compare against it to
        // detect a newer play or a destroy.
        mPlayId = EventIdUtils.getEventId();
        final int playId = mPlayId;
        // Captured so that the loader thread works on this run's params even if setParams replaces
        // the field.
        IImageParams imageParams = mImageParams;
        // Created on the main thread before the loader starts, so applyCamera and the render data
        // see this run's params.
        createDelegates();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean[] error = {false};

                // Each step is skipped once the run is cancelled, which avoids loading the
                // stabilizer after a destroy or a newer play.
                if (!isCanceled(playId) && !error[0]) {
                    imageParams.loadExtraData();
                }

                if (!isCanceled(playId) && !error[0]) {
                    imageParams.createStabilizer(false);
                    imageParams.loadStabilizer(new ILoadStabilizerListener() {
                        @Override
                        public void onStabilizerLoadProgress(long loadedSize, long totalSize) {
                            sLogger.d(imageParams.getUrlsForPlay() + " onStabilizerLoadProgress: " + loadedSize + " / " + totalSize);
                        }
                    });
                }

                // The rest runs on the main thread, because it touches views and the renderer.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isCanceled(playId)) {
                        sLogger.w("playId is not matched, maybe player is destroyed?");
                        // When mPlayId is still valid, a newer run owns the loading flag, so this
                        // stale run must not clear it. Only a destroyed view (-1) gets the flag
                        // reset here.
                        if (mPlayId < 0) {
                            setLoading(false);
                        }
                        return;
                    }

                    if (error[0]) {
                        sLogger.e("load info failed!");
                        setLoading(false);
                        return;
                    }

                    // Resources are reused between runs. Only the bindings are renewed for the new
                    // id.
                    if (!mIsResourcesAvailable) {
                        createResources();
                    }
                    bindResources(playId);

                    playInner();
                });
            }

            private boolean isCanceled(int playId) {
                return mPlayId < 0 || playId != mPlayId;
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * New delegates are made on every play from the current mImageParams. The render-data and
     * setter methods later read them without null checks.
     */
    private void createDelegates() {
        mWatermarkDelegate = new WatermarkDelegate(mImageParams);
        mRenderOptionDelegate = new RenderOptionDelegate(mImageParams, null);
        mCameraDelegate = new CameraDelegate();
        mCameraDelegate.setCameraParams(mImageParams);
    }

    /**
     * A stored transform is applied to the gesture controller before the rebuild, so the camera
     * state starts from it.
     */
    private void playInner() {
        if (mImageParams.getTransform() != null) {
            Transform transform = mImageParams.getTransform();
            setViewAngleToGesture(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch());
        }
        mRender.rebuildRenderWithSource(getSource());
    }

    /**
     * Calls loadExtraData again, this time on the main thread, just before reading the URLs for
     * the source.
     */
    private BMGImagePreviewerSource getSource() {
        mImageParams.loadExtraData();
        return new BMGImagePreviewerSource(mImageParams.getUrlsForPlay());
    }

    /**
     * Notifies the listener on every call, even when the value does not change.
     */
    private void setLoading(boolean loading) {
        sLogger.d("setLoading " + loading);
        mIsLoading = loading;
        if (mBasePlayerViewListener != null) {
            mBasePlayerViewListener.onLoadingStatusChanged();
        }
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Needs mCameraDelegate, so it is valid only from play() until destroyResources.
     */
    public Transform getCameraTransform() {
        return mCameraDelegate.getTransform();
    }

    public IImageParams getImageParams() {
        return mImageParams;
    }

    /**
     * Keeps the params, so a later ON_RESUME can call play() again with the same input.
     */
    public void destroyResources() {
        destroyResources(false);
    }

    /**
     * Stops the renderer before destroying the view it draws into. It then cancels any stabilizer
     * load on the params and resets the ids. With mPlayId at -1, a pending loader post and all
     * renderer callbacks see the run as cancelled, and loading is cleared.
     */
    public void destroyResources(boolean isResetParams) {
        sLogger.d("destroyResources");

        if (mRender != null) {
            mRender.terminate();
            mRender = null;
        }
        if (mGraphicView != null) {
            removeView(mGraphicView);
            mGraphicView.destroy();
            mGraphicView = null;
        }
        if (mGestureController != null) {
            mGestureController.destroy();
            mGestureController = null;
        }
        if (mHeadTrackerController != null) {
            mHeadTrackerController.destroy();
            mHeadTrackerController = null;
        }
        if (mWatermarkDelegate != null) {
            mWatermarkDelegate = null;
        }
        if (mRenderOptionDelegate != null) {
            mRenderOptionDelegate = null;
        }
        if (mCameraDelegate != null) {
            mCameraDelegate.reset();
            mCameraDelegate = null;
        }
        if (mImageParams != null) {
            mImageParams.cancelStabilizer();
        }

        resetParams();
        if (isResetParams) {
            destroyParams();
        }
    }

    private void destroyParams() {
        mImageParams = null;
        mPlayImageParams = null;
    }

    /**
     * Returns to the "no run" state: both ids -1, not loading, no resources, template animation
     * not started.
     */
    private void resetParams() {
        mPlayId = -1;
        mRenderPlayId = -1;

        mIsLoading = false;
        mIsResourcesAvailable = false;
        mAnimationStartTime = -1;
    }

    public void attachSticker(int stickerId) {

    }

    public void attachStickerByFace(List<Integer> points) {

    }

    public void tryFaceDetect() {

    }

    public void removeSticker() {

    }

    public void replaceSticker(int stickerId) {

    }

    public boolean isFaceDetecting() {
        return false;
    }

    public boolean isHasSticker() {
        return false;
    }

    public boolean isHasCurrentSticker() {
        return false;
    }

    public float getCurrentStickerCenterX() {
        return 0f;
    }

    public float getCurrentStickerCenterY() {
        return 0f;
    }

    public int getCurrentStickerWidth() {
        return 100;
    }

    public int getCurrentStickerHeight() {
        return 100;
    }

    public double getCurrentStickerAngle() {
        return 0d;
    }

    public void updateLogo() {

    }

    public void setStickerAngle(int angle) {

    }

    public void setStickerRotation(int rotation) {

    }

    public float getCurrentStickerRotation() {
        return 0f;
    }

    public void setStickerHorizontalMirror() {

    }

    public int getStickerNumber() {
        return 0;
    }

    public void setLogoAngle(int angle) {

    }

    public void setLogoRotation(int angle) {

    }

    public void setLogoAlpha(float alpha) {

    }

    /**
     * Ignored, without even being stored, until the renderer exists. The offset sent to the
     * renderer comes from the RenderModelType resolved after the store, not from the argument
     * directly.
     */
    public void setOffset(String offset) {
        if (mRender == null) {
            return;
        }
        if (mImageParams != null) {
            mImageParams.setOffsetForPlay(offset);
        }
        RenderModelType type = mRenderOptionDelegate.getRenderModelType(mPlayImageParams.getRenderModelType());
        mRender.onUpdateOffset(type.getOffset());
    }

    public String getOffset() {
        if (mImageParams != null) {
            return mImageParams.getOffsetForPlay();
        }
        return null;
    }

    /**
     * Needs a renderer and a loaded stabilizer. The old types are computed before the mode is
     * stored, because both are derived from the current mode. The stabilizer is updated only when
     * the stab type changes, and the renderer only when the stabilizing type changes.
     */
    public void setAntiShakeMode(AntiShakeMode antiShakeMode) {
        if (mRender == null) {
            return;
        }
        if (mImageParams.getStabilizer() == null) {
            return;
        }
        int oldStabType = mImageParams.getStabType(mImageParams.getAntiShakeMode());
        int newStabType = mImageParams.getStabType(antiShakeMode);
        ClipRenderInfo.StabilizingType oldStabilizingType = mImageParams.getStabilizingType(mImageParams.getAntiShakeMode());
        ClipRenderInfo.StabilizingType newStabilizingType = mImageParams.getStabilizingType(antiShakeMode);
        mImageParams.setAntiShakeMode(antiShakeMode);
        if (oldStabType != newStabType) {
            sLogger.d("updateStabType start");
            BMGStabilizer bmgStabilizer = mImageParams.getStabilizer();
            if (bmgStabilizer != null) {
                bmgStabilizer.updateStabType(newStabType);
            }
            sLogger.d("updateStabType end");
        }
        if (!oldStabilizingType.equals(newStabilizingType)) {
            mRender.onStabilizingTypeChanged(newStabilizingType);
        }
    }

    /**
     * Reads from the render-option delegate. Before the first play or after a destroy, the DEFAULT
     * value shown here is returned.
     */
    public AntiShakeMode getAntiShakeMode() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getAntiShakeMode() : AntiShakeMode.DEFAULT;
    }

    public boolean isAntiShakeEnabled() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.isAntiShakeEnabled() : true;
    }

    public void setLogoEnabled(boolean enabled) {
        if (mRender == null) {
            return;
        }
        if (mImageParams != null) {
            mImageParams.setLogoEnabled(enabled);
        }
        // Uses the argument, not the stored value, to build the logo info.
        mRender.updateLogo(mRenderOptionDelegate.getLogoInfo(enabled));
    }

    public boolean isLogoEnabled() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.isLogoEnabled() : false;
    }

    /**
     * Rebuilds the whole filter list, watermark included, for the GraphicView's measured size.
     */
    public void setStyleFilter(StyleFilter filter) {
        if (mRender == null) {
            return;
        }
        if (mImageParams != null) {
            mImageParams.setStyleFilter(filter);
        }
        mRender.onFilterChanged(getClipFilterInfos());
    }

    public StyleFilter getStyleFilter() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getStyleFilter() : StyleFilterOriginal.getInstance();
    }

    /**
     * Only the LUT intensity is sent; the filter list is not rebuilt.
     */
    public void setStyleFilterIntensity(float intensity) {
        if (mRender == null) {
            return;
        }
        if (mImageParams != null) {
            mImageParams.setStyleFilterIntensity(intensity);
        }
        mRender.updateLutStyleFilterIntensity(intensity);
    }

    public float getStyleFilterIntensity() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getStyleFilterIntensity() : 1f;
    }

    /**
     * A level change rebuilds the full filter list, as for a style filter.
     */
    public void setBeautyFilterLevel(int level) {
        if (mRender == null) {
            return;
        }
        if (mImageParams != null) {
            mImageParams.setBeautyFilterLevel(level);
        }
        mRender.onFilterChanged(getClipFilterInfos());
    }

    public int getBeautyFilterLevel() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getBeautyFilterLevel() : 0;
    }

    /**
     * Dereferences mPlayImageParams, so params must be set. createController relies on this.
     */
    public boolean isGestureEnabled() {
        return mPlayImageParams.isGestureEnabled();
    }

    /**
     * Each target is updated only if present: the stored params and/or the live controller.
     */
    public void setGestureEnabled(boolean gestureEnabled) {
        if (mPlayImageParams != null) {
            mPlayImageParams.setGestureEnabled(gestureEnabled);
        }
        if (mGestureController != null) {
            mGestureController.setEnabled(gestureEnabled);
        }
    }

    /**
     * False whenever the camera is unsupported, including before the first play(), when no camera
     * delegate exists.
     */
    public boolean isGestureHorizontalEnabled() {
        return applyCamera() && mPlayImageParams.isGestureHorizontalEnabled();
    }

    /**
     * Before play() creates the camera delegate this is always rejected, so the flag is not even
     * stored in the params.
     */
    public void setGestureHorizontalEnabled(boolean gestureHorizontalEnabled) {
        if (!applyCamera()) {
            sLogger.e("setGestureHorizontalEnabled, but camera is not supported, ignored!");
            return;
        }
        if (mPlayImageParams != null) {
            mPlayImageParams.setGestureHorizontalEnabled(gestureHorizontalEnabled);
        }
        if (mGestureController != null) {
            mGestureController.setHorizontalEnabled(gestureHorizontalEnabled);
        }
    }

    public boolean isGestureVerticalEnabled() {
        return applyCamera() && mPlayImageParams.isGestureVerticalEnabled();
    }

    public void setGestureVerticalEnabled(boolean gestureVerticalEnabled) {
        if (!applyCamera()) {
            sLogger.e("setGestureVerticalEnabled, but camera is not supported, ignored!");
            return;
        }
        if (mPlayImageParams != null) {
            mPlayImageParams.setGestureVerticalEnabled(gestureVerticalEnabled);
        }
        if (mGestureController != null) {
            mGestureController.setVerticalEnabled(gestureVerticalEnabled);
        }
    }

    public boolean isGestureZoomEnabled() {
        return applyCamera() && mPlayImageParams.isGestureZoomEnabled();
    }

    public void setGestureZoomEnabled(boolean gestureZoomEnabled) {
        if (!applyCamera()) {
            sLogger.e("setGestureZoomEnabled, but camera is not supported, ignored!");
            return;
        }
        if (mPlayImageParams != null) {
            mPlayImageParams.setGestureZoomEnabled(gestureZoomEnabled);
        }
        if (mGestureController != null) {
            mGestureController.setZoomEnabled(gestureZoomEnabled);
        }
    }

    /**
     * Forwards controller gestures to mGestureListener. Without a listener the boolean callbacks
     * return false. onScroll notifies but always returns false, and onShowPress is not forwarded.
     */
    private GestureController.OnGestureChangeListener getOnGestureChangeListener() {
        return new GestureController.OnGestureChangeListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return mGestureListener != null ? mGestureListener.onDown(e) : false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public void onActionUp() {
                if (mGestureListener != null) {
                    mGestureListener.onUp();
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mGestureListener != null ? mGestureListener.onTap(e) : false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onLongPress(e);
                }
            }

            @Override
            public void onZoom() {
                if (mGestureListener != null) {
                    mGestureListener.onZoom();
                }
            }

            @Override
            public void onZoomAnimation() {
                if (mGestureListener != null) {
                    mGestureListener.onZoomAnimation();
                }
            }

            @Override
            public void onZoomAnimationEnd() {
                if (mGestureListener != null) {
                    mGestureListener.onZoomAnimationEnd();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mGestureListener != null) {
                    mGestureListener.onScroll();
                }
                return false;
            }

            @Override
            public void onFlingAnimation() {
                if (mGestureListener != null) {
                    mGestureListener.onFlingAnimation();
                }
            }

            @Override
            public void onFlingAnimationEnd() {
                if (mGestureListener != null) {
                    mGestureListener.onFlingAnimationEnd();
                }
            }

        };
    }

    /**
     * mHeadTrackerController exists only between createResources and destroyResources. At any
     * other time this throws a NullPointerException.
     */
    public void setHeadTrackerEnabled(boolean isEnabled) {
        mHeadTrackerController.setEnabled(isEnabled);
    }

    public boolean isHeadTrackerEnabled() {
        return mHeadTrackerController.isEnabled();
    }

    /**
     * False before the first play() and after destroyResources, because mCameraDelegate is null
     * then.
     */
    private boolean applyCamera() {
        return mCameraDelegate != null && mCameraDelegate.supportCamera();
    }

    public void setBasePlayerViewListener(IBasePlayerViewListener listener) {
        mBasePlayerViewListener = listener;
    }

    public void setGestureListener(IGestureListener listener) {
        mGestureListener = listener;
    }

    public void setStickerListener(IStickerListener listener) {
        mStickerListener = listener;
    }

    /**
     * Ignored when the camera is unsupported. A null mode is stored, so the layout falls back to
     * the image width and height ratio, but the camera is not moved. Otherwise the camera either
     * starts a 250 ms transition from the current camera transform toward the mode's defaults (yaw
     * 0), or jumps there immediately. Afterwards the sphere view mode is refreshed and the layout
     * recomputed, since the ratio depends on the mode.
     */
    public void setViewMode(ViewMode viewMode) {
        if (!applyCamera()) {
            sLogger.w("setViewMode, but camera is not supported");
            return;
        }
        if (mImageParams != null) {
            mImageParams.setViewMode(viewMode);
            if (viewMode != null) {
                mImageParams.updateStabilizer(viewMode.getDefaultDistance(), viewMode.getDefaultFov(), viewMode.getHeightRatio() * 1.f / viewMode.getWidthRatio());
            }
        }
        if (viewMode != null) {
            if (mPlayImageParams.isWithSwitchingAnimation()) {
                synchronized (this) {
                    mSwitchAnimationStartTime = System.currentTimeMillis();
                    mSwitchAnimationStartTransform = getCameraTransform();
                    Transform targetTransform = new Transform();
                    targetTransform.setFov(viewMode.getDefaultFov());
                    targetTransform.setDistance(viewMode.getDefaultDistance());
                    targetTransform.setPitch(viewMode.getDefaultPitch());
                    targetTransform.setYaw(0);
                    mSwitchAnimationTargetTransform = targetTransform;
                }
            } else {
                setViewAngleToGesture(viewMode.getDefaultFov(), viewMode.getDefaultDistance(), 0, viewMode.getDefaultPitch());
            }
        }
        mCameraDelegate.setSphereViewMode(mCameraDelegate.getSphereViewMode(false));
        calculateViewsSize();
    }

    /**
     * Applies the view mode's default fov and distance, with yaw and pitch taken from the y and x
     * Euler angles of a newly constructed Quaternionf. No switch transition is used. Without a
     * view mode nothing changes.
     */
    public void resetViewAngle() {
        if (applyCamera()) {
            if (mImageParams != null && mImageParams.getViewMode() != null) {
                ViewMode viewMode = mImageParams.getViewMode();
                Quaternionf q = new Quaternionf();
                Vector3f angles = q.getEulerAnglesYXZ(new Vector3f());
                setViewAngleToGesture(viewMode.getDefaultFov(), viewMode.getDefaultDistance(), angles.y, angles.x);
            }
        } else {
            sLogger.w("resetViewAngle, but camera is not supported");
        }
    }

    /**
     * Restarts timing only if an animation has already been running. If the start time is still
     * -1, the next updateEulerToCamera sets it.
     */
    public void setTemplateAnimation(TemplateAnimation animation) {
        if (mImageParams != null) {
            mImageParams.setTemplateAnimation(animation);
            if (mAnimationStartTime > -1) {
                mAnimationStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Called from updateEulerToCamera on every camera update, and it needs mImageParams to be
     * non-null.
     */
    public TemplateAnimation getTemplateAnimation() {
        return mImageParams.getTemplateAnimation();
    }

}
