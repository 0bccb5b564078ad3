/*
 * Plays a video in a FrameLayout through a BMG previewer session renderer, with a render view at
 * the bottom and, when the params allow, dashboard, float text, pivot point and grid mask overlays
 * plus a loading image. setParams must come first: it stores the params and builds a Previewer2
 * used only to convert between media time (the renderer clock) and source time (the clip's own
 * clock). play() takes a new play id, loads stabilizer, GPS and proxy data on a background thread,
 * and then, on the main thread, creates the views, renderer and controllers once and binds them to
 * that play id before rebuilding the render source. Renderer callbacks check the play id and drop
 * events from a superseded play. Before each frame the camera is set from the gesture controller,
 * the head tracker, a smart-track quaternion or free-capture keyframes, and the overlays are
 * refreshed. destroyResources tears all of this down, and the lifecycle observer methods replay on
 * resume and free everything on destroy.
 */
package com.melsatra.sdk.ui.player.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.melsatra.arvbmg.previewer.BMGPreviewerSession;
import com.melsatra.arvbmg.previewer.BMGPreviewerSessionRender;
import com.melsatra.arvbmg.previewer.BMGPreviewerSource;
import com.melsatra.arvbmg.previewer.BMGPreviewerSourceBuilder;
import com.melsatra.arvbmg.previewer.BMGSessionRender;
import com.melsatra.arvbmg.previewer.BMGSourceClip;
import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.camera.DefaultCameraController;
import com.melsatra.arvbmg.render.camera.GestureController;
import com.melsatra.arvbmg.render.camera.HeadTrackerController;
import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.arvbmg.render.lottie.transform.LottieUpdateInfo;
import com.melsatra.arvbmg.util.PreviewerUtil;
import com.melsatra.arvbmg.util.ProjectUtil;
import com.melsatra.graphicpath.insmedia.previewer2.Options;
import com.melsatra.graphicpath.insmedia.previewer2.Previewer2;
import com.melsatra.graphicpath.render.base.BaseCameraController;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.graphicpath.render.rendermodel.RenderModelType;
import com.melsatra.graphicpath.ui.GraphicView;
import com.melsatra.insbase.joml.Quaternionf;
import com.melsatra.insbase.joml.Vector3f;
import com.melsatra.insta360.dashboard.DashBoardView;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.listener.ILoadStabilizerListener;
import com.melsatra.sdk.model.lutfilter.LutFilter;
import com.melsatra.sdk.model.lutfilter.LutFilterOriginal;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.model.stylefilter.StyleFilterOriginal;
import com.melsatra.sdk.ui.player.CameraControllerFactory;
import com.melsatra.sdk.ui.player.delegate.CameraDelegate;
import com.melsatra.sdk.ui.player.delegate.DashBoardDelegate;
import com.melsatra.sdk.ui.player.delegate.ExtraViewDelegate;
import com.melsatra.sdk.ui.player.delegate.FloatTextDelegate;
import com.melsatra.sdk.ui.player.delegate.FreeCaptureDelegate;
import com.melsatra.sdk.ui.player.delegate.PivotPointDelegate;
import com.melsatra.sdk.ui.player.delegate.ProxyDelegate;
import com.melsatra.sdk.ui.player.delegate.RenderOptionDelegate;
import com.melsatra.sdk.ui.player.delegate.WatermarkDelegate;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;
import com.melsatra.sdk.ui.player.listener.IGestureListener;
import com.melsatra.sdk.ui.player.listener.IOnFloatTextClickListener;
import com.melsatra.sdk.ui.player.listener.ITimeConvertListener;
import com.melsatra.sdk.ui.player.listener.ITrackImageListener;
import com.melsatra.sdk.ui.player.listener.IVideoPlayerViewListener;
import com.melsatra.sdk.ui.player.params.Record;
import com.melsatra.sdk.ui.player.params.UnitSystem;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.utils.BMGUtils;
import com.melsatra.sdk.ui.player.utils.FilterInfoUtils;
import com.melsatra.sdk.ui.player.widget.GridMaskView;
import com.melsatra.sdk.ui.player.widget.PivotPointView;
import com.melsatra.sdk.ui.player.widget.text.FloatTextData;
import com.melsatra.sdk.ui.player.widget.text.FloatTextView;
import com.melsatra.sdk.util.EventIdUtils;
import com.melsatra.sdk.util.FrameworksPathUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Implements ITimeConvertListener so PivotPointDelegate can map times through this view's
 * Previewer2, and LifecycleObserver so the host lifecycle can drive replay and teardown.
 */
public class VideoPlayerView extends FrameLayout implements LifecycleObserver, ITimeConvertListener {

    private static final Logger sLogger = Logger.getLogger(VideoPlayerView.class);

    /**
     * A constant false, so the logging branches in applyViewAngle are never taken unless this is
     * changed.
     */
    private static final boolean VIEW_ANGLE_DEBUG = false;

    /**
     * Free-capture play state index that applyViewAngle saw last, or -1 before any. seekTo sets it
     * to the index at the seek target, so the first frame after a seek does not count as a state
     * change and does not reset the view.
     */
    private int mLastPlayStateIndex = -1;
    /**
     * Becomes true on the first scroll, zoom or fling callback and stays true until ScrollHandler
     * handles its delayed end message. While it is true, applyViewAngle leaves the gesture
     * transform alone.
     */
    private boolean mIsScrollingOrFlinging = false;
    /**
     * Source-time frame timestamp at which the blend from the gesture pose back to the keyframe
     * pose began, or -1 when no blend is running.
     */
    private long mGestureAnimationStartTime = -1;
    /**
     * Gesture pose captured when scrolling ended. It is the starting point of the blend in
     * applyViewAngle, and null means no blend is pending.
     */
    private Transform mScrollingOrFlingingEndTransform;

    /**
     * Length of the blend in media milliseconds. A blend that starts at media time 1000 ms reaches
     * the keyframe pose at 1300 ms.
     */
    private static final int SCROLL_ANIMATION_DURATION = 300;
    /**
     * Width in pixels of the offscreen box used by startSmartTrack. Its height follows the aspect
     * ratio of the selected rectangle.
     */
    private static final int SMART_TRACK_RECT_WIDTH = 300;
    /**
     * Playback rate restored by stopSmartTrack. startSmartTrack plays at a quarter of this speed
     * while the tracker runs.
     */
    private static final float NORMAL_PLAY_SPEED = 1f;
    private static final float SMART_TRACK_PLAY_SPEED = 0.25f;

    /**
     * True between startSmartTrack and stopSmartTrack. While it is set, updateEulerToCamera takes
     * the camera pose from the tracker and not from gestures.
     */
    private boolean mIsSmartTracking;
    /**
     * Latest orientation reported by onSmartTrackUpdate. updateEulerToCamera applies it once and
     * then sets it to null, so if several updates arrive between frames only the newest is used.
     */
    private Quaternionf mSmartTrackQuaternion;

    /**
     * Media description and playback options set by setParams. play() refuses to run when either
     * one is null.
     */
    private IVideoParams mVideoParams;
    private IPlayVideoParams mPlayVideoParams;
    /**
     * Built from the same source in setParams and used only for media-time and source-time
     * conversion. destroyParams frees it.
     */
    private Previewer2 mPreviewer2;
    /**
     * These delegates are created again on every play() by createDelegates and set to null by
     * destroyResources, so any state set on them lasts only for the current play.
     */
    private WatermarkDelegate mWatermarkDelegate;
    private ProxyDelegate mProxyDelegate;
    private RenderOptionDelegate mRenderOptionDelegate;
    private CameraDelegate mCameraDelegate;
    private FreeCaptureDelegate mFreeCaptureDelegate;
    private DashBoardDelegate mDashBoardDelegate;
    private FloatTextDelegate mFloatTextDelegate;
    private PivotPointDelegate mPivotPointDelegate;
    private ExtraViewDelegate mExtraViewDelegate;

    /**
     * Held so the renderer can be registered with it and so onDestroy can remove this observer.
     */
    private Lifecycle mLifecycle;

    private IBasePlayerViewListener mBasePlayerViewListener;
    private IVideoPlayerViewListener mVideoPlayerViewListener;
    private IGestureListener mGestureListener;
    private ITrackImageListener mTrackImageListener;
    private IOnFloatTextClickListener mOnFloatTextClickListener;

    /**
     * Id of the current play, or -1 when idle. It is volatile because the background loader thread
     * reads it to find out whether a newer play or a teardown has cancelled it.
     */
    private volatile int mPlayId;
    /**
     * Play id that the renderer was last bound to in bindResources. Callbacks are acted on only
     * while it equals mPlayId.
     */
    private int mRenderPlayId;
    /**
     * mIsLoading blocks a second play() while one is loading. mIsPrepared lets progress callbacks
     * through. mIsResourcesAvailable means views, renderer and controllers exist. mIsPlayComplete
     * is set by onComplete and cleared by onSeek.
     */
    private boolean mIsLoading;
    private boolean mIsPrepared;
    private boolean mIsResourcesAvailable;
    private boolean mIsPlayComplete;
    private boolean mIsViewFindering;
    private FrameLayout mViewContainer;
    private BMGPreviewerSessionRender mRender;
    private GestureController mGestureController;
    private HeadTrackerController mHeadTrackerController;
    private GraphicView mGraphicView;
    private PivotPointView mPivotPointView;
    private FloatTextView mFloatTextView;
    private DashBoardView mDashBoardView;
    private GridMaskView mGridMaskView;
    private ImageView mLoadingImageView;

    /**
     * mSeekId is the id returned by the last renderer seek, and onSeek reacts only to that id.
     * mResumeOnSeekId names the seek after which playback should start again, or -1 for none.
     */
    private int mSeekId;
    private int mResumeOnSeekId;

    /**
     * Custom play range bounds in media milliseconds. -1 means that bound falls back to the trim
     * bound. mIsPlayRangeEnabled set to false widens the range to the whole file.
     */
    private long mCustomizedPlayRangeStart = -1;
    private long mCustomizedPlayRangeEnd = -1;
    private boolean mIsPlayRangeEnabled = true;

    /**
     * Kept in the view so that bindViews can apply it to the float text delegate of each new play.
     */
    private boolean mIsFloatTextClickEnable = false;

    /**
     * Each of the four constructors only calls the matching FrameLayout constructor and then
     * initView. Render views are not created until the first play.
     */
    public VideoPlayerView(Context context) {
        super(context);
        initView();
    }

    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Only the loading image exists at this stage. resetParams puts every play flag and id in its
     * idle state (-1 ids, false flags).
     */
    private void initView() {
        initLoadingImageView();
        resetParams();
    }


    /**
     * The loading image is added first. createViews later inserts the graphic view at index 0, so
     * the loading image stays above the render view. It is hidden until setLoading(true).
     */
    private void initLoadingImageView() {
        mLoadingImageView = new ImageView(getContext());
        mLoadingImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mLoadingImageView.setVisibility(View.GONE);
        addView(mLoadingImageView);
    }

    /**
     * Call this before play(). createRenderer registers the renderer with the lifecycle held at
     * that moment, and the ON_RESUME and ON_DESTROY handlers below only run once the view is
     * observing.
     */
    public void setLifecycle(Lifecycle lifecycle) {
        mLifecycle = lifecycle;
        mLifecycle.addObserver(this);
    }

    /**
     * Replays when params are set but resources are gone, for example after the host called
     * destroyResources() without dropping the params. While a first play is still loading, play()
     * returns at once because isLoading is true.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        if (mVideoParams != null && mPlayVideoParams != null && !mIsResourcesAvailable) {
            play();
        }
    }

    /**
     * Full teardown: renderer, views, delegates, params and Previewer2. It then drops any pending
     * scroll-end message so the handler does not act on this view, and stops observing the
     * lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        destroyResources(true);

        if (mScrollHandler != null) {
            mScrollHandler.removeCallbacksAndMessages(null);
            mScrollHandler = null;
        }

        if (mLifecycle != null) {
            mLifecycle.removeObserver(this);
            mLifecycle = null;
        }
    }

    /**
     * The order matters. The views must exist before the renderer binds to mGraphicView.
     * calculateGraphicViewSize runs while mRender is still null, so at this point it only sets
     * layout params. The flag lets later plays reuse everything until destroyResources.
     */
    private void createResources() {
        sLogger.d("createResources");

        createViews();
        calculateGraphicViewSize();
        createRenderer();
        createController();

        mIsResourcesAvailable = true;
    }

    /**
     * Runs on every play, including when resources are reused. It gives this play's new delegates
     * to the views, sizes the overlays, records the play id the renderer now serves, and attaches
     * the camera controller.
     */
    private void bindResources(int playId) {
        sLogger.d("bindResources");

        bindViews();
        calculateDelegateViewSize();
        bindRenderer(playId);
        bindController();
    }

    /**
     * Which overlays are built depends on the apply* checks, and those need the delegates, so
     * createDelegates must already have run for this play.
     */
    private void createViews() {
        mGraphicView = new GraphicView(getContext());
        mGraphicView.setBackgroundColor(getGraphicViewBackgroundColor());
        mGraphicView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Every touch on the render view goes to the gesture controller and is consumed. The field
        // is read when the event arrives, not when the listener is created.
        mGraphicView.setOnTouchListener((v, event) -> {
            mGestureController.onUpdate(event);
            return true;
        });
        // index 0 keeps the render view below all other children
        addView(mGraphicView, 0);

        // mDashBoardView, mFloatTextView
        if (applyDashBoard() || applyFloatText()) {
            // Dashboard and float text share one full-size container, added after the graphic view
            // so that it draws above it.
            mViewContainer = new FrameLayout(getContext());
            mViewContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (applyDashBoard()) {
                mDashBoardView = new DashBoardView(getContext());
                mViewContainer.addView(mDashBoardView);
            }
            if (applyFloatText()) {
                mFloatTextView = new FloatTextView(getContext());
                mViewContainer.addView(mFloatTextView);
            }
            addView(mViewContainer);
        }

        // PivotPointView, then GridMask
        if (applyPivotPoint()) {
            // The pivot point view and the grid mask are created together. The mask starts hidden,
            // and updateExtraView decides later whether to show it.
            mPivotPointView = new PivotPointView(getContext());
            addView(mPivotPointView);
            mGridMaskView = new GridMaskView(getContext());
            mGridMaskView.setVisibility(GONE);
            addView(mGridMaskView);
        }
    }

    /**
     * The float text click lambda reads mOnFloatTextClickListener when a click happens, so a
     * listener set after play still receives clicks.
     */
    private void bindViews() {
        if (applyDashBoard()) {
            mDashBoardDelegate.setDashBoardView(mDashBoardView);
        }
        if (applyFloatText()) {
            mFloatTextDelegate.setFloatTextView(mFloatTextView);
            mFloatTextDelegate.setFloatTextClickEnable(mIsFloatTextClickEnable);
            mFloatTextDelegate.setOnFloatTextClickListener(floatTextData -> {
                if (mOnFloatTextClickListener != null) {
                    mOnFloatTextClickListener.onFloatTextClick(floatTextData);
                }
            });
        }
        if (applyPivotPoint()) {
            mPivotPointDelegate.setPivotPointView(mPivotPointView);
            mPivotPointDelegate.setGridMaskView(mGridMaskView);
        }
    }

    /**
     * Resizes the render view, which refreshes the watermark filter, and then the overlays that
     * follow its rectangle.
     */
    private void calculateViewsSize() {
        calculateGraphicViewSize();
        calculateDelegateViewSize();
    }

    /**
     * The width and height come from the new layout params, not the measured size, because no
     * measure pass has run yet. The filter list is rebuilt so that the watermark is laid out for
     * the new preview size.
     */
    private void calculateGraphicViewSize() {
        if (mGraphicView == null) {
            return;
        }
        mGraphicView.setLayoutParams(getGraphicViewLayoutParams());
        ViewGroup.LayoutParams viewLayoutParams = mGraphicView.getLayoutParams();
        if (mRender != null) {
            mRender.onFilterChanged(getClipFilterInfos(viewLayoutParams.width, viewLayoutParams.height));
        }
    }

    private void calculateLoadingViewSize() {
        if (mLoadingImageView != null) {
            mLoadingImageView.setLayoutParams(getGraphicViewLayoutParams());
        }
    }

    /**
     * The overlays are given the same centered rectangle as the graphic view, so they line up with
     * the picture.
     */
    private void calculateDelegateViewSize() {
        if (mExtraViewDelegate != null) {
            mExtraViewDelegate.updateExtraViewSize(getGraphicViewLayoutParams(), applyDashBoard(), applyFloatText(), applyPivotPoint());
        }
    }

    /**
     * The ratio comes from the view mode when one is set, otherwise from the params' screen ratio.
     * Null or {-1,-1} fills the measured size. Any other ratio gives the largest centered box of
     * that ratio, computed with integers. For 2000x900 and {16,9}: 2000/16*9 = 1125 > 900, so the
     * box is 900*16/9 = 1600 wide and 900 high. Both ratio parts must be non-zero.
     */
    private LayoutParams getGraphicViewLayoutParams() {
        int[] screenRatio = null;
        if (mVideoParams != null) {
            ViewMode viewMode = mVideoParams.getViewMode();
            if (viewMode != null) {
                screenRatio = viewMode.getScreenRatio();
            } else {
                screenRatio = mVideoParams.getScreenRatio();
            }
        }
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        if (screenRatio == null || Arrays.equals(screenRatio, new int[]{-1, -1})) {
            layoutParams.width = getMeasuredWidth();
            layoutParams.height = getMeasuredHeight();
        } else {
            int width = getWidth();
            int height = getHeight();
            if (width / screenRatio[0] * screenRatio[1] > height) {
                layoutParams.width = height * screenRatio[0] / screenRatio[1];
                layoutParams.height = height;
            } else {
                layoutParams.width = width;
                layoutParams.height = width * screenRatio[1] / screenRatio[0];
            }
        }
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    /**
     * The loading image is resized on every change. The render views are resized only once they
     * exist, and the view is then measured again at exactly the new size so that the changed
     * layout params are used.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        sLogger.d("onSizeChanged, width: " + oldw + " to " + w + ", height: " + oldh + " to " + h);
        calculateLoadingViewSize();
        if (mIsResourcesAvailable) {
            calculateViewsSize();
            measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Every render callback first calls isPlayIdMatched, so events from a renderer whose play was
     * replaced or torn down do nothing.
     */
    private void createRenderer() {
        mRender = new BMGPreviewerSessionRender(getContext().getApplicationContext(), new BMGSessionRender.Callbacks() {
            @Override
            public void onPrepared() {
                // Marks the renderer ready, applies the play range (which needs a live renderer),
                // hides the loading image and, if the params say so, starts playback.
                if (!isPlayIdMatched()) return;
                sLogger.d("onPrepared");
                mIsPrepared = true;
                updatePlayRange();
                setLoading(false);
                if (mBasePlayerViewListener != null) {
                    mBasePlayerViewListener.onLoadingFinish();
                }
                if (mPlayVideoParams.isAutoPlayAfterPrepared()) {
                    mRender.start();
                }
                onPlayStateChanged();
                // Frames that render before prepare are not reported, because onProgressChanged
                // checks mIsPrepared. If one already arrived, its progress is sent now.
                if (mFrameSrcTimestamp > -1) {
                    onProgressChanged();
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

            // Any seek result clears the completed state. Only the seek whose id matches the last
            // request refreshes the overlays and notifies the listener, so results of earlier,
            // replaced seeks are dropped.
            @Override
            public void onSeek(int code, int seekId, String from, String to) {
                if (!isPlayIdMatched()) return;
                sLogger.d("onSeek, seekId is " + seekId);
                mIsPlayComplete = false;
                if (mSeekId == seekId) {
                    sLogger.d("onSeek, seekId matched");
                    post(() -> {
                        updateExtraView();
                    });
                    if (mVideoPlayerViewListener != null) {
                        mVideoPlayerViewListener.onSeekComplete();
                    }
                    // mResumeOnSeekId is cleared before resume() so the same seek cannot restart
                    // playback twice. With mIsPlayComplete now false, resume() normally just
                    // starts the renderer.
                    if (mResumeOnSeekId == seekId) {
                        sLogger.d("onSeek, resume after seek");
                        mResumeOnSeekId = -1;
                        resume();
                    }
                }
            }

            // Marks playback complete, so a later resume() seeks back to the trim start instead of
            // starting at the end.
            @Override
            public void onComplete(int code) {
                if (!isPlayIdMatched()) return;
                sLogger.d("onComplete");
                mIsPlayComplete = true;
                onPlayStateChanged();
                if (mVideoPlayerViewListener != null) {
                    mVideoPlayerViewListener.onCompletion();
                }
            }

            // Hides the loading image but keeps views and renderer. The listener gets the
            // renderer's code, domain and text unchanged.
            @Override
            public void onFail(int code, String domain, String description) {
                if (!isPlayIdMatched()) return;
                sLogger.e("onFail, errorCode is " + code + ", domain is " + domain + ", desc is " + description);
                setLoading(false);
                if (mBasePlayerViewListener != null) {
                    mBasePlayerViewListener.onFail(code, domain, description);
                }
            }

            @Override
            public void onLifecycleResume() {
            }

            @Override
            public void onLifecyclePause() {
            }

            @Override
            public void onLifecycleDestroy() {
            }
        }, new BMGSessionRender.PreviewerRenderCallback() {

            // Before each frame, the camera update and overlay refresh are posted to the view's
            // thread. That is where the gesture and head tracker state they read is changed.
            @Override
            public void onRenderBefore() {
                if (!isPlayIdMatched()) return;

                post(() -> {
                    updateEulerToCamera();
                    updateExtraView();
                });
            }

            // The frame time is formatted against the source-time play range (type 0) and stored.
            // Overlays, free-capture keyframes and getCurrentFrameTime all read that stored value.
            @Override
            public void onFrameRender(int frameId, double timestampDp, double positionX, double positionY) {
                if (!isPlayIdMatched()) return;
                long[] playRange = getCurrentPlayRange(0);
                mFrameSrcTimestamp = FreeCaptureDelegate.getFrameTimestampFormatted((long) timestampDp, playRange[0], playRange[1]);
                onProgressChanged();
            }

            @Override
            public void onCutSceneFrameRender(int clipId, double timestampMs, double rectX, double rectY, int frameType, double w, double h, double progress) {

            }

            // Returns null for a stale play. Otherwise it builds the clip settings from the
            // current delegates and params.
            @Override
            public ClipRenderInfo onGetClipRenderInfo(int clipIndex) {
                if (!isPlayIdMatched()) return null;

                sLogger.d("onGetClipRenderInfo, clipIndex: " + clipIndex);

                return getClipRenderInfo();
            }

            @Override
            public BMGSessionRender.LottieSetupInfo onLottieSetup(int clipIndex, int layerId, double currentClipTs) {
                return null;
            }

            @Override
            public LottieUpdateInfo onLottieUpdate(int clipIndex, int animationId, double clipTs) {
                return null;
            }

            @Override
            public void onSmartTrackFail(int code, String domain, String desc) {
                if (!isPlayIdMatched()) return;

                if (mTrackImageListener != null) {
                    mTrackImageListener.onTrackFailed();
                }
            }

            // Only stores the orientation. It is applied on the next updateEulerToCamera while
            // smart tracking is on.
            @Override
            public void onSmartTrackUpdate(float[] quaternion) {
                if (!isPlayIdMatched()) return;

                mSmartTrackQuaternion = new Quaternionf(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
            }

            @Override
            public void onRenderNotify(int type, int arg1, int arg2) {

            }

            // Collects the model type, a content mode for flat (UNPANORAMA) files only, the image
            // layout, a factory wrapping the current camera controller, the stabilizer, the
            // offset, the logo and the merged filters, including the watermark sized to the
            // graphic view's measured size.
            private ClipRenderInfo getClipRenderInfo() {
                ClipRenderInfo clipInfo = new ClipRenderInfo();

                RenderModelType renderModelType = mRenderOptionDelegate.getRenderModelType(mPlayVideoParams.getRenderModelType());
                clipInfo.setModelType(renderModelType.getType());

                if (mVideoParams.getFileType() == FileType.UNPANORAMA) {
                    clipInfo.setContentMode(mVideoParams.getFitMode());
                }

                clipInfo.setImageLayout(mRenderOptionDelegate.getImageLayout());

                clipInfo.setICameraControllerFactory(new CameraControllerFactory(mCameraDelegate.getCameraController()));

                BMGStabilizer stabilizer = mVideoParams.getStabilizer();
                if (stabilizer != null) {
                    // The stabilizer's type is refreshed from the current anti-shake mode before
                    // it is passed on, because the mode may have changed since the data was
                    // loaded.
                    mVideoParams.updateStabilizer(mVideoParams.getStabType(mVideoParams.getAntiShakeMode()));// update stabType
                    ViewMode viewMode = mVideoParams.getViewMode();
                    if (viewMode != null) {
                        // The ratio passed is height over width as a float. A view mode with width
                        // 16 and height 9 gives 9/16 = 0.5625.
                        mVideoParams.updateStabilizer(viewMode.getDefaultDistance(), viewMode.getDefaultFov(), viewMode.getHeightRatio() * 1.f / viewMode.getWidthRatio());// update ratio
                    }
                    clipInfo.setStabilizer(stabilizer);
                    clipInfo.setStabilizingType(mVideoParams.getStabilizingType(mVideoParams.getAntiShakeMode()));
                }

                clipInfo.setOffset(renderModelType.getOffset());

                clipInfo.setLogoInfo(mRenderOptionDelegate.getLogoInfo(isLogoEnabled()));

                clipInfo.setFilterInfos(getClipFilterInfos());

                clipInfo.setSphereSlices(50);
                clipInfo.setSphereStacks(25);
                return clipInfo;
            }
        }, new Handler(Looper.getMainLooper()));
        // Frame rate and end behaviour are set only when the renderer is created. Because plays
        // reuse the renderer until destroyResources, a changed isLooping takes effect only when a
        // new renderer is built.
        mRender.register(mLifecycle);
        mRender.setFps(30);
        mRender.setEndBehaviour(mPlayVideoParams.isLooping() ? BMGPreviewerSession.EndBehaviour.LOOP : BMGPreviewerSession.EndBehaviour.PAUSE_ON_LAST_FRAME);
        mRender.bindView(mGraphicView);
    }

    /**
     * Uses the graphic view's measured size. calculateGraphicViewSize passes layout-param sizes
     * instead, because measurement has not caught up yet there.
     */
    private ClipRenderInfo.FilterInfo[] getClipFilterInfos() {
        return getClipFilterInfos(mGraphicView.getMeasuredWidth(), mGraphicView.getMeasuredHeight());
    }

    /**
     * Merges the render option filters with a watermark filter for the given preview size. The
     * watermark part is null when the watermark delegate reports it disabled.
     */
    private ClipRenderInfo.FilterInfo[] getClipFilterInfos(int previewWidth, int previewHeight) {
        return FilterInfoUtils.mergeFilterInfos(
                mRenderOptionDelegate.getFilterInfoArray(false),
                mWatermarkDelegate.isWatermarkEnabled(mPlayVideoParams.isApplyWatermark()) ?
                        mWatermarkDelegate.getWatermarkFilterInfo(previewWidth, previewHeight, mPlayVideoParams.isApplyWatermark()) :
                        null
        );
    }

    private void bindRenderer(int playId) {
        mRenderPlayId = playId;
    }

    /**
     * False after resetParams (mPlayId is -1), or while a newer play() has raised mPlayId but not
     * yet reached bindResources. Example: bound to play 5, play() takes id 6, and callbacks are
     * ignored until play 6 binds.
     */
    private boolean isPlayIdMatched() {
        boolean matched = mPlayId >= 0 && mRenderPlayId == mPlayId;
        if (!matched) {
            sLogger.w("playId is not matched, maybe player is destroyed?");
        }
        return matched;
    }

    /**
     * The beforeCalculate hook copies the current pose to the camera before each gesture
     * calculation. The horizontal, vertical and zoom switches are forced off when the camera is
     * not supported.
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
    }

    /**
     * A new DefaultCameraController is built for each play that supports the camera. The pivot
     * point delegate and the gesture controller get the same instance, so gestures move the pose
     * those overlays project with.
     */
    private void bindController() {
        if (applyCamera()) {
            mCameraDelegate.setCameraController(new DefaultCameraController(mCameraDelegate.getSphereViewMode(mPlayVideoParams.isWithSwitchingAnimation())));
            if (applyPivotPoint()) {
                mPivotPointDelegate.setBaseCameraController(mCameraDelegate.getCameraController());
            }
        }
        mGestureController.setCameraController(mCameraDelegate.getCameraController());
    }

    /**
     * The gesture controller holds the working pose. Rotation is stored as {pitch, yaw}, which is
     * why other code reads rotation[0] as pitch and rotation[1] as yaw.
     */
    private void setTransformToGesture(float fov, float distance, float yaw, float pitch) {
        mGestureController.setFov(fov);
        mGestureController.setDistance(distance);
        mGestureController.setRotate(new float[]{pitch, yaw});
    }

    private int getGraphicViewBackgroundColor() {
        return Color.parseColor("#000000");
    }

    /**
     * Chooses the pose source in priority order: smart tracking, then viewfinder, then normal.
     * Smart tracking applies a pending tracker orientation once, to both gesture and camera, with
     * roll 0. Viewfinder keeps the gesture yaw and takes pitch from the head tracker. Normal mode
     * first lets free-capture keyframes adjust the gesture and then copies the gesture pose.
     */
    private void updateEulerToCamera() {
        if (applyCamera() && mCameraDelegate.getCameraController() != null) {
            if (mIsSmartTracking) {// for smartTrack
                if (mSmartTrackQuaternion != null) {
                    sLogger.d("updateEulerToCamera smartTrack");
                    BaseCameraController cameraController = mCameraDelegate.getCameraController();
                    // 同时利用相机原本方向与模型原本方向，进行矫正
                    Quaternionf cameraRotation = cameraController.getTransformState().getCameraRotation(new Quaternionf());
                    // The tracker orientation is combined with the camera's own rotation, and the
                    // YXZ Euler angles give yaw (y) and pitch (x). The pending value is cleared so
                    // the pose is not applied again on later frames.
                    Quaternionf below = mSmartTrackQuaternion.mul(cameraRotation);
                    mSmartTrackQuaternion = null;

                    Vector3f eulerAngles = below.getEulerAnglesYXZ(new Vector3f());
                    setTransformToGesture(cameraController.getTransform().getFov(), cameraController.getTransform().getDistance(), eulerAngles.y(), eulerAngles.x());
                    mCameraDelegate.setTransform(cameraController.getTransform().getFov(), cameraController.getTransform().getDistance(), eulerAngles.y(), eulerAngles.x(), 0);
                }
            } else if (mIsViewFindering) {// for viewfinder
                float[] rotation = mGestureController.getRotate();
                // Only the gesture yaw is kept. Combining it with the head tracker orientation
                // adds the tracker's pitch, and the camera's roll is set to 0.
                Quaternionf below = new Quaternionf().rotateYXZ(rotation[1], 0f, 0f);
                Quaternionf below2 = mHeadTrackerController.getQuaternion().premul(below, new Quaternionf());
                Vector3f eulerAngles = below2.getEulerAnglesYXZ(new Vector3f());
                mCameraDelegate.setTransform(mGestureController.getFov(), mGestureController.getDistance(), eulerAngles.y(), eulerAngles.x(), 0);
            } else {// normal
                applyViewAngle();
                float[] rotation = mGestureController.getRotate();
                mCameraDelegate.setTransform(mGestureController.getFov(), mGestureController.getDistance(), rotation[1], rotation[0], 0);
            }
        }
    }

    /**
     * Tears down the previous session, including its params and Previewer2, before storing the new
     * ones. When getSource runs here the proxy delegate has just been set to null, so the
     * Previewer2 used for time conversion is built from the original URLs.
     */
    public void setParams(IVideoParams videoParams, IPlayVideoParams playVideoParams) {
        sLogger.fi("[setParams]");
        destroyResources(true);

        mVideoParams = videoParams;
        mPlayVideoParams = playVideoParams;

        mPreviewer2 = new Previewer2(null);
        mPreviewer2.setSource(PreviewerUtil.getPreviewerSource(getSource()));
    }

    public IPlayVideoParams getPlayVideoParams() {
        return mPlayVideoParams;
    }

    /**
     * Returns early when either params object is missing or a load is running. The new play id
     * makes any older loader thread and renderer callbacks stale. The params are copied to locals
     * so the loader keeps using this call's pair even if setParams replaces the fields.
     */
    public void play() {
        sLogger.fi("[play]");
        if (mVideoParams == null) {
            sLogger.fe("play, but videoParams is null!");
            return;
        }
        if (mPlayVideoParams == null) {
            sLogger.fe("play, but playVideoParams is null!");
            return;
        }
        if (isLoading()) {
            return;
        }
        setLoading(true);
        calculateLoadingViewSize();
        mPlayId = EventIdUtils.getEventId();
        int playId = mPlayId;
        IVideoParams videoParams = mVideoParams;
        IPlayVideoParams playVideoParams = mPlayVideoParams;
        createDelegates();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array so the anonymous classes can set the failure flag. Each step
                // checks cancellation again so a teardown stops the chain between steps.
                boolean[] failed = new boolean[]{false};
                if (!isCanceled(playId) && !failed[0]) {
                    videoParams.loadExtraData();
                }
                // Stabilizer data is built only when gyro data exists. If loading fails, the
                // listener's onFail is called from this loader thread with an error code and this
                // class's simple name as the domain.
                if (!isCanceled(playId) && !failed[0] && videoParams.hasGyroList()) {
                    videoParams.createStabilizer(videoParams.inputGyroBySegment());
                    if (!videoParams.loadStabilizer(new ILoadStabilizerListener() {
                        @Override
                        public void onStabilizerLoadProgress(long current, long total) {
                            // Progress is passed as a fraction, so 50 of 200 becomes 0.25.
                            sLogger.d(Arrays.toString(videoParams.getUrlsForPlay()) + " onStabilizerLoadProgress: " + current + " / " + total);
                            if (mVideoPlayerViewListener != null) {
                                mVideoPlayerViewListener.onCalculateAntiShakeDataProgress(current * 1.f / total);
                            }
                        }
                    })) {
                        failed[0] = true;
                        if (mBasePlayerViewListener != null) {
                            mBasePlayerViewListener.onFail(-10000, VideoPlayerView.this.getClass().getSimpleName(), "load stabilizer fail!");
                        }
                    }
                }
                // GPS is loaded when the play options ask for it or when the media already has a
                // GPS list.
                if (!isCanceled(playId) && !failed[0] && (playVideoParams.isNeedLoadGpsInfo() || videoParams.hasGpsList())) {
                    videoParams.loadGps();
                }
                // The proxy file is prepared on the loader thread. Its progress reaches the
                // listener through the callback set in createDelegates.
                if (!isCanceled(playId) && !failed[0] && playVideoParams.isApplyProxy()) {
                    mProxyDelegate.prepareProxyFile();
                }

                // Views and the renderer must be created on the main thread. A failed load, or one
                // cancelled with no newer play started, still clears the loading state, so the
                // loading image is not left showing.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Cancellation is checked again here because destroyResources or another
                    // play() may run between posting and this task running.
                    if (isCanceled(playId)) {
                        sLogger.w("playId is not matched, maybe player is destroyed?");
                        if (mPlayId < 0) {
                            setLoading(false);
                        }
                        return;
                    }
                    if (failed[0]) {
                        sLogger.e("load info failed!");
                        setLoading(false);
                        return;
                    }
                    // Resources are created once and reused across plays. Binding runs every time
                    // so the renderer serves this play id.
                    if (!mIsResourcesAvailable) {
                        createResources();
                    }
                    bindResources(playId);
                    playInner();
                });
            }

            // Cancelled when the view was reset (mPlayId -1) or a later play() replaced the id
            // this thread was started with.
            private boolean isCanceled(int playId) {
                return mPlayId < 0 || playId != mPlayId;
            }
        });
        // The loader runs at maximum thread priority.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Makes a new set of delegates from the current params for every play. The camera delegate has
     * to exist before the applyCamera check below. The extra view delegate is wired to the
     * dashboard, float text and pivot point delegates it drives.
     */
    private void createDelegates() {
        mWatermarkDelegate = new WatermarkDelegate(mVideoParams);

        mProxyDelegate = new ProxyDelegate();
        mProxyDelegate.setProxyDelegateCallback(new ProxyDelegate.IProxyDelegateCallback() {
            @Override
            public void onPrepareProxyFileProgress(double progress) {
                if (mVideoPlayerViewListener != null) {
                    mVideoPlayerViewListener.onGenerateProxyFileProgress((float) progress);
                }
            }
        });
        mProxyDelegate.setProxyParams(mVideoParams);

        mRenderOptionDelegate = new RenderOptionDelegate(mVideoParams, mVideoParams);

        mCameraDelegate = new CameraDelegate();
        mCameraDelegate.setCameraParams(mVideoParams);

        if (applyCamera()) {
            mFreeCaptureDelegate = new FreeCaptureDelegate();
            mFreeCaptureDelegate.setFreeCaptureParams(mVideoParams);
        }

        mDashBoardDelegate = new DashBoardDelegate();
        mDashBoardDelegate.setDashBoardParams(mVideoParams);

        mPivotPointDelegate = new PivotPointDelegate();
        mPivotPointDelegate.setPivotPointParams(mVideoParams);
        // The pivot point delegate converts times through this view's Previewer2.
        mPivotPointDelegate.setTimeConvertListener(this);
        mPivotPointDelegate.setForceGridMaskDisplay(mPlayVideoParams.isForceGridMaskDisplay());

        mFloatTextDelegate = new FloatTextDelegate();
        mFloatTextDelegate.setFloatTextParams(mVideoParams);

        mExtraViewDelegate = new ExtraViewDelegate();
        mExtraViewDelegate.setExtraViewParams(mVideoParams);
        mExtraViewDelegate.setDashboardDelegate(mDashBoardDelegate);
        mExtraViewDelegate.setFloatTextDelegate(mFloatTextDelegate);
        mExtraViewDelegate.setPivotPointDelegate(mPivotPointDelegate);
    }

    /**
     * A saved camera pose is written into the gesture controller before the rebuild, so the first
     * frames use it. The start position is the trim start in media time plus the saved offset. If
     * the trim start maps to 2000 ms and the saved position is 500, playback rebuilds at 2500 ms.
     */
    private void playInner() {
        Transform cameraTransform = mPlayVideoParams.getRestoreCameraTransform();
        if (cameraTransform != null) {
            setTransformToGesture(cameraTransform.getFov(), cameraTransform.getDistance(), cameraTransform.getYaw(), cameraTransform.getPitch());
        }

        Options options = new Options();
        // The flag is set from whether the source is remote.
        options.setBool(7, !mVideoParams.isLocal());

        mRender.rebuildRenderWithSource(getSource(), options, convertSrcTimeToMediaTime(mVideoParams.getTrimStart()) + mPlayVideoParams.getRestorePlayPosition());
    }

    /**
     * Builds a one-clip source. It uses the proxy's URL, fps and duration when the proxy applies
     * and the originals otherwise. The BGM clip and its weight are included only when BGM data
     * exists, otherwise null and 0. Extra data is loaded here too because setParams calls this
     * method without the loader thread.
     */
    private BMGPreviewerSource getSource() {
        mVideoParams.loadExtraData();
        boolean playLowQualProxy = applyProxy();
        return BMGPreviewerSourceBuilder.buildPreviwerSouce(
                new BMGSourceClip[]{
                        BMGUtils.prepareBMGSourceClip(
                                playLowQualProxy ? new String[]{mProxyDelegate.getProxyUrl()} : mVideoParams.getUrlsForPlay(),
                                mVideoParams.isVideo(),
                                playLowQualProxy ? mProxyDelegate.getProxyFps() : mVideoParams.getFps(),
                                playLowQualProxy ? mProxyDelegate.getProxyDurationInMs() : mVideoParams.getDurationInMs(),
                                mVideoParams.hasAudio(),
                                mVideoParams.getSourceVolume(),
                                mVideoParams.getSpeedSectionList(),
                                mVideoParams.getSpeedFactor(),
                                mVideoParams.getTrimStart(),
                                mVideoParams.getTrimEnd(),
                                0,
                                1,
                                mVideoParams.getExtraInfoPos(),
                                false
                        )
                },
                mVideoParams.containsBgmData() ? BMGUtils.prepareEntireBgmSourceClip(
                        mVideoParams.getBgmUrl(),
                        mVideoParams.getBgmDuration(),
                        mVideoParams.getBgmOffset()
                ) : null,
                mVideoParams.containsBgmData() ? mVideoParams.getBgmWeight() : 0,
                FrameworksPathUtils.getCacheCutSceneVideoPath()
        );
    }

    /**
     * Stored in the play params and read by setLoading the next time loading starts, so an image
     * already showing does not change. Before setParams the call does nothing.
     */
    public void setLoadingImageResId(int resId) {
        if (mPlayVideoParams != null) {
            mPlayVideoParams.setLoadingImageResId(resId);
        }
    }

    /**
     * Same as the image: stored for the next setLoading(true), and ignored when there are no play
     * params.
     */
    public void setLoadingBackgroundColor(@ColorInt int color) {
        if (mPlayVideoParams != null) {
            mPlayVideoParams.setLoadingBackgroundColor(color);
        }
    }

    /**
     * Written both to the params, so later plays' delegates pick it up, and to the live delegate
     * when one exists.
     */
    public void setForceGridMaskDisplay(boolean enabled) {
        if (mPlayVideoParams != null) {
            mPlayVideoParams.setForceGridMaskDisplay(enabled);
        }
        if (mPivotPointDelegate != null) {
            mPivotPointDelegate.setForceGridMaskDisplay(enabled);
        }
    }

    /**
     * Not stored anywhere, so it affects only the renderer that exists now.
     */
    public void setVolume(float volume) {
        if (mRender != null) {
            mRender.setVolume(volume);
        }
    }

    /**
     * A resource id of -1 keeps whatever image the view last had. The listener is told about every
     * change, including the hides triggered by onFail and by a failed or cancelled load.
     */
    private void setLoading(boolean loading) {
        sLogger.d("setLoading " + loading);
        if (loading) {
            if (mPlayVideoParams.getLoadingImageResId() != -1) {
                mLoadingImageView.setImageResource(mPlayVideoParams.getLoadingImageResId());
            }
            mLoadingImageView.setBackgroundColor(mPlayVideoParams.getLoadingBackgroundColor());
            mLoadingImageView.setVisibility(View.VISIBLE);
        } else {
            mLoadingImageView.setVisibility(View.GONE);
        }
        mIsLoading = loading;
        // 回调接口
        if (mBasePlayerViewListener != null) {
            mBasePlayerViewListener.onLoadingStatusChanged();
        }
    }

    /**
     * Bounds are in media milliseconds, and a negative value falls back to the trim bound. The
     * range is applied at once if a renderer exists, and onPrepared applies it again.
     */
    public void setCustomizedPlayRange(long start, long end) {
        mCustomizedPlayRangeStart = start;
        mCustomizedPlayRangeEnd = end;
        updatePlayRange();
    }

    public void setPlayRangeEnabled(boolean enabled) {
        mIsPlayRangeEnabled = enabled;
        updatePlayRange();
    }

    /**
     * Does nothing until a renderer exists. The renderer takes its range in media time (type 1).
     */
    private void updatePlayRange() {
        if (mRender == null) return;

        long[] playRange = getCurrentPlayRange(1);
        mRender.setPlayRange(new BMGPreviewerSession.PlayRange(playRange[0], playRange[1]));
    }

    /**
     * Type 0 returns source-time bounds and type 1 returns media-time bounds. When enabled, custom
     * bounds (stored as media time) or trim bounds (stored as source time) are converted as
     * needed. When disabled, the range is 0 to the full duration. Example: trim 1000–5000 in
     * source time with no custom bounds gives, for type 1, the media times of 1000 and 5000.
     */
    private long[] getCurrentPlayRange(int type) {
        if (mIsPlayRangeEnabled) {
            if (type == 0) {
                long playRangeStart = (mCustomizedPlayRangeStart >= 0 ? convertMediaTimeToSrcTime(mCustomizedPlayRangeStart) : mVideoParams.getTrimStart());
                long playRangeEnd = (mCustomizedPlayRangeEnd >= 0 ? convertMediaTimeToSrcTime(mCustomizedPlayRangeEnd) : mVideoParams.getTrimEnd());
                return new long[]{playRangeStart, playRangeEnd};
            } else {
                long playRangeStart = (mCustomizedPlayRangeStart >= 0 ? mCustomizedPlayRangeStart : convertSrcTimeToMediaTime(mVideoParams.getTrimStart()));
                long playRangeEnd = (mCustomizedPlayRangeEnd >= 0 ? mCustomizedPlayRangeEnd : convertSrcTimeToMediaTime(mVideoParams.getTrimEnd()));
                return new long[]{playRangeStart, playRangeEnd};
            }
        } else {
            if (type == 0) {
                long playRangeStart = 0;
                long playRangeEnd = mVideoParams.getDurationInMs();
                return new long[]{playRangeStart, playRangeEnd};
            } else {
                long playRangeStart = 0;
                long playRangeEnd = convertSrcTimeToMediaTime(mVideoParams.getDurationInMs());
                return new long[]{playRangeStart, playRangeEnd};
            }
        }
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public Transform getCameraTransform() {
        if (mCameraDelegate != null) {
            return mCameraDelegate.getTransform();
        }
        return null;
    }

    /**
     * The position is in media time and is clamped to the media-time play range: with a range of
     * 1000–9000, seeking to 12000 goes to 9000. The returned seek id is kept so onSeek can
     * recognise this request. Free capture records the state index at the target and cancels any
     * blend, so the pose is not reset or blended right after the jump.
     */
    public void seekTo(long position) {
        if (mRender != null) {
            long[] playRange = getCurrentPlayRange(1);
            if (position < playRange[0]) {
                sLogger.e("seek position(" + position + ") < minSeekPosition(" + playRange[0] + "), format it to minSeekPosition");
                position = playRange[0];
            }
            if (position > playRange[1]) {
                sLogger.e("seek position(" + position + ") > maxSeekPosition(" + playRange[1] + "), format it to maxSeekPosition");
                position = playRange[1];
            }
            mSeekId = mRender.seek(position);
            sLogger.d("seekTo " + position + ", seekId is " + mSeekId);
        }
        if (applyCamera() && applyFreeCapture()) {
            mLastPlayStateIndex = mFreeCaptureDelegate.getPlayStateIndex(convertMediaTimeToSrcTime(position));
            mScrollingOrFlingingEndTransform = null;
        }
    }

    /**
     * Listeners are told only when a renderer exists to pause.
     */
    public void pause() {
        if (mRender != null) {
            mRender.pause();
            onPlayStateChanged();
        }
    }

    /**
     * Starts playback in place unless playback completed or the position is at or past the trim
     * end in media time. In that case it seeks to the trim start and marks that seek, so onSeek
     * calls back here and starts playback from the beginning.
     */
    public void resume() {
        if (mRender != null) {
            if (!mIsPlayComplete && getVideoCurrentPosition() < convertSrcTimeToMediaTime(mVideoParams.getTrimEnd())) {
                // resume
                mRender.start();
                onPlayStateChanged();
            } else {
                // seek & resume
                seekTo(convertSrcTimeToMediaTime(mVideoParams.getTrimStart()));
                mResumeOnSeekId = mSeekId;
            }
        }
    }

    public boolean isPlaying() {
        if (mRender != null) {
            return mRender.isPlaying();
        }
        return false;
    }

    /**
     * The listener is called on the calling thread, and the overlay refresh is posted to the
     * view's thread.
     */
    private void onPlayStateChanged() {
        if (mVideoPlayerViewListener != null) {
            mVideoPlayerViewListener.onPlayStateChanged();
        }
        post(() -> {
            updateExtraView();
        });
    }

    /**
     * Reported only after prepare, with the current media position and the full, not
     * range-limited, duration.
     */
    private void onProgressChanged() {
        if (mIsPrepared) {
            long position = getVideoCurrentPosition();
            long duration = getVideoTotalDuration();
            if (mVideoPlayerViewListener != null) {
                mVideoPlayerViewListener.onProgressChanged(position, duration);
            }
        }
    }

    /**
     * Source-time timestamp of the last rendered frame, or -1 before any frame or after a reset.
     */
    public long getCurrentFrameTime() {
        return mFrameSrcTimestamp;
    }

    /**
     * The renderer's clock time truncated to milliseconds, or 0 when there is no renderer.
     */
    @Override
    public long getVideoCurrentPosition() {
        if (mRender != null) {
            return (long) mRender.getPlaybackProgress().getClockTime();
        }
        return 0;
    }

    public long getVideoTotalDuration() {
        return getVideoTotalDuration(false);
    }

    /**
     * With a renderer and the flag set, the renderer duration is limited to the trim window in
     * media time. With a window of 2000–8000, a duration of 10000 gives 6000, 5000 gives 3000 and
     * 1000 gives 0. Without a renderer, the value comes from the params. The flag uses the trim
     * bounds, never the custom range.
     */
    public long getVideoTotalDuration(boolean isPlayRangeEnable) {
        if (mRender != null) {
            long mediaTimeDuration = (long) mRender.getDuration();
            if (isPlayRangeEnable) {
                long playRangeStart = convertSrcTimeToMediaTime(mVideoParams.getTrimStart());
                long playRangeEnd = convertSrcTimeToMediaTime(mVideoParams.getTrimEnd());
                if (mediaTimeDuration > playRangeEnd) {
                    return playRangeEnd - playRangeStart;
                }
                if (mediaTimeDuration < playRangeStart) {
                    return 0;
                }
                return mediaTimeDuration - playRangeStart;
            }
            return mediaTimeDuration;
        } else {
            if (mVideoParams != null) {
                if (isPlayRangeEnable) {
                    return convertSrcTimeToMediaTime(mVideoParams.getTrimEnd()) - convertSrcTimeToMediaTime(mVideoParams.getTrimStart());
                }
                return convertSrcTimeToMediaTime(mVideoParams.getDurationInMs());
            }
        }
        sLogger.e("getVideoTotalDuration, but mVideoParams is null!");
        return 0;
    }

    @Override
    public long convertMediaTimeToSrcTime(long mediaTimeMs) {
        if (mPreviewer2 == null) {
            sLogger.e("convertMediaTimeToSrcTime called before setParams or after destroyResources(true)");
            return 0;
        }
        Previewer2.SrcPosition srcPosition = mPreviewer2.mapMediaTimeToSrcTime(mediaTimeMs);
        if (srcPosition == null) {
            sLogger.e("convertMediaTimeToSrcTime called before setParams or after destroyResources(true)");
            return 0;
        }
        return (long) srcPosition.clipSrcTimeMs;
    }

    @Override
    public long convertSrcTimeToMediaTime(long srcTimeMs) {
        if (mPreviewer2 == null) {
            sLogger.e("convertSrcTimeToMediaTime called before setParams or after destroyResources(true)");
            return 0;
        }
        Previewer2.MediaPosition mediaPosition = mPreviewer2.mapSrcTimeToMediaTime(0, srcTimeMs);
        if (mediaPosition == null) {
            sLogger.e("convertSrcTimeToMediaTime called before setParams or after destroyResources(true)");
            return 0;
        }
        return (long) mediaPosition.mediaTimeMs;
    }

    /**
     * Projects the view center (0.5, 0.5) onto the sphere through the current camera. It returns
     * zeros when there is no camera.
     */
    public double[] getCenterPositionValues() {
        if (applyCamera() && mCameraDelegate.getCameraController() != null) {
            float[] spherePos = ProjectUtil.viewPointToSpherePos(mCameraDelegate.getCameraController(), new float[]{0.5f, 0.5f});
            return new double[]{spherePos[0], spherePos[1], spherePos[2]};
        }
        sLogger.w("getCenterPositionValues, but camera is not supported");
        return new double[]{0, 0, 0};
    }

    public IVideoParams getVideoParams() {
        return mVideoParams;
    }

    public void destroyResources() {
        destroyResources(false);
    }

    /**
     * The renderer is terminated first, then the views are removed; the dashboard and float text
     * views go with their container. Controllers and delegates follow. The loading image stays.
     * resetParams then sets the play id to -1, so a loader thread still running sees itself as
     * cancelled. Params survive unless destroyParams is true, so play() or onResume can start
     * again.
     */
    public void destroyResources(boolean destroyParams) {
        sLogger.d("destroyResources");
        if (mRender != null) {
            mRender.terminate();
            mRender = null;
        }
        if (mDashBoardView != null) {
            mDashBoardView = null;
        }
        if (mFloatTextView != null) {
            mFloatTextView = null;
        }
        if (mViewContainer != null) {
            this.removeView(mViewContainer);
            mViewContainer = null;
        }
        if (mGridMaskView != null) {
            this.removeView(mGridMaskView);
            mGridMaskView = null;
        }
        if (mPivotPointView != null) {
            this.removeView(mPivotPointView);
            mPivotPointView = null;
        }
        if (mGraphicView != null) {
            this.removeView(mGraphicView);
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

        if (mVideoParams != null) {
            mVideoParams.cancelStabilizer();// 取消算迹
        }

        if (mWatermarkDelegate != null) {
            mWatermarkDelegate = null;
        }
        if (mProxyDelegate != null) {
            mProxyDelegate.cancelProxyFile();
            mProxyDelegate.reset();
            mProxyDelegate = null;
        }

        if (mRenderOptionDelegate != null) {
            mRenderOptionDelegate = null;
        }
        if (mCameraDelegate != null) {
            mCameraDelegate.reset();
            mCameraDelegate = null;
        }
        if (mFreeCaptureDelegate != null) {
            mFreeCaptureDelegate.reset();
            mFreeCaptureDelegate = null;
        }
        if (mPivotPointDelegate != null) {
            mPivotPointDelegate.reset();
            mPivotPointDelegate = null;
        }
        if (mDashBoardDelegate != null) {
            mDashBoardDelegate.reset();
            mDashBoardDelegate = null;
        }
        if (mFloatTextDelegate != null) {
            mFloatTextDelegate.reset();
            mFloatTextDelegate = null;
        }
        if (mExtraViewDelegate != null) {
            mExtraViewDelegate = null;
        }

        resetParams();

        if (destroyParams) {
            destroyParams();
        }
    }

    /**
     * Once Previewer2 is freed, both time conversions return 0 until setParams builds a new one.
     */
    private void destroyParams() {
        mVideoParams = null;
        mPlayVideoParams = null;
        if (mPreviewer2 != null) {
            mPreviewer2.free();
            mPreviewer2 = null;
        }
    }

    /**
     * Puts the view back in its idle state. A play id of -1 makes both isCanceled and
     * isPlayIdMatched fail, and the -1 frame timestamp tells onPrepared that no frame has rendered
     * yet.
     */
    private void resetParams() {
        mPlayId = -1;
        mRenderPlayId = -1;
        mIsLoading = false;
        mIsPrepared = false;
        mIsResourcesAvailable = false;
        mIsPlayComplete = false;
        mSeekId = -1;
        mResumeOnSeekId = -1;
        mFrameSrcTimestamp = -1;
    }

    /**
     * Source time of the last rendered frame. It is written by onFrameRender and read when
     * overlays refresh and by free-capture pose lookup.
     */
    private long mFrameSrcTimestamp;

    /**
     * The pivot point and grid mask are shown for sources that are not InstaMedia, and for
     * InstaMedia sources only when an anti-shake mode other than NONE is set.
     */
    private void updateExtraView() {
        long timestamp = mFrameSrcTimestamp;
        if (mExtraViewDelegate != null) {
            mExtraViewDelegate.updateExtraView(timestamp, isPlaying(),
                    applyDashBoard(), applyFloatText(),
                    applyPivotPoint() && (!mVideoParams.isInstaMedia() || (mVideoParams.getAntiShakeMode() != null && mVideoParams.getAntiShakeMode() != AntiShakeMode.NONE)),
                    applyGridMask() && (!mVideoParams.isInstaMedia() || (mVideoParams.getAntiShakeMode() != null && mVideoParams.getAntiShakeMode() != AntiShakeMode.NONE)));
        }
    }

    /**
     * Returns before storing anything when there is no renderer. Otherwise the offset is saved in
     * the params and the render option delegate's derived offset is sent to the renderer.
     */
    public void setOffset(@Nullable String offset) {
        if (mRender == null) return;
        if (mVideoParams != null) {
            mVideoParams.setOffsetForPlay(offset);
        }
        RenderModelType renderModelType = mRenderOptionDelegate.getRenderModelType(mPlayVideoParams.getRenderModelType());
        mRender.onUpdateOffset(renderModelType.getOffset());
    }

    public String getOffset() {
        return mVideoParams != null ? mVideoParams.getOffsetForPlay() : null;
    }

    /**
     * Does nothing without a renderer or stabilizer. The old and new types are read before the
     * mode is stored. The stabilizer is updated only when the stab type changes, and the renderer
     * only when the stabilizing type changes, so two modes that share a stab type cause only a
     * renderer update.
     */
    public void setAntiShakeMode(AntiShakeMode antiShakeMode) {
        if (mRender == null) return;
        if (mVideoParams.getStabilizer() == null) {
            return;
        }

        int oldStabType = mVideoParams.getStabType(mVideoParams.getAntiShakeMode());
        int newStabType = mVideoParams.getStabType(antiShakeMode);
        ClipRenderInfo.StabilizingType oldStabilizingType = mVideoParams.getStabilizingType(mVideoParams.getAntiShakeMode());
        ClipRenderInfo.StabilizingType newStabilizingType = mVideoParams.getStabilizingType(antiShakeMode);
        mVideoParams.setAntiShakeMode(antiShakeMode);
        if (oldStabType != newStabType) {
            sLogger.d("updateStabType start");
            BMGStabilizer stabilizer = mVideoParams.getStabilizer();
            if (stabilizer != null) {
                stabilizer.updateStabType(newStabType);
            }
            sLogger.d("updateStabType end");
        }
        if (!oldStabilizingType.equals(newStabilizingType)) {
            mRender.onStabilizingTypeChanged(newStabilizingType);
        }
    }

    /**
     * These getters read the current play's render option delegate and fall back to fixed defaults
     * before the first play and after teardown.
     */
    public AntiShakeMode getAntiShakeMode() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getAntiShakeMode() : AntiShakeMode.DEFAULT;
    }

    public boolean isAntiShakeEnabled() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.isAntiShakeEnabled() : true;
    }

    /**
     * Not stored when there is no renderer. Otherwise the flag is saved and the logo info for it
     * is sent.
     */
    public void setLogoEnabled(boolean enabled) {
        if (mRender == null) return;
        if (mVideoParams != null) {
            mVideoParams.setLogoEnabled(enabled);
        }
        mRender.updateLogo(mRenderOptionDelegate.getLogoInfo(enabled));
    }

    public boolean isLogoEnabled() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.isLogoEnabled() : false;
    }

    /**
     * A filter change rebuilds the whole filter list, watermark included, at the graphic view's
     * measured size.
     */
    public void setLutFilter(LutFilter lutFilter) {
        if (mRender == null) return;
        mVideoParams.setLutFilter(lutFilter);
        mRender.onFilterChanged(getClipFilterInfos());
    }

    public LutFilter getLutFilter() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getLutFilter() : LutFilterOriginal.getInstance();
    }

    public void setStyleFilter(StyleFilter styleFilter) {
        if (mRender == null) return;
        if (mVideoParams != null) {
            mVideoParams.setStyleFilter(styleFilter);
        }
        mRender.onFilterChanged(getClipFilterInfos());
    }

    public StyleFilter getStyleFilter() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getStyleFilter() : StyleFilterOriginal.getInstance();
    }

    /**
     * Intensity is sent on its own rather than through a full filter rebuild.
     */
    public void setStyleFilterIntensity(float intensity) {
        if (mRender == null) return;
        if (mVideoParams != null) {
            mVideoParams.setStyleFilterIntensity(intensity);
        }
        mRender.updateLutStyleFilterIntensity(intensity);
    }

    public float getStyleFilterIntensity() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getStyleFilterIntensity() : 1.f;
    }

    public void setBeautyFilterLevel(int beautyLevel) {
        if (mRender == null) return;
        if (mVideoParams != null) {
            mVideoParams.setBeautyFilterLevel(beautyLevel);
        }
        mRender.onFilterChanged(getClipFilterInfos());
    }

    public int getBeautyFilterLevel() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getBeautyFilterLevel() : 0;
    }

    public void setColorControlFilterContrastIntensity(float intensity) {
        if (mRender == null) return;
        if (mVideoParams != null) {
            mVideoParams.setContrastIntensity(intensity);
        }
        mRender.onFilterChanged(getClipFilterInfos());
    }

    public float getColorControlFilterContrastIntensity() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getColorControlFilterContrastIntensity() : 0.f;
    }

    public void setSharpnessFilterIntensity(float intensity) {
        if (mRender == null) return;
        if (mVideoParams != null) {
            mVideoParams.setSharpnessIntensity(intensity);
        }
        mRender.onFilterChanged(getClipFilterInfos());
    }

    public float getSharpnessFilterIntensity() {
        return mRenderOptionDelegate != null ? mRenderOptionDelegate.getSharpnessFilterIntensity() : 0.f;
    }

    /**
     * The mode is stored even for panoramic sources, but it is sent to the renderer and the
     * overlays are resized only for flat (UNPANORAMA) sources.
     */
    public void setFitMode(int fitMode) {
        if (mRender == null) return;
        if (mVideoParams != null) {
            mVideoParams.setFitMode(fitMode);
            if (mVideoParams.getFileType() != FileType.UNPANORAMA) {
                sLogger.e("setFitMode, but source is not unpanorama, ignored");
                return;
            }
            mRender.onContentModeChanged(fitMode);
            calculateDelegateViewSize();
        }
    }

    public int getFitMode() {
        return mVideoParams.getFitMode();
    }

    /**
     * Only recorded in the params. Nothing is sent to the renderer here.
     */
    public void setMotionBlur(boolean enabled) {
        if (mVideoParams != null) {
            mVideoParams.setMotionBlur(enabled);
        }
    }

    public boolean isMotionBlur() {
        if (mVideoParams != null) {
            return mVideoParams.isMotionBlur();
        }
        return false;
    }

    /**
     * Needs play params, since it reads them without a null check.
     */
    public boolean isGestureEnabled() {
        return mPlayVideoParams.isGestureEnabled();
    }

    public void setGestureEnabled(boolean enabled) {
        if (mPlayVideoParams != null) {
            mPlayVideoParams.setGestureEnabled(enabled);
        }
        if (mGestureController != null) {
            mGestureController.setEnabled(enabled);
        }
    }

    /**
     * False until createDelegates has produced a camera delegate that supports the camera.
     */
    public boolean isGestureHorizontalEnabled() {
        return applyCamera() && mPlayVideoParams.isGestureHorizontalEnabled();
    }

    /**
     * Ignored when the camera is not supported, which includes any call made before the first
     * play. Otherwise the value goes to the params for later plays and to the live controller.
     */
    public void setGestureHorizontalEnabled(boolean enabled) {
        if (!applyCamera()) {
            sLogger.e("setGestureHorizontalEnabled, but camera is not supported, ignored!");
            return;
        }
        if (mPlayVideoParams != null) {
            mPlayVideoParams.setGestureHorizontalEnabled(enabled);
        }
        if (mGestureController != null) {
            mGestureController.setHorizontalEnabled(enabled);
        }
    }

    public boolean isGestureVerticalEnabled() {
        return applyCamera() && mPlayVideoParams.isGestureVerticalEnabled();
    }

    public void setGestureVerticalEnabled(boolean enabled) {
        if (!applyCamera()) {
            sLogger.e("setGestureVerticalEnabled, but camera is not supported, ignored!");
            return;
        }
        if (mPlayVideoParams != null) {
            mPlayVideoParams.setGestureVerticalEnabled(enabled);
        }
        if (mGestureController != null) {
            mGestureController.setVerticalEnabled(enabled);
        }
    }

    public boolean isGestureZoomEnabled() {
        return applyCamera() && mPlayVideoParams.isGestureZoomEnabled();
    }

    public void setGestureZoomEnabled(boolean enabled) {
        if (!applyCamera()) {
            sLogger.e("setGestureZoomEnabled, but camera is not supported, ignored!");
            return;
        }
        if (mPlayVideoParams != null) {
            mPlayVideoParams.setGestureZoomEnabled(enabled);
        }
        if (mGestureController != null) {
            mGestureController.setZoomEnabled(enabled);
        }
    }

    /**
     * Sends external or synthetic events through the same gesture path as real touches on the
     * render view.
     */
    public void onFakeTouchEvent(MotionEvent event) {
        if (mGestureController != null) {
            mGestureController.onUpdate(event);
        }
    }

    /**
     * notify gestureController to set pivotMode to `enabled`
     */
    public void setPivotMode(boolean enabled) {
        if (mGestureController != null) {
            mGestureController.setPivotMode(enabled);
        }
    }

    /**
     * Forwards gestures to mGestureListener and tracks whether a scroll, zoom or fling is in
     * progress. Start events cancel any pending end. End events schedule the end 100 ms later, so
     * a fling that starts right after the finger lifts keeps the state continuous. Example: lift
     * at t, fling at t+16 cancels the end, fling ends at t+500, and the state clears at t+600.
     */
    private GestureController.OnGestureChangeListener getOnGestureChangeListener() {
        return new GestureController.OnGestureChangeListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (mGestureListener != null) {
                    return mGestureListener.onDown(e);
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mGestureListener != null) {
                    return mGestureListener.onTap(e);
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Returns false, so the scroll is never reported as consumed.
                detectScrollingOrFlingingStart();

                if (mGestureListener != null) {
                    mGestureListener.onScroll();
                }
                return false;
            }

            @Override
            public void onZoom() {
                detectScrollingOrFlingingStart();

                if (mGestureListener != null) {
                    mGestureListener.onZoom();
                }
            }

            @Override
            public void onZoomAnimation() {
                detectScrollingOrFlingingStart();

                if (mGestureListener != null) {
                    mGestureListener.onZoomAnimation();
                }
            }

            @Override
            public void onZoomAnimationEnd() {
                detectScrollingOrFlingingEnd();

                if (mGestureListener != null) {
                    mGestureListener.onZoomAnimationEnd();
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onLongPress(e);
                }
            }

            @Override
            public void onFlingAnimation() {
                detectScrollingOrFlingingStart();

                if (mGestureListener != null) {
                    mGestureListener.onFlingAnimation();
                }
            }

            @Override
            public void onFlingAnimationEnd() {
                detectScrollingOrFlingingEnd();

                if (mGestureListener != null) {
                    mGestureListener.onFlingAnimationEnd();
                }
            }

            @Override
            public void onActionUp() {
                // A finger lift schedules the end only when the camera is supported. Without a
                // camera, only zoom or fling animation ends clear the state.
                if (applyCamera()) {
                    detectScrollingOrFlingingEnd();
                }

                if (mGestureListener != null) {
                    mGestureListener.onUp();
                }
            }

            private void detectScrollingOrFlingingStart() {
                if (mScrollHandler != null) {
                    mScrollHandler.removeMessages(ScrollHandler.MSG_SCROLLING_END);
                }
                if (!mIsScrollingOrFlinging) {
                    mIsScrollingOrFlinging = true;
                }
            }

            private void detectScrollingOrFlingingEnd() {
                if (mScrollHandler != null) {
                    mScrollHandler.removeMessages(ScrollHandler.MSG_SCROLLING_END);
                    mScrollHandler.sendEmptyMessageDelayed(ScrollHandler.MSG_SCROLLING_END, 100);
                }
            }
        };
    }

    /**
     * Made when the view is constructed, so it uses the looper of the constructing thread.
     * onDestroy sets it to null, after which no scroll-end messages are scheduled.
     */
    private ScrollHandler mScrollHandler = new ScrollHandler(this);

    /**
     * Holds the view through a WeakReference so a queued message does not keep a discarded view
     * alive.
     */
    private static class ScrollHandler extends Handler {
        private static final int MSG_SCROLLING_END = 1000;

        private WeakReference<VideoPlayerView> mWeakPlayer;

        private ScrollHandler(VideoPlayerView player) {
            mWeakPlayer = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ends the gesture state and captures the current gesture pose (yaw from rotate[1],
            // pitch from rotate[0]) as the start of the blend that applyViewAngle runs.
            if (msg.what == MSG_SCROLLING_END) {
                VideoPlayerView player = mWeakPlayer.get();
                if (player != null) {
                    player.mIsScrollingOrFlinging = false;
                    player.mGestureAnimationStartTime = -1;
                    if (player.mGestureController != null) {
                        float[] rotate = player.mGestureController.getRotate();
                        player.mScrollingOrFlingingEndTransform = new Transform(rotate[1], rotate[0], player.mGestureController.getDistance(), player.mGestureController.getFov());
                    }
                }
            }
        }
    }

    /**
     * Needs the head tracker made by the first play's createResources, since it is used without a
     * null check.
     */
    public void setHeadTrackerEnabled(boolean enabled) {
        mHeadTrackerController.setEnabled(enabled);
    }

    public boolean isHeadTrackerEnabled() {
        return mHeadTrackerController.isEnabled();
    }

    /**
     * Each apply* check is false until createDelegates has run for a play, because the delegates
     * are null before that.
     */
    private boolean applyCamera() {
        return mCameraDelegate != null && mCameraDelegate.supportCamera();
    }

    private boolean applyFreeCapture() {
        return mFreeCaptureDelegate != null && mFreeCaptureDelegate.supportFreeCapture();
    }

    private boolean applyDashBoard() {
        return mPlayVideoParams != null && mPlayVideoParams.isApplyDashboard() && mDashBoardDelegate != null && mDashBoardDelegate.supportDashBoard();
    }

    private boolean applyPivotPoint() {
        return mPlayVideoParams != null && mPlayVideoParams.isApplyPivotPoint() && mPivotPointDelegate != null && mPivotPointDelegate.supportPivotPoint();
    }

    /**
     * The grid mask depends on the pivot point feature and also on its own option.
     */
    private boolean applyGridMask() {
        return mPlayVideoParams != null && mPlayVideoParams.isApplyGridMask() && applyPivotPoint();
    }

    private boolean applyFloatText() {
        return mPlayVideoParams != null && mPlayVideoParams.isApplyFloatText() && mFloatTextDelegate != null && mFloatTextDelegate.supportFloatText();
    }

    /**
     * Decides whether getSource uses the proxy file. It is false while mProxyDelegate is null.
     */
    private boolean applyProxy() {
        return mPlayVideoParams != null && mPlayVideoParams.isApplyProxy() && mProxyDelegate != null && mProxyDelegate.supportProxy();
    }

    public void setBasePlayerViewListener(IBasePlayerViewListener basePlayerViewListener) {
        mBasePlayerViewListener = basePlayerViewListener;
    }

    public void setVideoPlayerViewListener(IVideoPlayerViewListener videoPlayerViewListener) {
        mVideoPlayerViewListener = videoPlayerViewListener;
    }

    public void setGestureListener(IGestureListener gestureListener) {
        mGestureListener = gestureListener;
    }

    public void setTrackImageListener(ITrackImageListener trackImageListener) {
        mTrackImageListener = trackImageListener;
    }

    public void setOnFloatTextClickListener(IOnFloatTextClickListener listener) {
        mOnFloatTextClickListener = listener;
    }

    /**
     * viewPos is in graphic view pixels and is turned into a ratio. A tap at (540, 960) on a
     * 1080x1920 view gives (0.5, 0.5), the center. Only the gesture pose is changed, and the
     * camera follows on the next updateEulerToCamera.
     */
    public void switchToCenter(float[] viewPos) {
        if (viewPos == null) {
            return;
        }
        if (applyCamera() && mCameraDelegate.getCameraController() != null) {
            BaseCameraController cameraController = mCameraDelegate.getCameraController();
            float[] viewPosRatio = new float[viewPos.length];
            viewPosRatio[0] = viewPos[0] / mGraphicView.getMeasuredWidth();
            viewPosRatio[1] = viewPos[1] / mGraphicView.getMeasuredHeight();
            float[] rotation = ProjectUtil.getViewPointRatotion(cameraController, viewPosRatio, new float[]{0.5f, 0.5f});
            Quaternionf below = new Quaternionf(rotation[0], rotation[1], rotation[2], rotation[3]);
            // 同时利用相机原本方向与模型原本方向，进行矫正
            Quaternionf cameraRotation = cameraController.getTransformState().getCameraRotation(new Quaternionf());
            below = below.mul(cameraRotation);

            Vector3f eulerAngles = below.getEulerAnglesYXZ(new Vector3f());
            setTransformToGesture(cameraController.getTransform().getFov(), cameraController.getTransform().getDistance(), eulerAngles.y(), eulerAngles.x());
        } else {
            sLogger.w("switchToCenter, but camera is not supported");
        }
    }

    /**
     * Turns the head tracker on and gesture pitch off, so pitch comes from the device.
     * setGestureVerticalEnabled is ignored when the camera is not supported.
     */
    public void enterViewFinder() {
        mIsViewFindering = true;
        setHeadTrackerEnabled(true);
        setGestureVerticalEnabled(false);
        mHeadTrackerController.lockRoll(0.0);
        mHeadTrackerController.unlockPitchRoll();
    }

    /**
     * Locks the head tracker's pitch and roll to the given values.
     */
    public void enterViewFinderLittleStarMode(double pitch, double roll) {
        mHeadTrackerController.lockPitchRoll(pitch, roll);
    }

    public void leaveViewFinderLittleStarMode() {
        mHeadTrackerController.unlockPitchRoll();
    }

    /**
     * Undoes enterViewFinder in reverse order, then returns updateEulerToCamera to normal mode.
     */
    public void leaveViewFinder() {
        mHeadTrackerController.unlockPitchRoll();
        setGestureVerticalEnabled(true);
        setHeadTrackerEnabled(false);
        mIsViewFindering = false;
    }

    /**
     * Writes straight to the gesture controller, so it needs resources to exist.
     */
    public void setGestureFov(double fov) {
        mGestureController.setFov((float) fov);
    }

    public void setGestureDistance(double distance) {
        mGestureController.setDistance((float) distance);
    }

    public double getHeadTrackerPitch() {
        return mHeadTrackerController.getCurrentPitchOfHeadTrackerOrientation();
    }

    public double getHeadTrackerRoll() {
        return mHeadTrackerController.getCurrentRollOfHeadTrackerOrientation();
    }

    /**
     * Resets any pending tracker orientation, slows playback, starts tracking at the view center
     * with a new camera controller, and resumes. It needs a live renderer and camera delegate.
     */
    public void startSmartTrack(Rect rectInt, Rect rectFloat) {
        mIsSmartTracking = true;
        mSmartTrackQuaternion = null;

        mRender.setPlayRate(SMART_TRACK_PLAY_SPEED);
        int offscreenWidth = SMART_TRACK_RECT_WIDTH;
        // Tracking uses a 300-px-wide offscreen box with the selection's aspect ratio. Example: a
        // 600x400 selection gives 400*300/600 = 200 px height, and a 150-px-wide float rect maps
        // to 75 px. The int rect must have a non-zero width and height.
        int offscreenHeight = (rectInt.bottom - rectInt.top) * SMART_TRACK_RECT_WIDTH / (rectInt.right - rectInt.left);
        int trackWidth = (rectFloat.right - rectFloat.left) * offscreenWidth / (rectInt.right - rectInt.left);
        int trackHeight = (rectFloat.bottom - rectFloat.top) * offscreenHeight / (rectInt.bottom - rectInt.top);
        sLogger.d("track params, offscreenWidth: " + offscreenWidth + ", offscreenHeight: " + offscreenHeight + ", trackWidth: " + trackWidth + ", trackHeight: " + trackHeight);

        mRender.startTrack(0.5f, 0.5f, new CameraControllerFactory(
                new DefaultCameraController(mCameraDelegate.getSphereViewMode(mPlayVideoParams.isWithSwitchingAnimation()))), false);
        resume();
    }

    /**
     * Pauses before stopping the tracker and restores normal speed. A quaternion still pending is
     * ignored once the flag is cleared, because updateEulerToCamera checks the flag first.
     */
    public void stopSmartTrack() {
        pause();
        mRender.stopTrack();
        mRender.setPlayRate(NORMAL_PLAY_SPEED);
        mIsSmartTracking = false;
    }

    /**
     * With free capture, the pose is the reset keyframe pose at the current frame; otherwise it is
     * the delegate's normal pose. The blend state is cleared so an unfinished blend does not
     * overwrite the reset.
     */
    public void resetViewAngle() {
        if (applyCamera()) {
            Transform transform;
            if (applyFreeCapture()) {
                transform = mFreeCaptureDelegate.getTransform(mFrameSrcTimestamp, true);
            } else {
                transform = mFreeCaptureDelegate.getTransformNormal();
            }
            setTransformToGesture(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch());
        } else {
            sLogger.w("resetViewAngle, but camera is not supported");
        }
        mGestureAnimationStartTime = -1;
        mScrollingOrFlingingEndTransform = null;
    }

    /**
     * Runs only while playing with free capture. It changes the gesture pose, and
     * updateEulerToCamera then copies that pose to the camera. During a gesture nothing is
     * changed.
     */
    private void applyViewAngle() {
        if (!applyCamera() || !applyFreeCapture() || !isPlaying()) {
            return;
        }

        // A change of state index allows a reset pose to be applied when there is no keyframe pose
        // for this frame.
        int playStateIndex = mFreeCaptureDelegate.getPlayStateIndex(mFrameSrcTimestamp);
        boolean changeStateIndex = false;
        if (mLastPlayStateIndex != playStateIndex) {
            mLastPlayStateIndex = playStateIndex;
            changeStateIndex = true;
        }

        if (!mIsScrollingOrFlinging) {
            if (mScrollingOrFlingingEndTransform == null) {
                // update transform only when scrolling or flinging is ended
                Transform transform = mFreeCaptureDelegate.getTransform(mFrameSrcTimestamp, false);
                if (transform != null) {
                    setTransformToGesture(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch());
                    if (VIEW_ANGLE_DEBUG) {
                        sLogger.d("applyViewAngle, transform is " + transform);
                    }
                } else {
                    if (changeStateIndex) {
                        // change transform only when track state changed
                        transform = mFreeCaptureDelegate.getTransform(mFrameSrcTimestamp, true);
                        setTransformToGesture(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch());
                        if (VIEW_ANGLE_DEBUG) {
                            sLogger.d("applyViewAngle, reset transform is " + transform);
                        }
                    } else {
                        if (VIEW_ANGLE_DEBUG) {
                            sLogger.d("applyViewAngle, but no changes");
                        }
                    }
                }
            } else {
                // Blend window: it starts at the first frame after the gesture ends and lasts
                // SCROLL_ANIMATION_DURATION media ms, cut at the total duration. Outside the
                // window the pose snaps to the keyframe pose and the blend ends. Example: 150 ms
                // into the window, weight is 150/300 = 0.5, so every value lies halfway between
                // the captured gesture pose and the keyframe pose.
                Transform startTransform = mFreeCaptureDelegate.getTransform(mFrameSrcTimestamp, false);
                if (startTransform != null) {
                    if (mGestureAnimationStartTime < 0) {
                        mGestureAnimationStartTime = mFrameSrcTimestamp;
                    }
                    long endSrcTime = Math.min(convertSrcTimeToMediaTime(mGestureAnimationStartTime) + SCROLL_ANIMATION_DURATION, getVideoTotalDuration());
                    endSrcTime = convertMediaTimeToSrcTime(endSrcTime);
                    Transform endTransform = mFreeCaptureDelegate.getTransform(endSrcTime, true);

                    if (endSrcTime < mGestureAnimationStartTime || mFrameSrcTimestamp < mGestureAnimationStartTime || mFrameSrcTimestamp > endSrcTime) {
                        setTransformToGesture(endTransform.getFov(), endTransform.getDistance(), endTransform.getYaw(), endTransform.getPitch());
                        if (VIEW_ANGLE_DEBUG) {
                            sLogger.d("applyViewAngle, animating end,  endTransform is " + endTransform);
                            sLogger.d("endSrcTime is " + endSrcTime + ", mFrameSrcTimestamp is " + mFrameSrcTimestamp);
                        }
                        mGestureAnimationStartTime = -1;
                        mScrollingOrFlingingEndTransform = null;
                    } else if (mScrollingOrFlingingEndTransform == null) {
                        if (VIEW_ANGLE_DEBUG) {
                            sLogger.d("applyViewAngle, animating start, mScrollingOrFlingingEndTransform is null, startTransform is " + startTransform);
                            sLogger.d("applyViewAngle, animating start, startSrcTime is " + mGestureAnimationStartTime + ", endSrcTime is " + endSrcTime + ", mFrameSrcTimestamp is " + mFrameSrcTimestamp);
                        }
                    } else {
                        float withOffset = convertSrcTimeToMediaTime(mFrameSrcTimestamp) - convertSrcTimeToMediaTime(mGestureAnimationStartTime);
                        float weight = withOffset * 1.f / SCROLL_ANIMATION_DURATION;
                        // Yaw and pitch are first moved to the turn nearest the captured pose, so
                        // the blend does not spin the long way round.
                        endTransform.setYaw(formatEuler(mScrollingOrFlingingEndTransform.getYaw(), endTransform.getYaw()));
                        endTransform.setPitch(formatEuler(mScrollingOrFlingingEndTransform.getPitch(), endTransform.getPitch()));
                        setTransformToGesture(
                                endTransform.getFov() * weight + mScrollingOrFlingingEndTransform.getFov() * (1 - weight),
                                endTransform.getDistance() * weight + mScrollingOrFlingingEndTransform.getDistance() * (1 - weight),
                                endTransform.getYaw() * weight + mScrollingOrFlingingEndTransform.getYaw() * (1 - weight),
                                endTransform.getPitch() * weight + mScrollingOrFlingingEndTransform.getPitch() * (1 - weight)
                        );
                    }
                }
            }
        }
    }

    /**
     * Moves the target angle by whole turns so it lies within half a turn of the origin. Origin
     * 3.0 and target -3.0: (-6.0 / 6.283) rounds to -1, so the result is -3.0 + 6.283 = 3.283.
     */
    private float formatEuler(float originEuler, float targetEuler) {
        return targetEuler - (int) Math.round(((targetEuler - originEuler) / (2 * Math.PI))) * 2 * (float) Math.PI;
    }

    /**
     * Needs the camera. The mode and the stabilizer ratio change only for panoramic (not
     * UNPANORAMA) sources. The camera sphere mode and the free-capture mode are refreshed, the
     * views are resized, and the pose is reset for the new mode.
     */
    public void setViewMode(ViewMode viewMode) {
        if (!applyCamera()) {
            sLogger.w("setViewMode, but camera is not supported");
            return;
        }
        if (mVideoParams != null && mVideoParams.getFileType() != FileType.UNPANORAMA) {
            mVideoParams.setViewMode(viewMode);
            if (viewMode != null) {
                mVideoParams.updateStabilizer(viewMode.getDefaultDistance(), viewMode.getDefaultFov(), viewMode.getHeightRatio() * 1.f / viewMode.getWidthRatio());// update ratio
            }
        }
        mCameraDelegate.setSphereViewMode(mCameraDelegate.getSphereViewMode(mPlayVideoParams.isWithSwitchingAnimation()));
        if (applyFreeCapture()) {
            mFreeCaptureDelegate.setViewMode(viewMode);
        }
        calculateLoadingViewSize();
        calculateViewsSize();
        resetViewAngle();
    }

    /**
     * Only for flat (UNPANORAMA) sources, and it needs params. The ratio is used by
     * getGraphicViewLayoutParams only when no view mode is set.
     */
    public void setScreenRatio(int[] screenRatio) {
        if (mVideoParams.getFileType() != FileType.UNPANORAMA) {
            sLogger.e("setScreenRatio, but source is not unpanorama, ignored");
            return;
        }
        mVideoParams.setScreenRatio(screenRatio);
        calculateLoadingViewSize();
        calculateViewsSize();
    }

    /**
     * Stored in the params and, when the camera is supported, given to the free-capture delegate
     * that provides keyframe poses.
     */
    public void setRecordList(List<Record> recordList) {
        if (mVideoParams != null) {
            mVideoParams.setRecordList(recordList);
        }
        if (applyCamera()) {
            mFreeCaptureDelegate.setRecordList(recordList);
        }
    }

    /**
     * These dashboard switches reach only the current play's delegate. Before the first play the
     * delegate is null and the call is dropped.
     */
    public void setDashBoardSpeedEnabled(boolean speedDataEnabled) {
        if (mDashBoardDelegate != null) {
            mDashBoardDelegate.setDashBoardSpeedEnabled(speedDataEnabled);
        }
    }

    public void setDashBoardElevationEnabled(boolean elevationDataEnabled) {
        if (mDashBoardDelegate != null) {
            mDashBoardDelegate.setDashBoardElevationEnabled(elevationDataEnabled);
        }
    }

    public void setDashBoardDirectionEnabled(boolean directionDataEnabled) {
        if (mDashBoardDelegate != null) {
            mDashBoardDelegate.setDashBoardDirectionEnabled(directionDataEnabled);
        }
    }

    public void setDashBoardDistanceEnabled(boolean distanceDataEnabled) {
        if (mDashBoardDelegate != null) {
            mDashBoardDelegate.setDashBoardDistanceEnabled(distanceDataEnabled);
        }
    }

    public void setDashBoardGradeEnabled(boolean gradeDataEnabled) {
        if (mDashBoardDelegate != null) {
            mDashBoardDelegate.setDashBoardGradeEnabled(gradeDataEnabled);
        }
    }

    public void setDashBoardTrackEnabled(boolean trackDataEnabled) {
        if (mDashBoardDelegate != null) {
            mDashBoardDelegate.setDashBoardTrackEnabled(trackDataEnabled);
        }
    }

    public void setDashBoardUnitSystem(UnitSystem unitSystem) {
        if (mDashBoardDelegate != null) {
            mDashBoardDelegate.setDashBoardUnitSystem(unitSystem);
        }
    }

    /**
     * Goes to the current play's float text delegate, and is dropped when none exists.
     */
    public void setFloatTextData(List<FloatTextData> floatTextList) {
        if (mFloatTextDelegate != null) {
            mFloatTextDelegate.setFloatTextData(floatTextList);
        }
    }

    private int getRenderBackgroundColor() {
        return 0;
    }

    /**
     * The field keeps the value so bindViews applies it again to the float text delegate of every
     * later play.
     */
    public void setFloatTextClickEnable(boolean enable) {
        mIsFloatTextClickEnable = enable;
        if (mFloatTextDelegate != null) {
            mFloatTextDelegate.setFloatTextClickEnable(enable);
        }
    }
}
