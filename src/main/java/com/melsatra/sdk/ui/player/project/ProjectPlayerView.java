/*
 * Plays a multi-clip project, in which clips are joined by cut-scene transitions, inside a
 * FrameLayout. A BMGPreviewerSessionRender draws into a GraphicView, and a FloatTextView is
 * stacked above it. setParams tears down any earlier session, stores the parameters and builds a
 * Previewer2 that maps times before a renderer exists. play() takes a fresh play id, builds one
 * delegate per clip, then loads extra data, stabilizers and proxies on a worker thread. It then
 * returns to the main thread to create and bind the views, renderer and gesture controller and
 * start the render. Renderer callbacks are ignored unless the play id still matches, and they
 * rewrite the shared clip-index and frame-timestamp lists under the view's monitor. The per-clip
 * setters write into the clip parameters and push the change to the renderer only when that clip
 * is on screen.
 */
package com.melsatra.sdk.ui.player.project;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.arvbmg.render.lottie.transform.LottieUpdateInfo;
import com.melsatra.arvbmg.util.PreviewerUtil;
import com.melsatra.graphicpath.insmedia.previewer2.Options;
import com.melsatra.graphicpath.insmedia.previewer2.Previewer2;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.graphicpath.render.rendermodel.RenderModelType;
import com.melsatra.graphicpath.ui.GraphicView;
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
import com.melsatra.sdk.ui.player.delegate.CutSceneDelegate;
import com.melsatra.sdk.ui.player.delegate.ExtraViewDelegate;
import com.melsatra.sdk.ui.player.delegate.FloatTextDelegate;
import com.melsatra.sdk.ui.player.delegate.FreeCaptureDelegate;
import com.melsatra.sdk.ui.player.delegate.ProxyDelegate;
import com.melsatra.sdk.ui.player.delegate.RenderOptionDelegate;
import com.melsatra.sdk.ui.player.delegate.WatermarkDelegate;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;
import com.melsatra.sdk.ui.player.listener.IGestureListener;
import com.melsatra.sdk.ui.player.listener.IProjectPlayerViewListener;
import com.melsatra.sdk.ui.player.params.CutScene;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.utils.BMGUtils;
import com.melsatra.sdk.ui.player.utils.FilterInfoUtils;
import com.melsatra.sdk.ui.player.video.IPlayVideoParams;
import com.melsatra.sdk.ui.player.video.IVideoParams;
import com.melsatra.sdk.ui.player.widget.text.FloatTextView;
import com.melsatra.sdk.util.EventIdUtils;
import com.melsatra.sdk.util.FrameworksPathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Implementing LifecycleObserver lets the annotated onResume and onDestroy methods run once
 * setLifecycle has registered the view with a Lifecycle.
 */
public class ProjectPlayerView extends FrameLayout implements LifecycleObserver {

    private static final Logger sLogger = Logger.getLogger(ProjectPlayerView.class);

    private static final boolean CLIP_VIEW_ANGLE_DEBUG = false;

    /**
     * Holds the clip list and the cut-scene list; a clip's position in getVideoParamsList() is the
     * clip index used by every per-clip delegate list below.
     */
    private IProjectParams mProjectParams;
    private IPlayVideoParams mPlayVideoParams;

    /**
     * Set to a new event id by each play() and to -1 by resetParams; volatile because the loader
     * thread started by play() reads it through isCanceled to find out whether it has been
     * superseded or destroyed.
     */
    private volatile int mPlayId;
    /**
     * The play id the renderer was bound with in bindResources; isPlayIdMatched compares it
     * against mPlayId so that callbacks from an older session are dropped.
     */
    private int mRenderPlayId;

    /**
     * Guards play() against re-entry while the worker thread and renderer preparation are still
     * running; cleared on prepare, failure or cancellation.
     */
    private boolean mIsLoading;
    /**
     * Becomes true in onPrepared; until then onProgressChanged reports nothing.
     */
    private boolean mIsPrepared;
    private boolean mIsBlocked;
    /**
     * True after createResources; it makes onSizeChanged relayout the children and stops onResume
     * from starting a new play.
     */
    private boolean mIsResourcesAvailable;
    /**
     * Set by onComplete and cleared by onSeek; it makes resume() restart from position 0 instead
     * of calling start.
     */
    private boolean mIsPlayComplete;
    private boolean mIsPausedByLoadMoreInfo;
    /**
     * Id returned by the most recent mRender.seek; onSeek reports completion only for a matching
     * id, so seeks superseded by newer ones stay silent.
     */
    private int mSeekId;
    /**
     * Seek id after whose completion resume() is called again; -1 means none is pending.
     */
    private int mResumeOnSeekId;

    // runtime properties
    private List<Integer> mClipIndexList;

    /**
     * Index of the clip whose extra info counts as currently loading; -1 means none, and
     * getVideoParamsLoadMoreInfo maps out-of-range values to null.
     */
    private int mClipIndexLoadMoreInfo;
    /**
     * Clip index that getClipRenderInfo stopped on because its stabilizer was not loaded yet.
     */
    private int mClipIndexWaitForLoadMoreInfo;
    /**
     * Latch with a count of one that getClipRenderInfo awaits while the clip it needs is still
     * loading.
     */
    private CountDownLatch mWaitForLoadMoreInfoLatch;
    /**
     * Clips still waiting to have their extra info loaded; a ConcurrentLinkedQueue because it is
     * touched from renderer callbacks as well as from the main thread.
     */
    private Queue<IVideoParams> mLoadMoreInfoQueue;

    /**
     * Source timestamps of the clips in the last rendered frame: one entry for a single clip and
     * two during a cut scene. It runs parallel to mClipIndexList, and readers skip their work
     * while the two sizes differ.
     */
    private List<Long> mFrameSrcTimestampList;

    private IBasePlayerViewListener mBasePlayerViewListener;
    private IProjectPlayerViewListener mProjectPlayerViewListener;
    private IGestureListener mGestureListener;
    private GestureController mGestureController;
    private Previewer2 mPreviewer2;
    private GraphicView mGraphicView;
    private BMGPreviewerSessionRender mRender;
    private FloatTextView mFloatTextView;
    private Lifecycle mLifecycle;

    private WatermarkDelegate mWatermarkDelegate;
    private List<ProxyDelegate> mProxyDelegateList;
    private List<RenderOptionDelegate> mRenderOptionDelegateList;
    private List<CameraDelegate> mCameraDelegateList;
    private List<FreeCaptureDelegate> mFreeCaptureDelegateList;
    private List<FloatTextDelegate> mFloatTextDelegateList;
    private List<ExtraViewDelegate> mExtraViewDelegateList;
    private List<CutSceneDelegate> mCutSceneDelegateList;

    public ProjectPlayerView(Context context) {
        super(context);
        initView();
    }

    public ProjectPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ProjectPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ProjectPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Every constructor ends here, so a fresh view starts with play id -1, all flags false and no
     * runtime lists.
     */
    private void initView() {
        resetParams();
    }

    /**
     * 设置生命周期管理器
     * Set lifecycle
     *
     * @param lifecycle 生命周期管理器
     */
    public void setLifecycle(Lifecycle lifecycle) {
        // The stored lifecycle is also passed to mRender.register when createRenderer runs, so it
        // should be set before play() for the renderer to see it.
        mLifecycle = lifecycle;
        mLifecycle.addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        // Replays only when parameters are present but the resources are gone, for example after
        // destroyResources(false); play() then rebuilds the views and renderer.
        if (mProjectParams != null && mPlayVideoParams != null && !mIsResourcesAvailable) {
            play();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        // Passing true also drops the parameters and frees Previewer2, so the view can no longer
        // replay after this.
        destroyResources(true);
        if (mLifecycle != null) {
            mLifecycle.removeObserver(this);
            mLifecycle = null;
        }
    }

    /**
     * The order matters: createRenderer binds to mGraphicView, so the views must exist first.
     * calculateGraphicViewSize runs while mRender is still null, so it only sets layout params and
     * does not push filters.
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
     * Runs on every play after createDelegates has built fresh delegate lists, so that the
     * long-lived views and renderer are reattached to the new delegates and the new play id.
     */
    private void bindResources(int playId) {
        sLogger.d("bindResources");
        bindViews();
        calculateDelegateViewSize();
        bindRenderer(playId);
        bindController();
    }

    private void createViews() {
        // The touch listener forwards every event to mGestureController and returns true,
        // consuming it; the controller is built later in the same createResources call.
        mGraphicView = new GraphicView(getContext());
        mGraphicView.setBackgroundColor(getGraphicViewBackgroundColor());
        mGraphicView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mGraphicView.setOnTouchListener((view, event) -> {
            mGestureController.onUpdate(event);
            return true;
        });
        // Inserted at index 0 so that the graphic view stays beneath the float text view and any
        // other children.
        addView(mGraphicView, 0);

        mFloatTextView = new FloatTextView(getContext());
        mFloatTextView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mFloatTextView);
    }

    private void bindViews() {
        for (FloatTextDelegate floatTextDelegate : mFloatTextDelegateList) {
            floatTextDelegate.setFloatTextView(mFloatTextView);
        }
    }

    private void calculateViewsSize() {
        calculateGraphicViewSize();
        calculateDelegateViewSize();
    }

    /**
     * Applies the letterboxed layout params and then resends the first visible clip's filters.
     * Their watermark entry is sized from the new width and height, so the watermark follows the
     * resize.
     */
    private void calculateGraphicViewSize() {
        if (mGraphicView == null) {
            return;
        }
        mGraphicView.setLayoutParams(getGraphicViewLayoutParams());
        ViewGroup.LayoutParams layoutParams = mGraphicView.getLayoutParams();
        if (mRender != null && mClipIndexList != null && mClipIndexList.size() > 0) {
            mRender.onFilterChanged(getClipFilterInfos(mClipIndexList.get(0), layoutParams.width, layoutParams.height));
        }
    }

    /**
     * Synchronized because the render callbacks replace mClipIndexList under this same monitor.
     */
    private synchronized void calculateDelegateViewSize() {
        if (mClipIndexList != null) {
            for (int clipIndex : mClipIndexList) {
                ExtraViewDelegate extraViewDelegate = mExtraViewDelegateList.get(clipIndex);
                if (extraViewDelegate != null) {
                    extraViewDelegate.updateExtraViewSize(getGraphicViewLayoutParams(), false, true, false);
                }
            }
        }
    }

    /**
     * Fits the project's screen ratio inside the view and centres it. With ratio {16, 9} and a
     * 1000x500 view, 1000/16*9 = 62*9 = 558 > 500 (integer division), so width = 500*16/9 = 888
     * and height = 500. Without a ratio the measured size is used as is.
     */
    private LayoutParams getGraphicViewLayoutParams() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        int[] screenRatio = mProjectParams != null ? mProjectParams.getScreenRatio() : null;
        if (screenRatio == null) {
            lp.width = getMeasuredWidth();
            lp.height = getMeasuredHeight();
        } else {
            int maxWidth = getWidth();
            int maxHeight = getHeight();
            // Integer division truncates maxWidth/screenRatio[0] before the multiply: a 1080-wide
            // view at 16:9 gives 67*9 = 603 here, while the height computed below is 1080*9/16 =
            // 607.
            if (maxWidth / screenRatio[0] * screenRatio[1] > maxHeight) {
                lp.width = maxHeight * screenRatio[0] / screenRatio[1];
                lp.height = maxHeight;
            } else {
                lp.width = maxWidth;
                lp.height = maxWidth * screenRatio[1] / screenRatio[0];
            }
        }
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        sLogger.d("onSizeChanged, width: " + oldw + " to " + w + ", height: " + oldh + " to " + h);
        if (mIsResourcesAvailable) {
            calculateViewsSize();
            // Re-measuring with exact specs makes the new layout params set by calculateViewsSize
            // take effect on the children for this size.
            measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    private void createRenderer() {
        // Callbacks are built against the current play; each one first checks isPlayIdMatched so
        // that events from a renderer bound to an older play id are ignored.
        mRender = new BMGPreviewerSessionRender(getContext().getApplicationContext(), new BMGSessionRender.Callbacks() {
            @Override
            public void onPrepared() {
                if (!isPlayIdMatched()) {
                    return;
                }
                sLogger.d("onPrepared");
                mIsPrepared = true;
                ProjectPlayerView.this.setLoading(false);
                if (mBasePlayerViewListener != null) {
                    mBasePlayerViewListener.onLoadingFinish();
                }
                // Starts playback immediately only when the play parameters ask for autoplay;
                // otherwise the first frame waits for resume().
                if (mPlayVideoParams.isAutoPlayAfterPrepared()) {
                    mRender.start();
                }
                onPlayStateChanged();
                // Progress is derived from rendered frames, so it is reported here only if at
                // least one frame has already arrived.
                if (!mFrameSrcTimestampList.isEmpty()) {
                    onProgressChanged();
                }
            }

            @Override
            public void onSeek(int playbackState, int seekId, String skipSource, String seekSource) {
                if (!isPlayIdMatched()) {
                    return;
                }
                sLogger.d("onSeek, seekId is " + seekId);
                mIsPlayComplete = false;
                // Only the latest seek completes: the extra views are refreshed and the listener
                // is told. If resume() queued this seek because playback had finished, playback
                // restarts now.
                if (mSeekId == seekId) {
                    sLogger.d("onSeek, seekId matched");
                    post(() -> updateExtraView());
                    if (mProjectPlayerViewListener != null) {
                        mProjectPlayerViewListener.onSeekComplete();
                    }
                    if (mResumeOnSeekId == seekId) {
                        sLogger.d("onSeek, resume after seek");
                        mResumeOnSeekId = -1;
                        resume();
                    }
                }
            }

            @Override
            public void onComplete(int playbackState) {
                if (!isPlayIdMatched()) {
                    return;
                }
                sLogger.d("onComplete");
                // Recording completion makes the next resume() seek to 0 and wait for that seek
                // before starting.
                mIsPlayComplete = true;
                onPlayStateChanged();
                if (mProjectPlayerViewListener != null) {
                    mProjectPlayerViewListener.onCompletion();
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

            @Override
            public void onFail(int code, String domain, String description) {
                if (!isPlayIdMatched()) {
                    return;
                }
                sLogger.e("onFail, errorCode is " + code + ", domain is " + domain + ", desc is " + description);
                ProjectPlayerView.this.setLoading(false);
                if (mBasePlayerViewListener != null) {
                    mBasePlayerViewListener.onFail(code, domain, description);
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
            @Override
            public void onRenderBefore() {
                if (!isPlayIdMatched()) {
                    return;
                }
                // The camera and extra-view updates touch views, so they are posted to the view's
                // thread instead of running inside the render callback.
                post(() -> {
                    updateEulerToCamera();
                    updateExtraView();
                });
            }

            @Override
            public void onFrameRender(final int clipIndex, double sourcePosition, double playbackPosition, double bufferImg) {
                if (!isPlayIdMatched()) {
                    return;
                }
                int oldSize = mFrameSrcTimestampList.size();
                // A previous size of 0 or 2 means the frame before was the start of playback or a
                // cut scene, so this frame begins a single-clip stretch.
                if (oldSize == 0 || oldSize == 2) {
                    sLogger.d("onFrameRender, cut scene to single clip");
                }
                // The list is rebuilt under the monitor so that updateEulerToCamera and
                // updateExtraView never read a half-written list. The timestamp is formatted with
                // the clip's trim start and end.
                synchronized (ProjectPlayerView.this) {
                    mFrameSrcTimestampList.clear();
                    mFrameSrcTimestampList.add(FreeCaptureDelegate.getFrameTimestampFormatted((long) sourcePosition, mProjectParams.getVideoParamsList().get(clipIndex).getTrimStart(), mProjectParams.getVideoParamsList().get(clipIndex).getTrimEnd()));
                }
                onProgressChanged();
            }

            @Override
            public void onCutSceneFrameRender(int currentClipIndex, double sourcePosition1, double playbackPosition1, double bufferImg1, int nextClipIndex, double sourcePosition2, double playbackPosition2, double bufferImg2) {
                if (!isPlayIdMatched()) {
                    return;
                }
                int oldSize = mFrameSrcTimestampList.size();
                if (oldSize == 0 || oldSize == 1) {
                    sLogger.d("onFrameRender, single clip to cut scene");
                }
                synchronized (ProjectPlayerView.this) {
                    mFrameSrcTimestampList.clear();
                    mFrameSrcTimestampList.add(FreeCaptureDelegate.getFrameTimestampFormatted((long) sourcePosition1, mProjectParams.getVideoParamsList().get(currentClipIndex).getTrimStart(), mProjectParams.getVideoParamsList().get(currentClipIndex).getTrimEnd()));
                    mFrameSrcTimestampList.add(FreeCaptureDelegate.getFrameTimestampFormatted((long) sourcePosition2, mProjectParams.getVideoParamsList().get(nextClipIndex).getTrimStart(), mProjectParams.getVideoParamsList().get(nextClipIndex).getTrimEnd()));
                }
                onProgressChanged();
            }

            // Called when the renderer starts a clip. The visible set becomes just that clip,
            // extra-view sizes are recalculated on the view thread, and the render info is built,
            // possibly after blocking until the clip's stabilizer is ready.
            @Override
            public ClipRenderInfo onGetClipRenderInfo(int clipIndex) {
                if (!isPlayIdMatched()) {
                    return null;
                }
                if (mProjectPlayerViewListener != null) {
                    mProjectPlayerViewListener.onPlayClip(clipIndex);
                }

                sLogger.d("onGetClipRenderInfo, clipIndex: " + clipIndex);

                synchronized (ProjectPlayerView.this) {
                    mClipIndexList.clear();
                    mClipIndexList.add(clipIndex);
                }
                post(() -> calculateDelegateViewSize());

                return getClipRenderInfo(clipIndex);
            }

            // Cut scene i sits between clip i and clip i+1, so its delegate is looked up by
            // prevIndex. Its filter list holds only the watermark, not either clip's own filters.
            @Override
            public BMGSessionRender.LottieSetupInfo onLottieSetup(int prevIndex, int nextIndex, double duration) {
                if (!isPlayIdMatched()) {
                    return null;
                }
                if (mProjectPlayerViewListener != null) {
                    mProjectPlayerViewListener.onPlayCutScene(prevIndex, nextIndex);
                }

                sLogger.d("onLottieSetup, prevClipIndex: " + prevIndex + ", nextClipIndex: " + nextIndex + ", frameMediaTime: " + duration);

                synchronized (ProjectPlayerView.this) {
                    mClipIndexList.clear();
                    mClipIndexList.add(prevIndex);
                    mClipIndexList.add(nextIndex);
                }
                BMGSessionRender.LottieSetupInfo lottieSetupInfo = mCutSceneDelegateList.get(prevIndex).getLottieSetupInfo(mProjectParams.getVideoParamsList().get(prevIndex), mProjectParams.getVideoParamsList().get(nextIndex), mGraphicView.getMeasuredWidth(), mGraphicView.getMeasuredHeight());
                lottieSetupInfo.mClipRenderInfos = new ClipRenderInfo[]{getClipRenderInfo(prevIndex), getClipRenderInfo(nextIndex)};
                lottieSetupInfo.mFilterInfos = getCutSceneFilterInfos();
                return lottieSetupInfo;
            }

            @Override
            public LottieUpdateInfo onLottieUpdate(int cutSceneId, int nextIndex, double position) {
                if (!isPlayIdMatched()) {
                    return null;
                }
                // The cut scene's progress is measured against the time its preceding clip ends,
                // excluding the cut scene at that clip's end.
                return mCutSceneDelegateList.get(cutSceneId).getLottieUpdateInfo(position, mRender.getClipEndTimeMsExcludeEndCutscenes(cutSceneId));
            }

            // If the clip's gyro stabilizer is not loaded, playback is marked blocked and paused
            // (remembered in mIsPausedByLoadMoreInfo). This clip and the next are queued, and the
            // thread waits on a latch before building the info. For clip 3 of 5, clips 3 and 4 are
            // queued if unloaded.
            private ClipRenderInfo getClipRenderInfo(int clipIndex) {
                // check is stabilizer load completed.
                boolean moreInfoLoaded = isMoreInfoLoaded(mProjectParams.getVideoParamsList().get(clipIndex));
                if (!moreInfoLoaded) {
                    sLogger.w("get clip render info " + clipIndex + ", but clip render info is not ready, wait...");
                    setBlocked(true);

                    mClipIndexWaitForLoadMoreInfo = clipIndex;
                    if (isPlaying()) {
                        mIsPausedByLoadMoreInfo = true;
                        pause();
                    }
                }
                // load clip
                resetLoadMoreInfoQueue(clipIndex, 2);
                // wait for clip load completed
                if (!moreInfoLoaded) {
                    mWaitForLoadMoreInfoLatch = new CountDownLatch(1);
                    try {
                        mWaitForLoadMoreInfoLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sLogger.w("clip render info got, continue...");
                }

                // All three lookups share clipIndex because createDelegates filled every per-clip
                // list in clip order.
                RenderOptionDelegate renderOptionDelegate = mRenderOptionDelegateList.get(clipIndex);
                CameraDelegate cameraDelegate = mCameraDelegateList.get(clipIndex);
                IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);

                ClipRenderInfo info = new ClipRenderInfo();
                // render model and offset
                RenderModelType renderModelType = renderOptionDelegate.getRenderModelType(0);
                info.setModelType(renderModelType.getType());
                // The fit mode is handed over as the content mode only for non-panoramic clips;
                // panoramic clips keep the renderer's default.
                if (videoParams.getFileType() == FileType.UNPANORAMA) {
                    info.setContentMode(videoParams.getFitMode());
                }
                info.setImageLayout(renderOptionDelegate.getImageLayout());
                // camera
                info.setICameraControllerFactory(new CameraControllerFactory(cameraDelegate.getCameraController()));
                // stabilizer
                BMGStabilizer stabilizer = videoParams.getStabilizer();
                // Before the stabilizer is handed over, its type is refreshed from the current
                // anti-shake mode. A view mode then adds its default distance, its fov and its
                // height/width aspect, e.g. width 16 and height 9 give 0.5625.
                if (stabilizer != null) {
                    videoParams.updateStabilizer(videoParams.getStabType(videoParams.getAntiShakeMode()));
                    ViewMode viewMode = videoParams.getViewMode();
                    if (viewMode != null) {
                        videoParams.updateStabilizer(viewMode.getDefaultDistance(), viewMode.getDefaultFov(), viewMode.getHeightRatio() * 1.0f / viewMode.getWidthRatio());
                    }
                    info.setStabilizer(stabilizer);
                    info.setStabilizingType(videoParams.getStabilizingType(videoParams.getAntiShakeMode()));
                }
                info.setOffset(renderModelType.getOffset());
                info.setLogoInfo(renderOptionDelegate.getLogoInfo(renderOptionDelegate.isLogoEnabled()));
                info.setFilterInfos(getClipFilterInfos(clipIndex));
                info.setSphereSlices(50);
                info.setSphereStacks(25);
                return info;
            }

            @Override
            public void onRenderNotify(int event, int info, int extra) {

            }

            @Override
            public void onSmartTrackUpdate(float[] values) {

            }

            @Override
            public void onSmartTrackFail(int event, String version, String reason) {

            }
        }, new Handler(Looper.getMainLooper()));
        // Lifecycle registration, frame rate and end behaviour are set before bindView; with
        // looping off, playback pauses on the last frame and onComplete fires.
        mRender.register(mLifecycle);
        mRender.setFps(30.0);
        mRender.setEndBehaviour(mPlayVideoParams.isLooping() ? BMGPreviewerSession.EndBehaviour.LOOP : BMGPreviewerSession.EndBehaviour.PAUSE_ON_LAST_FRAME);
        mRender.bindView(mGraphicView);
    }

    /**
     * Uses the graphic view's measured size for the watermark; calculateGraphicViewSize calls the
     * three-argument form with layout-param sizes instead.
     */
    private ClipRenderInfo.FilterInfo[] getClipFilterInfos(int clipIndex) {
        return getClipFilterInfos(clipIndex, mGraphicView.getMeasuredWidth(), mGraphicView.getMeasuredHeight());
    }

    /**
     * Merges the clip's own filters with a watermark filter sized to the view; the watermark entry
     * is null when the delegate reports the watermark disabled for this play's apply-watermark
     * flag.
     */
    private ClipRenderInfo.FilterInfo[] getClipFilterInfos(int clipIndex, int viewWidth, int viewHeight) {
        RenderOptionDelegate renderOptionDelegate = mRenderOptionDelegateList.get(clipIndex);
        ClipRenderInfo.FilterInfo[] optionFilterInfos = renderOptionDelegate.getFilterInfoArray(false);
        ClipRenderInfo.FilterInfo watermarkFilterInfo = mWatermarkDelegate.isWatermarkEnabled(mPlayVideoParams.isApplyWatermark())
                ? mWatermarkDelegate.getWatermarkFilterInfo(viewWidth, viewHeight, mPlayVideoParams.isApplyWatermark())
                : null;
        return FilterInfoUtils.mergeFilterInfos(optionFilterInfos, watermarkFilterInfo);
    }

    /**
     * Cut scenes carry only the watermark filter, built from the graphic view's measured size.
     */
    private ClipRenderInfo.FilterInfo[] getCutSceneFilterInfos() {
        ClipRenderInfo.FilterInfo watermarkFilterInfo = mWatermarkDelegate.isWatermarkEnabled(mPlayVideoParams.isApplyWatermark())
                ? mWatermarkDelegate.getWatermarkFilterInfo(mGraphicView.getMeasuredWidth(), mGraphicView.getMeasuredHeight(), mPlayVideoParams.isApplyWatermark())
                : null;
        return FilterInfoUtils.getFilterInfos(watermarkFilterInfo);
    }

    private void bindRenderer(int playId) {
        mRenderPlayId = playId;
    }

    /**
     * False once the view was reset (mPlayId -1), or while a newer play() has taken a new id but
     * bindResources has not yet rebound the renderer to it.
     */
    private boolean isPlayIdMatched() {
        boolean matched = mPlayId >= 0 && mRenderPlayId == mPlayId;
        if (!matched) {
            sLogger.w("playId is not matched, maybe player is destroyed?");
        }
        return matched;
    }

    private void createController() {
        // Horizontal, vertical and zoom gestures are switched off, so the controller passes taps,
        // presses, scrolls and flings to the listener without moving the camera; the overall
        // enabled flag comes from the play parameters.
        mGestureController = new GestureController(getContext(), null, null);
        mGestureController.setEnabled(isGestureEnabled());
        mGestureController.setHorizontalEnabled(false);
        mGestureController.setVerticalEnabled(false);
        mGestureController.setZoomEnabled(false);

        mGestureController.setOnGestureChangeListener(getOnGestureChangeListener());
    }

    private void bindController() {
        // Every camera-capable clip gets a new DefaultCameraController on each play; its sphere
        // view mode depends on whether switching animation is requested.
        for (int i = 0; i < mProjectParams.getVideoParamsList().size(); i++) {
            if (applyCamera(i)) {
                // in mProjectParams.getVideoParamsList(), position = clipIndex
                mCameraDelegateList.get(i).setCameraController(new DefaultCameraController(mCameraDelegateList.get(i).getSphereViewMode(mPlayVideoParams.isWithSwitchingAnimation())));
            }
        }
    }

    private int getGraphicViewBackgroundColor() {
        return Color.parseColor("#000000");
    }

    private int getRenderBackgroundColor() {
        return 0;
    }

    /**
     * For each visible clip with a camera controller and free capture, the transform at that
     * clip's current source timestamp is pushed to the camera as fov, distance, yaw and pitch,
     * with 0 as the last argument. The update is skipped while the two lists disagree in size.
     */
    private synchronized void updateEulerToCamera() {
        if (mClipIndexList == null || mFrameSrcTimestampList == null) {
            return;
        }
        if (mClipIndexList.size() != mFrameSrcTimestampList.size()) {
            sLogger.e("onRenderBefore, but clip size does not equals with frame src time stamp size!");
            return;
        }

        for (int i = 0; i < mClipIndexList.size(); i++) {
            int clipIndex = mClipIndexList.get(i);
            long frameSrcTimestamp = mFrameSrcTimestampList.get(i);
            if (!applyCamera(clipIndex) || mCameraDelegateList.get(clipIndex).getCameraController() == null) {
                continue;
            }
            if (!applyFreeCapture(clipIndex)) {
                continue;
            }
            Transform transform = mFreeCaptureDelegateList.get(clipIndex).getTransform(frameSrcTimestamp, true);
            mCameraDelegateList.get(clipIndex).setTransform(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch(), 0);
        }
    }

    /**
     * 设置部分播放参数（projectParams 与 playVideoParams，其中 projectParams 不可为空）
     * 调用此方法会销毁已有播放器，新的播放器在调用 play 方法时创建
     * <p>
     * Set some play parameters (projectParams and playVideoParams, projectParams could not be null)
     * This method destroys the old player; a new one is created when ({@link #play()}) is called
     *
     * @param projectParams   视频参数，不可为空
     *                        Video parameters, could not be null
     * @param playVideoParams 播放参数
     *                        Play parameters
     */
    public void setParams(IProjectParams projectParams, IPlayVideoParams playVideoParams) {
        // Destroying first with true frees the previous Previewer2 and clears the old delegates.
        // getSource therefore sees no proxy delegates here and describes the original clip URLs.
        // This Previewer2 serves only for time mapping before and alongside the renderer.
        destroyResources(true);
        mProjectParams = projectParams;
        mPlayVideoParams = playVideoParams;
        mPreviewer2 = new Previewer2(null);
        // getSource calls loadExtraData on every clip, on the calling thread.
        mPreviewer2.setSource(PreviewerUtil.getPreviewerSource(getSource()));
    }

    /**
     * 根据调用 setParams 方法设置的参数播放视频
     * <p>
     * Play video according to the parameters set by setParams
     */
    public void play() {
        if (mProjectParams == null || mProjectParams.getVideoParamsList() == null || mProjectParams.getVideoParamsList().size() == 0) {
            sLogger.e("play, but projectParams is null or videoParamsList is empty!");
            return;
        }
        if (mPlayVideoParams == null) {
            sLogger.e("play, but playVideoParams is null!");
            return;
        }
        // A second play() while one is loading is ignored; the running load keeps ownership of
        // mIsLoading.
        if (isLoading()) {
            return;
        }

        setLoading(true);

        // The new id invalidates any earlier loader thread and renderer callbacks. The parameters
        // are captured in locals so that the worker uses this play's lists even if setParams
        // replaces the fields meanwhile.
        mPlayId = EventIdUtils.getEventId();
        IProjectParams projectParams = mProjectParams;
        IPlayVideoParams playVideoParams = mPlayVideoParams;
        int playId = mPlayId;
        // Delegates are built on the calling thread before the worker starts, because the worker
        // reads mProxyDelegateList while preparing proxy files.
        createDelegates();

        // A one-element array so that the anonymous Runnable can record failure.
        final boolean[] failed = {false};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each step re-checks cancellation and failure. Clips with gyro data get a
                // stabilizer built and loaded; the first stabilizer failure reports code -10000
                // and ends the loop. Proxy files are prepared only when the play parameters ask
                // for proxies.
                for (int i = 0; i < projectParams.getVideoParamsList().size(); i++) {
                    IVideoParams videoParams = projectParams.getVideoParamsList().get(i);
                    if (!isCanceled(playId) && !failed[0]) {
                        videoParams.loadExtraData();
                    }
                    if (!isCanceled(playId) && !failed[0] && videoParams.hasGyroList()) {
                        videoParams.createStabilizer(videoParams.inputGyroBySegment());
                        final int index = i;
                        failed[0] = !videoParams.loadStabilizer(new ILoadStabilizerListener() {
                            @Override
                            public void onStabilizerLoadProgress(long progress, long total) {
                                sLogger.d(Arrays.toString(videoParams.getUrlsForPlay()) + " onStabilizerLoadProgress: " + progress + " / " + total);
                                if (mProjectPlayerViewListener != null) {
                                    // Progress is reported as a fraction, e.g. 30 of 120 units
                                    // gives 0.25, tagged with the clip index.
                                    mProjectPlayerViewListener.onCalculateAntiShakeDataProgress(index, progress * 1.f / total);
                                }
                            }
                        });
                        if (failed[0]) {
                            if (mBasePlayerViewListener != null) {
                                mBasePlayerViewListener.onFail(-10000, ProjectPlayerView.this.getClass().getSimpleName(), "load stabilizer fail! index is " + i);
                            }
                            break;
                        }
                    }
                    if (!isCanceled(playId) && !failed[0] && playVideoParams.isApplyProxy()) {
                        mProxyDelegateList.get(i).prepareProxyFile();
                    }
                }

                // Results are handed back to the main thread, where the view and renderer are
                // created and bound.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isCanceled(playId)) {
                        sLogger.w("playId is not matched, maybe player is destroyed?");
                        // A newer play() owns the loading flag, so it is left untouched then.
                        if (mPlayId < 0) {
                            ProjectPlayerView.this.setLoading(false);
                        }
                        return;
                    }
                    // After a stabilizer failure only the loading flag is cleared; onFail has
                    // already been sent from the worker.
                    if (failed[0]) {
                        sLogger.e("load info failed!");
                        ProjectPlayerView.this.setLoading(false);
                        return;
                    }
                    // Views, renderer and controller are created once and reused across plays
                    // until destroyResources; only the binding is redone for each play id.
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
        // The loader runs on a new thread at maximum priority for every play() call.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Every per-clip list gets exactly one entry per clip, in clip order. The camera delegate is
     * added before applyCamera(i) is evaluated, since applyCamera reads index i of that list.
     * Clips without camera support get a null free-capture entry.
     */
    private void createDelegates() {
        mClipIndexList = new ArrayList<>();
        mClipIndexLoadMoreInfo = -1;
        mLoadMoreInfoQueue = new ConcurrentLinkedQueue<>();
        mFrameSrcTimestampList = new ArrayList<>();
        // The delegate lists are replaced under the monitor that the synchronized readers
        // calculateDelegateViewSize and updateExtraView also hold.
        synchronized (this) {
            mWatermarkDelegate = new WatermarkDelegate(mProjectParams);
            mProxyDelegateList = new ArrayList<>();
            mRenderOptionDelegateList = new ArrayList<>();
            mCameraDelegateList = new ArrayList<>();
            mFreeCaptureDelegateList = new ArrayList<>();
            mFloatTextDelegateList = new ArrayList<>();
            mExtraViewDelegateList = new ArrayList<>();
            List<IVideoParams> videoParamsList = mProjectParams.getVideoParamsList();
            for (int i = 0; i < videoParamsList.size(); i++) {
                IVideoParams videoParams = videoParamsList.get(i);

                ProxyDelegate proxyDelegate = new ProxyDelegate();
                final int index = i;
                proxyDelegate.setProxyDelegateCallback(new ProxyDelegate.IProxyDelegateCallback() {
                    @Override
                    public void onPrepareProxyFileProgress(double percent) {
                        if (mProjectPlayerViewListener != null) {
                            mProjectPlayerViewListener.onGenerateProxyFileProgress(index, (float) percent);
                        }
                    }
                });
                proxyDelegate.setProxyParams(videoParams);
                mProxyDelegateList.add(proxyDelegate);

                RenderOptionDelegate renderOptionDelegate = new RenderOptionDelegate(videoParams, videoParams);
                mRenderOptionDelegateList.add(renderOptionDelegate);

                CameraDelegate cameraDelegate = new CameraDelegate();
                cameraDelegate.setCameraParams(videoParams);
                mCameraDelegateList.add(cameraDelegate);
                if (applyCamera(i)) {
                    FreeCaptureDelegate freeCaptureDelegate = new FreeCaptureDelegate();
                    freeCaptureDelegate.setFreeCaptureParams(videoParams);
                    mFreeCaptureDelegateList.add(freeCaptureDelegate);
                } else {
                    mFreeCaptureDelegateList.add(null);
                }

                FloatTextDelegate floatTextDelegate = new FloatTextDelegate();
                floatTextDelegate.setFloatTextParams(videoParams);
                mFloatTextDelegateList.add(floatTextDelegate);

                ExtraViewDelegate extraViewDelegate = new ExtraViewDelegate();
                extraViewDelegate.setExtraViewParams(videoParams);
                extraViewDelegate.setFloatTextDelegate(floatTextDelegate);
                mExtraViewDelegateList.add(extraViewDelegate);
            }

            // One cut-scene delegate per CutScene in list order, so entry i belongs to the
            // transition that follows clip i.
            mCutSceneDelegateList = new ArrayList<>();
            List<CutScene> cutSceneList = mProjectParams.getCutSceneList();
            for (CutScene cutScene : cutSceneList) {
                CutSceneDelegate cutSceneDelegate = new CutSceneDelegate();
                cutSceneDelegate.setCutScene(cutScene);
                mCutSceneDelegateList.add(cutSceneDelegate);
            }
        }
    }

    private void playInner() {
        // option 7 is set when any clip is not a local file
        boolean hasOnlineFile = false;
        // The loop stops at the first non-local clip, so hasOnlineFile ends up true exactly when
        // any clip is remote.
        for (IVideoParams videoParams : mProjectParams.getVideoParamsList()) {
            hasOnlineFile = !videoParams.isLocal();
            if (hasOnlineFile) {
                break;
            }
        }
        Options options = new Options();
        options.setBool(7, hasOnlineFile);
        // The renderer is rebuilt from the full source and starts at the restore position taken
        // from the play parameters.
        mRender.rebuildRenderWithSource(getSource(), options, mPlayVideoParams.getRestorePlayPosition());
    }

    /**
     * Builds one source clip per clip, using the proxy's URL, fps and duration when applyProxy
     * holds and the original values otherwise. Each clip except the last adds its following cut
     * scene's duration, so the cut-scene list must hold at least one entry fewer than the clip
     * list.
     */
    private BMGPreviewerSource getSource() {
        for (int i = 0; i < mProjectParams.getVideoParamsList().size(); i++) {
            IVideoParams videoParams = mProjectParams.getVideoParamsList().get(i);
            videoParams.loadExtraData();
        }

        BMGSourceClip[] bmgSourceClips = new BMGSourceClip[mProjectParams.getVideoParamsList().size()];
        for (int i = 0; i < mProjectParams.getVideoParamsList().size(); i++) {
            IVideoParams videoParams = mProjectParams.getVideoParamsList().get(i);
            boolean applyProxy = applyProxy(i);
            bmgSourceClips[i] = BMGUtils.prepareBMGSourceClip(applyProxy ? new String[]{mProxyDelegateList.get(i).getProxyUrl()} : videoParams.getUrlsForPlay(),
                    videoParams.isVideo(), applyProxy ? mProxyDelegateList.get(i).getProxyFps() : videoParams.getFps(), applyProxy ? mProxyDelegateList.get(i).getProxyDurationInMs() : videoParams.getDurationInMs(),
                    videoParams.hasAudio(), videoParams.getSourceVolume(), videoParams.getSpeedSectionList(), videoParams.getSpeedFactor(), videoParams.getTrimStart(), videoParams.getTrimEnd(),
                    i < mProjectParams.getVideoParamsList().size() - 1 ? mProjectParams.getCutSceneList().get(i).getDuration() : 0, Float.MAX_VALUE, videoParams.getExtraInfoPos(), true);
        }
        // Background music is attached only when the project has BGM data; otherwise the BGM clip
        // is null and its weight 0.
        return BMGPreviewerSourceBuilder.buildPreviwerSouce(bmgSourceClips,
                mProjectParams.containsBgmData() ? BMGUtils.prepareEntireBgmSourceClip(mProjectParams.getBgmUrl(), mProjectParams.getBgmDuration(), mProjectParams.getBgmOffset()) : null,
                mProjectParams.containsBgmData() ? mProjectParams.getBgmWeight() : 0,
                FrameworksPathUtils.getCacheCutSceneProjectPath());
    }

    /**
     * The listener is notified on every call, even when the value does not change.
     */
    private void setLoading(boolean isLoading) {
        sLogger.d("setLoading " + isLoading);
        mIsLoading = isLoading;
        if (mBasePlayerViewListener != null) {
            mBasePlayerViewListener.onLoadingStatusChanged();
        }
    }

    /**
     * 获取加载中状态
     * Get loading status
     *
     * @return true-加载中 false-未加载
     * true-loading false-not loading
     */
    public boolean isLoading() {
        return mIsLoading;
    }

    private void setBlocked(boolean isBlocked) {
        mIsBlocked = isBlocked;
        if (mProjectPlayerViewListener != null) {
            mProjectPlayerViewListener.onBlockStatusChanged();
        }
    }

    /**
     * 获取是否阻塞状态
     * Get blocked status
     *
     * @return true-阻塞 false-未阻塞
     * true-blocked false-not blocked
     */
    public boolean isBlocked() {
        return mIsBlocked;
    }

    /**
     * 跳转到指定时间戳
     * Seek to (ms)
     *
     * @param position 需要跳转的时间戳（ms）
     *                 The timestamp needed to it
     */
    public void seekTo(long position) {
        // Clamps into [0, total duration]: with a 12000 ms project, seekTo(15000) seeks to 12000
        // and seekTo(-5) seeks to 0. Before the renderer exists the call does nothing.
        if (mRender != null) {
            long[] range = new long[]{0, getVideoTotalDuration()};
            if (position < range[0]) {
                sLogger.e("seek position(" + position + ") < minSeekPosition(" + range[0] + "), format it to minSeekPosition");
                position = range[0];
            }

            if (position > range[1]) {
                sLogger.e("seek position(" + position + ") > maxSeekPosition(" + range[1] + "), format it to maxSeekPosition");
                position = range[1];
            }

            // The returned id is kept so that onSeek can recognise completion of this seek alone.
            mSeekId = mRender.seek(position);
            sLogger.d("seekTo " + position + ", seekId is " + mSeekId);
        }
    }

    /**
     * 暂停播放
     * Pause
     */
    public void pause() {
        if (mRender != null) {
            mRender.pause();
            onPlayStateChanged();
        }
    }

    /**
     * 恢复播放
     * Continue
     */
    public void resume() {
        // After completion, playback seeks to 0 and stores that seek's id; onSeek calls resume()
        // again once it finishes, and mIsPlayComplete is false by then, so start runs.
        if (mRender != null) {
            if (mIsPlayComplete) {
                // playback finished, restart from the beginning once the seek completes
                seekTo(0);
                mResumeOnSeekId = mSeekId;
            } else {
                mRender.start();
                onPlayStateChanged();
            }
        }
    }

    /**
     * 获取播放状态
     * Get playing status
     *
     * @return true-播放中 false-未播放
     * true-playing false-not playing
     */
    public boolean isPlaying() {
        if (mRender != null) {
            return mRender.isPlaying();
        }
        return false;
    }

    /**
     * Extra views are refreshed on the view thread because their visibility depends on
     * isPlaying().
     */
    private void onPlayStateChanged() {
        if (mProjectPlayerViewListener != null) {
            mProjectPlayerViewListener.onPlayStateChanged();
        }
        post(() -> updateExtraView());
    }

    private void onProgressChanged() {
        // Before onPrepared nothing is reported, even if frames arrive.
        if (mIsPrepared) {
            long currentPosition = getVideoCurrentPosition();
            long totalDuration = getVideoTotalDuration();
            if (mProjectPlayerViewListener != null) {
                mProjectPlayerViewListener.onProgressChanged(currentPosition, totalDuration);
            }
        }
    }

    /**
     * 获取当前播放时间戳（ms）
     * Get getting current position (ms)
     *
     * @return 当前播放时间戳（ms）
     * the current position (ms)
     */
    public long getVideoCurrentPosition() {
        if (mRender != null) {
            // The renderer's clock time is truncated to whole milliseconds.
            return (long) mRender.getPlaybackProgress().getClockTime();
        }
        return 0;
    }

    /**
     * 获取视频总时长（ms）
     * Get total duration
     *
     * @return 视频总时长（ms）
     * the total duration (ms)
     */
    public long getVideoTotalDuration() {
        // With a renderer its duration is used; otherwise the last clip's trim end is mapped
        // through Previewer2 into project time. That needs a non-empty clip list and gives 0 when
        // no mapping is available.
        if (mRender != null) {
            return (long) mRender.getDuration();
        } else if (mProjectParams != null) {
            int clipIndex = mProjectParams.getVideoParamsList().size() - 1;
            IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
            return convertSrcTimeToMediaTime(clipIndex, videoParams.getTrimEnd());
        }
        sLogger.e("getVideoTotalDuration, but mProjectParams is null!");
        return 0;
    }

    /**
     * 获取剪辑起止时间戳（ms）
     * [0]-开始时间 [1]-结束时间
     * Get clip play range on project position
     * [0]-begin [1]-end
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 剪辑起止时间戳（ms）数组
     * clip play range on project (ms) array
     */
    public long[] getClipPositionRange(int clipIndex) {
        // Maps the clip's trim start and end through Previewer2 instead of the renderer, so it
        // works before play() but yields 0s once the parameters are destroyed.
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        return new long[]{convertSrcTimeToMediaTime(clipIndex, videoParams.getTrimStart()), convertSrcTimeToMediaTime(clipIndex, videoParams.getTrimEnd())};
    }

    /**
     * 获取转场起止时间戳（ms）
     * [0]-开始时间 [1]-结束时间
     * Get cut scene play range on project (ms)
     * [0]-begin [1]-end
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 转场起止时间戳（ms）数组
     * cut scene play range on project (ms) array
     */
    public long[] getCutScenePositionRange(int clipIndex) {
        // The range starts where the clip ends, excluding its closing cut scene, and lasts the cut
        // scene's duration. A clip ending at 5000 ms with an 800 ms cut scene gives [5000, 5800].
        // A non-positive start gives [0, 0], and an index without a cut scene (such as the last
        // clip) gives an empty range at the start.
        long clipCutSceneStartTime = -1;
        if (mRender != null) {
            clipCutSceneStartTime = (long) mRender.getClipEndTimeMsExcludeEndCutscenes(clipIndex);
        } else if (mPreviewer2 != null) {
            clipCutSceneStartTime = (long) mPreviewer2.getClipEndTimeMsExcludeEndCutscenes(clipIndex);
        }
        if (clipCutSceneStartTime <= 0) {
            return new long[]{0, 0};
        }

        CutScene cutScene = null;
        if (clipIndex < mProjectParams.getCutSceneList().size()) {
            cutScene = mProjectParams.getCutSceneList().get(clipIndex);
        }
        if (cutScene == null) {
            sLogger.w("getClipCutScenePositionRange, but no cutScene!");
            return new long[]{clipCutSceneStartTime, clipCutSceneStartTime};
        }

        return new long[]{clipCutSceneStartTime, clipCutSceneStartTime + cutScene.getDuration()};
    }

    /**
     * Returns 0 when Previewer2 is missing or cannot map the position, so callers cannot tell such
     * failures from a real position of 0.
     */
    private long convertSrcTimeToMediaTime(int clipIndex, long position) {
        if (mPreviewer2 == null) {
            sLogger.e("convertSrcTimeToMediaTime called before setParams or after destroyResources(true)");
            return 0;
        }

        Previewer2.MediaPosition mediaPositionMs = mPreviewer2.mapSrcTimeToMediaTime(clipIndex, position);
        if (mediaPositionMs == null) {
            sLogger.e("convertSrcTimeToMediaTime called before setParams or after destroyResources(true)");
            return 0;
        }
        return (long) mediaPositionMs.mediaTimeMs;
    }

    /**
     * 获取当前的项目参数
     * Get the current project parameters
     *
     * @return 当前的项目参数
     * the current project parameters
     */
    public IProjectParams getProjectParams() {
        return mProjectParams;
    }

    /**
     * Keeps the parameters and Previewer2, so a later play() or the ON_RESUME handler can rebuild
     * the session.
     */
    public void destroyResources() {
        destroyResources(false);
    }

    /**
     * The renderer is terminated before the GraphicView it draws into is destroyed. Stabilizers
     * and proxy files are cancelled, and resetParams sets mPlayId to -1, which makes any running
     * loader thread and pending callbacks stop at their next check.
     */
    public void destroyResources(boolean destroyParams) {
        sLogger.d("destroyResources");

        // Clears the pending queue and cancels the stabilizer of the clip currently counted as
        // loading.
        stopLoadMoreInfo(true);
        if (mRender != null) {
            mRender.terminate();
            mRender = null;
        }
        if (mGraphicView != null) {
            removeView(mGraphicView);
            mGraphicView.destroy();
            mGraphicView = null;
        }
        if (mFloatTextView != null) {
            removeView(mFloatTextView);
            mFloatTextView = null;
        }
        if (mGestureController != null) {
            mGestureController.destroy();
            mGestureController = null;
        }
        if (mProjectParams != null) {
            for (IVideoParams videoParams : mProjectParams.getVideoParamsList()) {
                videoParams.cancelStabilizer();
            }
        }
        if (mWatermarkDelegate != null) {
            mWatermarkDelegate = null;
        }
        if (mProxyDelegateList != null) {
            for (ProxyDelegate proxyDelegate : mProxyDelegateList) {
                if (proxyDelegate != null) {
                    proxyDelegate.cancelProxyFile();
                    proxyDelegate.reset();
                }
            }
            mProxyDelegateList.clear();
            mProxyDelegateList = null;
        }
        if (mRenderOptionDelegateList != null) {
            mRenderOptionDelegateList.clear();
            mRenderOptionDelegateList = null;
        }
        if (mCameraDelegateList != null) {
            for (CameraDelegate cameraDelegate : mCameraDelegateList) {
                if (cameraDelegate != null) {
                    cameraDelegate.reset();
                }
            }
            mCameraDelegateList.clear();
            mCameraDelegateList = null;
        }
        if (mFreeCaptureDelegateList != null) {
            for (FreeCaptureDelegate freeCaptureDelegate : mFreeCaptureDelegateList) {
                if (freeCaptureDelegate != null) {
                    freeCaptureDelegate.reset();
                }
            }
            mFreeCaptureDelegateList.clear();
            mFreeCaptureDelegateList = null;
        }
        if (mFloatTextDelegateList != null) {
            for (FloatTextDelegate floatTextDelegate : mFloatTextDelegateList) {
                if (floatTextDelegate != null) {
                    floatTextDelegate.reset();
                }
            }
            mFloatTextDelegateList.clear();
            mFloatTextDelegateList = null;
        }
        if (mExtraViewDelegateList != null) {
            mExtraViewDelegateList.clear();
            mExtraViewDelegateList = null;
        }
        if (mCutSceneDelegateList != null) {
            mCutSceneDelegateList.clear();
            mCutSceneDelegateList = null;
        }
        // Runs whether or not parameters are kept, so every flag and runtime list starts fresh for
        // the next play().
        resetParams();
        if (destroyParams) {
            destroyParams();
        }
    }

    /**
     * Frees the native previewer; afterwards the time-mapping methods return 0 until setParams
     * builds a new one.
     */
    private void destroyParams() {
        mProjectParams = null;
        mPlayVideoParams = null;
        if (mPreviewer2 != null) {
            mPreviewer2.free();
            mPreviewer2 = null;
        }
    }

    /**
     * Synchronized so that render callbacks writing the lists under the same monitor never see
     * them cleared halfway.
     */
    private synchronized void resetParams() {
        mPlayId = -1;
        mRenderPlayId = -1;
        mIsLoading = false;
        mIsPrepared = false;
        mIsBlocked = false;
        mIsResourcesAvailable = false;
        mIsPlayComplete = false;
        mIsPausedByLoadMoreInfo = false;
        mSeekId = -1;
        mResumeOnSeekId = -1;
        if (mClipIndexList != null) {
            mClipIndexList.clear();
            mClipIndexList = null;
        }
        mClipIndexLoadMoreInfo = -1;
        mClipIndexWaitForLoadMoreInfo = -1;
        mLoadMoreInfoQueue = null;
        if (mFrameSrcTimestampList != null) {
            mFrameSrcTimestampList.clear();
            mFrameSrcTimestampList = null;
        }
    }

    /**
     * A single visible clip shows its extra views at the frame's timestamp; during a cut scene
     * every visible clip's extra views are hidden by passing -1. Nothing happens while the two
     * lists differ in size.
     */
    private synchronized void updateExtraView() {
        if (mClipIndexList == null || mFrameSrcTimestampList == null) {
            return;
        }
        if (mClipIndexList.size() != mFrameSrcTimestampList.size()) {
            return;
        }

        for (int i = 0; i < mClipIndexList.size(); i++) {
            int clipIndex = mClipIndexList.get(i);
            long frameSrcTimestamp = mFrameSrcTimestampList.get(i);
            ExtraViewDelegate extraViewDelegate = mExtraViewDelegateList.get(clipIndex);
            if (extraViewDelegate != null) {
                if (mFrameSrcTimestampList.size() == 1) {
                    // single clip, show
                    extraViewDelegate.updateExtraView(frameSrcTimestamp, isPlaying(), false, true, false, false);
                } else {
                    // cut scene, hide
                    extraViewDelegate.updateExtraView(-1, isPlaying(), false, false, false, false);
                }
            }
        }
    }

    /**
     * 设置偏移模式
     * Set offset mode
     *
     * @param clipIndex      剪辑 index
     *                       the clip index
     * @param offsetMode     偏移模式
     *                       offset mode
     */
    public void setOffset(int clipIndex, String offsetMode) {
        // The per-clip setters share one pattern: with no renderer the call is dropped and the
        // value is not stored. Otherwise the value goes into the clip parameters and reaches the
        // renderer at once only if the clip is on screen; other clips pick it up when their
        // ClipRenderInfo is next built.
        if (mRender == null) {
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            videoParams.setOffsetForPlay(offsetMode);
        }
        if (mClipIndexList.contains(clipIndex)) {
            RenderModelType renderModelType = mRenderOptionDelegateList.get(clipIndex).getRenderModelType(0);
            // The offset is read back through the render-option delegate, which was constructed
            // from the same clip parameters that were just updated.
            mRender.onUpdateOffset(renderModelType.getOffset());
        } else {
            sLogger.d("setOffset, but not current playing clip, so do not update Render");
        }
    }

    /**
     * 获取偏移模式
     * Get offset mode
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 当前的偏移模式
     * the current offset mode
     */
    public String getOffset(int clipIndex) {
        // Reads straight from the clip parameters, so it works without a renderer, but an index
        // outside the clip list throws.
        if (mProjectParams.getVideoParamsList().get(clipIndex) != null) {
            return mProjectParams.getVideoParamsList().get(clipIndex).getOffsetForPlay();
        }
        return null;
    }

    /**
     * 设置防抖模式。若为当前播放中的剪辑，会同时更新渲染中的防抖类型
     * <p>
     * Set anti-shake mode; if the clip is currently playing, the rendering anti-shake type is updated too
     *
     * @param clipIndex       剪辑 index
     *                        the clip index
     * @param antiShakeMode   防抖模式
     *                        anti-shake mode
     */
    public void setAntiShakeMode(int clipIndex, AntiShakeMode antiShakeMode) {
        // Needs a renderer and a stabilizer on the clip. The old types are computed from the
        // stored mode before setAntiShakeMode overwrites it; the stabilizer is retuned only when
        // the stab type changes, and the renderer is told only when the stabilizing type changes.
        if (mRender == null) {
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams.getStabilizer() == null) {
            return;
        }
        int oldStabType = videoParams.getStabType(videoParams.getAntiShakeMode());
        int newStabType = videoParams.getStabType(antiShakeMode);
        ClipRenderInfo.StabilizingType oldStabilizingType = videoParams.getStabilizingType(videoParams.getAntiShakeMode());
        ClipRenderInfo.StabilizingType newStabilizingType = videoParams.getStabilizingType(antiShakeMode);
        videoParams.setAntiShakeMode(antiShakeMode);
        if (mClipIndexList.contains(clipIndex)) {
            if (oldStabType != newStabType) {
                sLogger.d("updateStabType start");
                BMGStabilizer stabilizer = videoParams.getStabilizer();
                if (stabilizer != null) {
                    stabilizer.updateStabType(newStabType);
                }
                sLogger.d("updateStabType end");
            }
            if (!oldStabilizingType.equals(newStabilizingType)) {
                mRender.onStabilizingTypeChanged(newStabilizingType);
            }
        } else {
            sLogger.d("setAntiShakeMode, but not current playing clip, so do not update Render");
        }
    }

    /**
     * 获取防抖类型
     * Get anti-shake mode
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 当前的防抖类型
     * the current anti-shake mode
     */
    public AntiShakeMode getAntiShakeMode(int clipIndex) {
        // The getters that read mRenderOptionDelegateList need the list built by play(); the
        // fallback value applies only to a null entry.
        if (mRenderOptionDelegateList.get(clipIndex) != null) {
            return mRenderOptionDelegateList.get(clipIndex).getAntiShakeMode();
        }
        return AntiShakeMode.DEFAULT;
    }

    /**
     * 获取防抖状态
     * Get anti-shake status
     * <p>false-关 true-开
     * false-disabled true-enabled</p>
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 防抖状态
     * Anti-shake status
     */
    public boolean isAntiShakeEnabled(int clipIndex) {
        if (mRenderOptionDelegateList.get(clipIndex) != null) {
            return mRenderOptionDelegateList.get(clipIndex).isAntiShakeEnabled();
        }
        return true;
    }

    /**
     * 设置是否显示水印图片
     * Set enable logo
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @param enabled   true-开 false-关
     *                  true-enabled false-disabled
     */
    public void setLogoEnabled(int clipIndex, boolean enabled) {
        if (mRender == null) {
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            videoParams.setLogoEnabled(enabled);
        }
        if (mClipIndexList.contains(clipIndex)) {
            // The logo info is rebuilt with the new flag and pushed to the renderer directly.
            mRender.updateLogo(mRenderOptionDelegateList.get(clipIndex).getLogoInfo(enabled));
        } else {
            sLogger.d("setLogoEnabled, but not current playing clip, so do not update Render");
        }
    }

    /**
     * 获取水印图片显示状态
     * Get enable logo
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 显示状态
     * enable or not
     */
    public boolean isLogoEnabled(int clipIndex) {
        if (mRenderOptionDelegateList.get(clipIndex) != null) {
            return mRenderOptionDelegateList.get(clipIndex).isLogoEnabled();
        }
        return false;
    }

    /**
     * 设置 Lut 滤镜。若为当前播放中的剪辑，会同时更新渲染中的滤镜
     * Set lut filter; if the clip is currently playing, the rendering filter is updated too
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @param lutFilter Lut 滤镜
     *                  Lut filter
     */
    public void setLutFilter(int clipIndex, LutFilter lutFilter) {
        if (mRender == null) {
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            videoParams.setLutFilter(lutFilter);
        }
        if (mClipIndexList.contains(clipIndex)) {
            // The full filter array is rebuilt, so the clip's other filters and the watermark are
            // sent again along with the changed LUT.
            mRender.onFilterChanged(getClipFilterInfos(clipIndex));
        } else {
            sLogger.d("setLutFilter, but not current playing clip, so do not update Render");
        }
    }

    /**
     * 获取Lut 滤镜信息
     * Get Lut filter
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return Lut 滤镜信息
     * Lut filter info
     */
    public LutFilter getLutFilter(int clipIndex) {
        if (mRenderOptionDelegateList.get(clipIndex) != null) {
            return mRenderOptionDelegateList.get(clipIndex).getLutFilter();
        }
        return LutFilterOriginal.getInstance();
    }

    /**
     * 设置风格滤镜
     * Set style filter
     */
    public void setStyleFilter(int clipIndex, StyleFilter styleFilter) {
        if (mRender == null) {
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            videoParams.setStyleFilter(styleFilter);
        }
        if (mClipIndexList.contains(clipIndex)) {
            mRender.onFilterChanged(getClipFilterInfos(clipIndex));
        } else {
            sLogger.d("setStyleFilter, but not current playing clip, so do not update Render");
        }
    }

    /**
     * 获取风格滤镜信息
     * Get style filter
     */
    public StyleFilter getStyleFilter(int clipIndex) {
        if (mRenderOptionDelegateList.get(clipIndex) != null) {
            return mRenderOptionDelegateList.get(clipIndex).getStyleFilter();
        }
        return StyleFilterOriginal.getInstance();
    }

    /**
     * 设置风格滤镜强度
     * Set Style Filter Intensity
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @param intensity 强度
     *                  Intensity
     */
    public void setStyleFilterIntensity(int clipIndex, float intensity) {
        if (mRender == null) {
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            videoParams.setStyleFilterIntensity(intensity);
        }
        if (mClipIndexList.contains(clipIndex)) {
            // Intensity is sent on its own, without rebuilding the filter array.
            mRender.updateLutStyleFilterIntensity(intensity);
        } else {
            sLogger.d("setStyleFilterIntensity, but not current playing clip, so do not update Render");
        }
    }

    /**
     * 获取风格滤镜强度
     * Get Style Filter Intensity
     */
    public float getStyleFilterIntensity(int clipIndex) {
        if (mRenderOptionDelegateList.get(clipIndex) != null) {
            return mRenderOptionDelegateList.get(clipIndex).getStyleFilterIntensity();
        }
        return 1.0f;
    }

    /**
     * 设置美颜滤镜
     * Set beauty level
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @param level     美颜等级
     *                  beauty level
     */
    public void setBeautyFilterLevel(int clipIndex, int level) {
        if (mRender == null) {
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            videoParams.setBeautyFilterLevel(level);
        }
        if (mClipIndexList.contains(clipIndex)) {
            mRender.onFilterChanged(getClipFilterInfos(clipIndex));
        } else {
            sLogger.d("setBeautyFilterLevel, but not current playing clip, so do not update Render");
        }
    }

    /**
     * 获取美颜等级
     * Get beauty level
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 目前美颜等级
     * current beauty level
     */
    public int getBeautyFilterLevel(int clipIndex) {
        if (mRenderOptionDelegateList.get(clipIndex) != null) {
            return mRenderOptionDelegateList.get(clipIndex).getBeautyFilterLevel();
        }
        return 0;
    }

    /**
     * 设置非全景视频显示模式
     * Set the display mode of the non-panoramic video
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @param fitMode   非全景视频显示模式
     *                  the display mode of the non-panoramic video
     */
    public void setFitMode(int clipIndex, int fitMode) {
        if (mRender == null) {
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            // Only non-panoramic clips accept a fit mode. After the change the extra-view sizes of
            // all visible clips are recalculated, even when the clip is not on screen or the
            // parameters are null.
            if (videoParams.getFileType() != FileType.UNPANORAMA) {
                sLogger.e("setFitMode, but source is not unpanorama, ignored");
                return;
            }
            videoParams.setFitMode(fitMode);
            if (mClipIndexList.contains(clipIndex)) {
                mRender.onContentModeChanged(fitMode);
            }
        }
        calculateDelegateViewSize();
    }

    /**
     * 获取非全景视频显示模式
     * Get the display mode of the non-panoramic video
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 非全景显示模式
     * the display mode of the non-panoramic video
     */
    public int getFitMode(int clipIndex) {
        return mProjectParams.getVideoParamsList().get(clipIndex).getFitMode();
    }

    /**
     * 设置运动模糊
     * Set Motion Blur
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @param enabled   true-开 false-关
     *                  true-enabled false-disabled
     */
    public void setMotionBlur(int clipIndex, boolean enabled) {
        // Only the clip parameters change; the renderer is not told, and this works without a
        // renderer.
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            videoParams.setMotionBlur(enabled);
        }
    }

    /**
     * 获取运动模糊状态
     * Get Motion Blur Stats
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @return 运动模糊状态
     * Motion Blur Stats
     */
    public boolean isMotionBlur(int clipIndex) {
        return mProjectParams.getVideoParamsList().get(clipIndex).isMotionBlur();
    }

    /**
     * 获取当前手势状态。
     * Get the current gesture status
     *
     * @return true-开启 false-禁用
     * true-get into effect false-no effect
     * @see ProjectPlayerView#setViewMode(int, ViewMode)
     */
    public boolean isGestureEnabled() {
        // Reads the play parameters without a null check, so it must not be called before
        // setParams.
        return mPlayVideoParams.isGestureEnabled();
    }

    /**
     * 设置手势状态
     * Set gesture status
     *
     * @param enabled true-开启 false-禁用
     *                true-get into effect false-no effect
     * @see ProjectPlayerView#setViewMode(int, ViewMode)
     */
    public void setGestureEnabled(boolean enabled) {
        // Stores the flag for later plays and applies it to the live controller if one exists.
        if (mPlayVideoParams != null) {
            mPlayVideoParams.setGestureEnabled(enabled);
        }
        if (mGestureController != null) {
            mGestureController.setEnabled(enabled);
        }
    }

    /**
     * Each gesture is forwarded to mGestureListener when one is set; onScroll returns false in
     * every case, while onDown and onSingleTapUp return the listener's answer.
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
            public void onActionUp() {
                if (mGestureListener != null) {
                    mGestureListener.onUp();
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (mGestureListener != null) {
                    return mGestureListener.onTap(event);
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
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
     * Null-safe checks: a null list or null entry counts as unsupported.
     */
    private boolean applyCamera(int clipIndex) {
        return mCameraDelegateList != null
                && mCameraDelegateList.get(clipIndex) != null
                && mCameraDelegateList.get(clipIndex).supportCamera();
    }

    private boolean applyFreeCapture(int clipIndex) {
        return mFreeCaptureDelegateList != null
                && mFreeCaptureDelegateList.get(clipIndex) != null
                && mFreeCaptureDelegateList.get(clipIndex).supportFreeCapture();
    }

    /**
     * A proxy is used only when the play parameters request it and that clip's proxy delegate
     * reports support.
     */
    private boolean applyProxy(int clipIndex) {
        return mPlayVideoParams != null
                && mPlayVideoParams.isApplyProxy()
                && mProxyDelegateList != null
                && mProxyDelegateList.get(clipIndex) != null
                && mProxyDelegateList.get(clipIndex).supportProxy();
    }

    /**
     * 设置基础播放视图监听器
     * Set base player view listener
     *
     * @param basePlayerViewListener 基础播放视图监听器
     *                               base player view listener
     */
    public void setBasePlayerViewListener(IBasePlayerViewListener basePlayerViewListener) {
        mBasePlayerViewListener = basePlayerViewListener;
    }

    /**
     * 设置拼接播放视图监听器
     * Set project player view listener
     *
     * @param projectPlayerViewListener 拼接播放视图监听器
     *                                  project player view listener
     */
    public void setProjectPlayerViewListener(IProjectPlayerViewListener projectPlayerViewListener) {
        mProjectPlayerViewListener = projectPlayerViewListener;
    }

    /**
     * 设置手势结果监听器
     * Set gesture listener
     *
     * @param gestureListener 手势结果监听器
     *                        gesture listener
     * @see ProjectPlayerView#setGestureEnabled(boolean)
     */
    public void setGestureListener(IGestureListener gestureListener) {
        mGestureListener = gestureListener;
    }

    /**
     * Collects the unloaded clips in [clipIndex, clipIndex + count), stopping at the end of the
     * list. With clipIndex 2 and count 2 in a three-clip project, only clip 2 is checked.
     */
    private void resetLoadMoreInfoQueue(int clipIndex, int count) {
        List<IVideoParams> waitToFetchedVideoParamsList = new ArrayList<>();
        for (int i = clipIndex; i < clipIndex + count; i++) {
            List<IVideoParams> videoParamsList = mProjectParams.getVideoParamsList();
            if (i >= videoParamsList.size()) {
                sLogger.d("reach mProjectParams.getVideoParamsList() size limit, break");
                break;
            }
            IVideoParams videoParams = videoParamsList.get(i);
            if (!isMoreInfoLoaded(videoParams)) {
                waitToFetchedVideoParamsList.add(videoParams);
            } else {
                sLogger.d("clipIndex: " + mProjectParams.getVideoParamsList().indexOf(videoParams) + " is skipped (already loaded)");
            }
        }

        // compare item 0 in toFetchedVideoParams list with videoParams in mClipIndexLoadMoreInfo
        boolean skipFirst = false;
        IVideoParams videoParamsLoadMoreInfo = getVideoParamsLoadMoreInfo();
        // If the first clip needed is the one already loading, it is dropped from the list and its
        // load keeps running (stopLoadMoreInfo(false)); otherwise that load is cancelled.
        if (waitToFetchedVideoParamsList.size() > 0 && waitToFetchedVideoParamsList.get(0) == videoParamsLoadMoreInfo) {
            skipFirst = true;
            IVideoParams remove = waitToFetchedVideoParamsList.get(0);
            waitToFetchedVideoParamsList.remove(remove);
            sLogger.d("clipIndex: " + mProjectParams.getVideoParamsList().indexOf(remove) + " is to be loaded but already loading, skipped");
        }
        // stop current fetching
        stopLoadMoreInfo(!skipFirst);
        // add videoParams to queue
        for (int i = 0; i < waitToFetchedVideoParamsList.size(); i++) {
            IVideoParams videoParams = waitToFetchedVideoParamsList.get(i);
            mLoadMoreInfoQueue.offer(videoParams);
            sLogger.d("clipIndex: " + mProjectParams.getVideoParamsList().indexOf(videoParams) + " is offered to queue");
        }
        // get videoParams to currently fetch
        getVideoParamsLoadMoreInfo();
    }

    /**
     * Always empties the queue. withClear additionally cancels the stabilizer of the clip counted
     * as loading and resets the index to -1.
     */
    private void stopLoadMoreInfo(boolean withClear) {
        // clear queue
        if (mLoadMoreInfoQueue != null) {
            mLoadMoreInfoQueue.clear();
        }
        sLogger.d("queue is cleared");
        // cancel fetch
        if (withClear) {
            IVideoParams videoParams = getVideoParamsLoadMoreInfo();
            if (videoParams != null) {
                sLogger.d("clipIndex: " + mProjectParams.getVideoParamsList().indexOf(videoParams) + " stop executing");
                videoParams.cancelStabilizer();
                mClipIndexLoadMoreInfo = -1;
            }
        }
    }

    private IVideoParams getVideoParamsLoadMoreInfo() {
        return mClipIndexLoadMoreInfo >= 0 && mClipIndexLoadMoreInfo <= mProjectParams.getVideoParamsList().size() - 1 ? mProjectParams.getVideoParamsList().get(mClipIndexLoadMoreInfo) : null;
    }

    /**
     * A clip without gyro data never needs a stabilizer, so it counts as loaded.
     */
    private boolean isMoreInfoLoaded(IVideoParams videoParams) {
        return !videoParams.hasGyroList() || videoParams.isStabilizerLoaded();
    }

    /**
     * Acts only for a visible, camera-capable clip whose list sizes agree. It uses the
     * free-capture transform at the clip's current timestamp when free capture is supported, and
     * the delegate's normal transform otherwise.
     */
    private void resetViewAngle(int clipIndex) {
        if (applyCamera(clipIndex) && mFreeCaptureDelegateList.get(clipIndex) != null) {
            int clipIndexListSize = mClipIndexList.size();
            int frameSrcTimestampListSize = mFrameSrcTimestampList.size();
            if (clipIndexListSize != frameSrcTimestampListSize) {
                sLogger.w("resetViewAngle, but clip list size is " + clipIndexListSize + ", frameSrcTimestamp list size is " + frameSrcTimestampListSize + "(not equals)");
                return;
            }
            int index = mClipIndexList.indexOf(clipIndex);
            if (index != -1) {
                Transform transform;
                if (applyFreeCapture(clipIndex)) {
                    transform = mFreeCaptureDelegateList.get(clipIndex).getTransform(mFrameSrcTimestampList.get(index), true);
                } else {
                    transform = mFreeCaptureDelegateList.get(clipIndex).getTransformNormal();
                }
                mCameraDelegateList.get(clipIndex).setTransform(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch(), 0.0f);
            }
        } else {
            sLogger.w("resetViewAngle, but free capture is not supported");
        }
    }

    /**
     * 设置全景视图模式
     * <p>
     * Set sphere view mode
     *
     * @param clipIndex 剪辑 index
     *                  the clip index
     * @param viewMode  全景视图模式
     *                  sphere view mode
     */
    public void setViewMode(int clipIndex, ViewMode viewMode) {
        // Needs camera support on the clip. The mode is stored, and the stabilizer gets the mode's
        // default distance, its fov and its height/width aspect. The camera's sphere view mode is
        // then refreshed and the free-capture delegate informed, and finally the view angle is
        // reset for the current frame.
        if (!applyCamera(clipIndex)) {
            sLogger.w("setViewMode, but camera is not supported");
            return;
        }
        IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
        if (videoParams != null) {
            videoParams.setViewMode(viewMode);
            if (viewMode != null) {
                videoParams.updateStabilizer(viewMode.getDefaultDistance(), viewMode.getDefaultFov(), viewMode.getHeightRatio() * 1.0f / viewMode.getWidthRatio());
            }
        }
        mCameraDelegateList.get(clipIndex).setSphereViewMode(mCameraDelegateList.get(clipIndex).getSphereViewMode(mPlayVideoParams.isWithSwitchingAnimation()));
        mFreeCaptureDelegateList.get(clipIndex).setViewMode(viewMode);
        resetViewAngle(clipIndex);
    }

    /**
     * 设置画幅比例
     * Set screen ratio
     *
     * @param screenRatio 画幅比例
     *                    screen ratio
     */
    public void setScreenRatio(int[] screenRatio) {
        // The ratio is stored on the project and on every non-panoramic clip, then the graphic
        // view and extra views are resized. mProjectParams must already be set.
        mProjectParams.setScreenRatio(screenRatio);
        for (IVideoParams videoParams : mProjectParams.getVideoParamsList()) {
            if (videoParams.getFileType() == FileType.UNPANORAMA) {
                videoParams.setScreenRatio(screenRatio);
            }
        }
        calculateViewsSize();
    }

}
