/*
 * Builds a video export from a project made of several clips. Each clip's parameters feed an
 * exporter clip, render options and a per-frame callback that the render exporter calls. The base
 * task calls loadExtraInfo first, which loads shooting data, AAA and a gyro stabilizer for each
 * clip. It then calls createDelegates, and only after that the getters that assemble the clips,
 * background music, export info and callback. Clip index i maps to entry i of the video params
 * list in every per-clip delegate list, and cut scene i plays between clip i and clip i+1.
 */
package com.melsatra.sdk.export.task.tovideo;

import com.melsatra.arvbmg.exporter.BMGExportInfo;
import com.melsatra.arvbmg.exporter.DashBoardImage;
import com.melsatra.arvbmg.exporter.ExporterClip;
import com.melsatra.arvbmg.exporter.OneRenderExport;
import com.melsatra.arvbmg.previewer.BMGSessionRender;
import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.camera.DefaultCameraController;
import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.arvbmg.render.lottie.transform.LottieUpdateInfo;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.graphicpath.render.rendermodel.RenderModelType;
import com.melsatra.graphicpath.render.source.ImageAsset;
import com.melsatra.sdk.export.ExportTaskUtils;
import com.melsatra.sdk.export.IExportListener;
import com.melsatra.sdk.export.IExportVideoParams;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.listener.ILoadStabilizerListener;
import com.melsatra.sdk.ui.player.CameraControllerFactory;
import com.melsatra.sdk.ui.player.delegate.CameraDelegate;
import com.melsatra.sdk.ui.player.delegate.CutSceneDelegate;
import com.melsatra.sdk.ui.player.delegate.DashBoardDelegate;
import com.melsatra.sdk.ui.player.delegate.ExtraViewDelegate;
import com.melsatra.sdk.ui.player.delegate.FloatTextDelegate;
import com.melsatra.sdk.ui.player.delegate.FreeCaptureDelegate;
import com.melsatra.sdk.ui.player.delegate.RenderOptionDelegate;
import com.melsatra.sdk.ui.player.delegate.WatermarkDelegate;
import com.melsatra.sdk.ui.player.params.CutScene;
import com.melsatra.sdk.ui.player.params.SpeedSection;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.project.IProjectParams;
import com.melsatra.sdk.ui.player.utils.BMGUtils;
import com.melsatra.sdk.ui.player.utils.FilterInfoUtils;
import com.melsatra.sdk.ui.player.utils.FrameInterpolationUtils;
import com.melsatra.sdk.ui.player.video.IVideoParams;
import com.melsatra.sdk.util.FrameworksPathUtils;

import java.util.ArrayList;
import java.util.List;

public class ProjectToVideoTask extends ToVideoTask {

    private static final Logger sLogger = Logger.getLogger(ProjectToVideoTask.class);

    private IProjectParams mProjectParams;
    /**
     * Null until createDelegates runs, so getBMGExportInfo and getRenderExportCallback must only
     * be called after it, as getOneExport does.
     */
    private WatermarkDelegate mWatermarkDelegate;
    /**
     * One entry per clip, in the same order as the video params list; the callback reads it by
     * clip index.
     */
    private List<RenderOptionDelegate> mRenderOptionDelegateList;

    public ProjectToVideoTask(int eventId, IProjectParams projectParams, IExportVideoParams exportVideoParams, IExportListener exportListener) {
        super(eventId, exportVideoParams, exportListener);
        mProjectParams = projectParams;
    }

    @Override
    int loadExtraInfo() {
        // 加载额外的信息：拍摄参数、陀螺仪数据和理论AAA
        int errorCode = 0;
        // Every load step checks the cancel flag and any earlier error. Once a stabilizer fails,
        // the loop still runs to the end but skips every load for the remaining clips. A
        // stopExport between steps also stops all further loading.
        for (int clipIndex = 0; clipIndex < mProjectParams.getVideoParamsList().size(); clipIndex++) {
            IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
            if (!mIsCanceled && errorCode == 0) {
                // 加载拍摄参数
                videoParams.loadExtraData();
            }
            if (!mIsCanceled && errorCode == 0 && videoParams.hasAAAList()) {
                // 加载理论AAA
                videoParams.loadAAA();
            }
            if (!mIsCanceled && errorCode == 0 && videoParams.hasGyroList()) {
                // 加载陀螺仪
                videoParams.createStabilizer(videoParams.inputGyroBySegment());
                // The anonymous listener can only capture an effectively final local, so the loop
                // index is copied here.
                final int finalClipIndex = clipIndex;
                // A false result from loadStabilizer marks the whole load as failed with -10000;
                // the listener only logs progress.
                if (!videoParams.loadStabilizer(new ILoadStabilizerListener() {
                    @Override
                    public void onStabilizerLoadProgress(long loadedSize, long totalSize) {
                        sLogger.d("clipIndex: " + finalClipIndex + " onStabilizerLoadProgress: " + loadedSize + " / " + totalSize);
                    }
                })) {
                    errorCode = -10000;
                }
            }
        }
        // A cancel takes precedence over a failure: -31010 is returned even if a stabilizer load
        // also failed, and the base task then reports a cancel rather than an error.
        if (mIsCanceled) {
            return -31010;
        } else {
            return errorCode;
        }
    }

    @Override
    void cancelLoadExtraInfo() {
        // Called from stopExport after mIsCanceled is set; it asks the stabilizer of every clip to
        // cancel, whether or not that clip had gyro data.
        for (IVideoParams videoParams : mProjectParams.getVideoParamsList()) {
            videoParams.cancelStabilizer();
        }
    }

    @Override
    void createDelegates() {
        // 初始化各种控制类
        mWatermarkDelegate = new WatermarkDelegate(mProjectParams);
        // The clip's params are passed as both constructor arguments.
        mRenderOptionDelegateList = new ArrayList<>();
        for (int i = 0; i < mProjectParams.getVideoParamsList().size(); i++) {
            IVideoParams videoParams = mProjectParams.getVideoParamsList().get(i);
            RenderOptionDelegate renderOptionDelegate = new RenderOptionDelegate(videoParams, videoParams);
            mRenderOptionDelegateList.add(renderOptionDelegate);
        }
    }

    @Override
    ExporterClip[] getExporterClips() {
        // The array has exactly one exporter clip per video params entry, in the same order.
        ExporterClip[] exporterClips = new ExporterClip[mProjectParams.getVideoParamsList().size()];
        for (int i = 0; i < mProjectParams.getVideoParamsList().size(); i++) {
            IVideoParams videoParams = mProjectParams.getVideoParamsList().get(i);
            // The transition length passed for clip i is the duration of cut scene i, which
            // follows it; the last clip gets 0 because nothing follows. With 3 clips, clips 0 and
            // 1 use cut scenes 0 and 1 and clip 2 uses 0. The cut scene list must therefore hold
            // at least clipCount - 1 entries, or get throws.
            exporterClips[i] = BMGUtils.prepareExporterClip(
                    videoParams.getUrlsForPlay(), videoParams.isVideo(), videoParams.getDurationInMs(), videoParams.hasAudio(),
                    videoParams.getSourceVolume(), videoParams.getSpeedSectionList(), videoParams.getSpeedFactor(),
                    videoParams.getTrimStart(), videoParams.getTrimEnd(),
                    i == mProjectParams.getVideoParamsList().size() - 1 ? 0 : mProjectParams.getCutSceneList().get(i).getDuration(),
                    videoParams.getExtraInfoPos(), videoParams.getFrameCount(), true);
        }
        return exporterClips;
    }

    @Override
    ExporterClip getBgmFileClip() {
        // With no background music data the exporter gets a null music clip.
        return mProjectParams.containsBgmData() ?
                BMGUtils.prepareBgmExporterClip(mProjectParams.getBgmUrl(), mProjectParams.getBgmDuration(), mProjectParams.getBgmOffset()) : null;
    }

    @Override
    double getBgmWeight() {
        // The weight is 0 without background music, so it matches the null clip above.
        return mProjectParams.containsBgmData() ? mProjectParams.getBgmWeight() : 0;
    }

    @Override
    BMGExportInfo getBMGExportInfo() {
        BMGExportInfo bmgExportInfo = new BMGExportInfo(mExportVideoParams.getPath(), FrameworksPathUtils.getCacheCutSceneProjectPath(),
                mExportVideoParams.getWidth(), mExportVideoParams.getHeight(), mExportVideoParams.getBitrate(),
                mExportVideoParams.getFps(), false, false, true, false, mExportVideoParams.getMp4Type(), mExportVideoParams.getMetaDataMake(),
                mExportVideoParams.getMetaDataModel(), null, mExportVideoParams.getPriorityFpsNum(), mExportVideoParams.getPriorityFpsDen(),
                mExportVideoParams.isUseSoftwareDecoder(), mExportVideoParams.isUseSoftwareEncoder(),
                X264_PRESET, VIDEO_ENCODE_PROFILE, VIDEO_ENCODE_TUNE, 1, 0, false, false, true, true);
        // Frame interpolation is needed when any speed section of any clip is slower than that
        // clip's own speed factor. For example, a section at 0.5 in a clip with factor 1.0 turns
        // it on. The search stops at the first match.
        boolean useFrameInterpolation = false;
        for (IVideoParams videoParams : mProjectParams.getVideoParamsList()) {
            List<SpeedSection> speedSectionList = videoParams.getSpeedSectionList();
            if (speedSectionList != null) {
                for (SpeedSection speedSection : speedSectionList) {
                    if (speedSection.getSpeed() < videoParams.getSpeedFactor()) {
                        useFrameInterpolation = true;
                        break;
                    }
                }
                // Leaves the outer loop too once a slow section has been found.
                if (useFrameInterpolation) break;
            }
        }
        // The edges were set by getOneExport before this getter runs, and are passed to the
        // exporter only when some section is slowed.
        if (useFrameInterpolation) {
            bmgExportInfo.setEdgeInfo(mFrameInterpolationEdges[0], mFrameInterpolationEdges[1], mFrameInterpolationEdges[2], mFrameInterpolationEdges[3]);
        }
        // The watermark image always comes from the first clip's resource path. Its pixel size is
        // read from the parsed asset so that the rectangle can be fitted to the export size.
        if (mWatermarkDelegate.isWatermarkEnabled(mExportVideoParams.isApplyWatermark())) {
            ImageAsset imageAsset = new ImageAsset(mProjectParams.getVideoParamsList().get(0).getWatermarkResourcesPath());
            imageAsset.parse(256);
            float[] watermarkRect = mWatermarkDelegate.getWatermarkRect(mExportVideoParams.getWidth(), mExportVideoParams.getHeight(),
                    imageAsset.getWidth(), imageAsset.getHeight(), true);
            // The float rectangle is truncated to ints, not rounded.
            bmgExportInfo.setWaterMark((int) watermarkRect[0], (int) watermarkRect[1], (int) watermarkRect[2], (int) watermarkRect[3],
                    mProjectParams.getVideoParamsList().get(0).getWatermarkResourcesPath(), 0);
        }
        return bmgExportInfo;
    }

    @Override
    OneRenderExport.RenderExportCallback getRenderExportCallback() {
        // The ratio is the export height plus the top and bottom padding, divided by the height.
        // For 1080x1920 the vertical edge is 64, giving (1920 + 128) / 1920 ≈ 1.067. The ratio is
        // passed even when no clip is slowed; it is only applied on frames flagged as
        // interpolated.
        return new RenderExportCallbackImpl(mProjectParams, mExportVideoParams, mWatermarkDelegate, mRenderOptionDelegateList,
                (mExportVideoParams.getHeight() + mFrameInterpolationEdges[1] * 2.f) / mExportVideoParams.getHeight());
    }

    /**
     * Answers the exporter's per-clip and per-frame queries. Every delegate is built once in the
     * constructor and then looked up by clip index or cut scene index, so all lists must stay
     * aligned with the video params list.
     */
    private static class RenderExportCallbackImpl implements OneRenderExport.RenderExportCallback {
        private IProjectParams mProjectParams;
        private IExportVideoParams mExportVideoParams;
        private WatermarkDelegate mWatermarkDelegate;
        private List<RenderOptionDelegate> mRenderOptionDelegateList;
        private List<CameraDelegate> mCameraDelegateList;
        /**
         * Holds null for clips whose camera is unsupported, so that indices stay aligned with
         * mCameraDelegateList.
         */
        private List<FreeCaptureDelegate> mFreeCaptureDelegateList;
        private List<ExtraViewDelegate> mExtraViewDelegateList;
        /**
         * Indexed by cut scene, which is also the index of the clip where that cut scene starts.
         */
        private List<CutSceneDelegate> mCutSceneDelegateList;
        /**
         * The height ratio computed by getRenderExportCallback, used to rescale fov on
         * interpolated frames.
         */
        private float mRatioFrameInterpolation;

        private RenderExportCallbackImpl(IProjectParams projectParams, IExportVideoParams exportVideoParams,
                                         WatermarkDelegate watermarkDelegate, List<RenderOptionDelegate> renderOptionDelegateList, float ratioFrameInterpolation) {
            mWatermarkDelegate = watermarkDelegate;
            mCameraDelegateList = new ArrayList<>();
            mFreeCaptureDelegateList = new ArrayList<>();
            mExtraViewDelegateList = new ArrayList<>();
            for (int i = 0; i < projectParams.getVideoParamsList().size(); i++) {
                IVideoParams videoParams = projectParams.getVideoParamsList().get(i);
                CameraDelegate cameraDelegate = new CameraDelegate();
                cameraDelegate.setCameraParams(videoParams);
                mCameraDelegateList.add(cameraDelegate);
                if (cameraDelegate.supportCamera()) {
                    // A camera controller exists only for clips whose camera is supported; for the
                    // other clips getCameraController stays unset, and the frame callbacks skip
                    // them.
                    mCameraDelegateList.get(i).setCameraController(new DefaultCameraController(mCameraDelegateList.get(i).getSphereViewMode(false)));
                    FreeCaptureDelegate freeCaptureDelegate = new FreeCaptureDelegate();
                    freeCaptureDelegate.setFreeCaptureParams(videoParams);
                    mFreeCaptureDelegateList.add(freeCaptureDelegate);
                } else {
                    mFreeCaptureDelegateList.add(null);
                }
                DashBoardDelegate dashBoardDelegate = new DashBoardDelegate();
                dashBoardDelegate.setDashBoardParams(videoParams);
                FloatTextDelegate floatTextDelegate = new FloatTextDelegate();
                floatTextDelegate.setFloatTextParams(videoParams);
                ExtraViewDelegate extraViewDelegate = new ExtraViewDelegate();
                extraViewDelegate.setExtraViewParams(videoParams);
                // The extra view delegate draws the dashboard and the floating text together, and
                // onGetDashboard reads from it.
                extraViewDelegate.setDashboardDelegate(dashBoardDelegate);
                extraViewDelegate.setFloatTextDelegate(floatTextDelegate);
                mExtraViewDelegateList.add(extraViewDelegate);
            }
            mCutSceneDelegateList = new ArrayList<>();
            // One delegate per cut scene, in list order, so onLottieSetup and onLottieUpdate can
            // find cut scene i by the start clip index.
            for (CutScene cutScene : projectParams.getCutSceneList()) {
                CutSceneDelegate cutSceneDelegate = new CutSceneDelegate();
                cutSceneDelegate.setCutScene(cutScene);
                mCutSceneDelegateList.add(cutSceneDelegate);
            }
            mProjectParams = projectParams;
            mExportVideoParams = exportVideoParams;
            mRenderOptionDelegateList = renderOptionDelegateList;
            mRatioFrameInterpolation = ratioFrameInterpolation;
        }

        @Override
        public ClipRenderInfo onGetClipRenderInfo(int clipIndex) {
            // getClipRenderInfo builds a new info on every call; onLottieSetup uses the same
            // builder for the two clips of a cut scene.
            return getClipRenderInfo(clipIndex);
        }

        @Override
        public void onFrameRender(int clipIndex, double trackTime, double speed, double decodeTime, boolean frameInterpolation) {
            CameraDelegate cameraDelegate = mCameraDelegateList.get(clipIndex);
            FreeCaptureDelegate freeCaptureDelegate = mFreeCaptureDelegateList.get(clipIndex);
            // The camera follows the free capture keyframes only when both the camera and free
            // capture are supported. Otherwise the camera is left as it was for this frame.
            if (cameraDelegate != null && cameraDelegate.supportCamera() && cameraDelegate.getCameraController() != null &&
                    freeCaptureDelegate != null && freeCaptureDelegate.supportFreeCapture()) {
                // The track time is truncated to whole units and then mapped against the clip's
                // trim range before the keyframe lookup.
                long timestamp = FreeCaptureDelegate.getFrameTimestampFormatted((long) trackTime,
                        mProjectParams.getVideoParamsList().get(clipIndex).getTrimStart(),
                        mProjectParams.getVideoParamsList().get(clipIndex).getTrimEnd());
                Transform transform = freeCaptureDelegate.getTransform(timestamp, true);
                // 补帧时调整 fov
                if (frameInterpolation) {
                    float originFov = transform.getFov();
                    // Only frames that the exporter flags as interpolated get their fov recomputed
                    // from mRatioFrameInterpolation; the other frames keep the keyframe fov.
                    transform.setFov(FrameInterpolationUtils.getFrameInterpolationFov(mRatioFrameInterpolation, transform.getFov()));
                    sLogger.d("frame interpolation detected, fov is changed from " + originFov + " to " + transform.getFov());
                }
                cameraDelegate.setTransform(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch(), 0);
            }
        }

        @Override
        public void onCutSceneFrameRender(int startClipIndex, double startTime, double startSpeed, double startDecodeTime,
                                          int endClipIndex, double endTime, double endSpeed, double endDecodeTime) {
            // A cut scene frame drives both cameras, the start clip first and then the end clip,
            // each at its own time and with its own trim. Unlike onFrameRender, it makes no
            // interpolation fov change.
            CameraDelegate cameraDelegate = mCameraDelegateList.get(startClipIndex);
            FreeCaptureDelegate freeCaptureDelegate = mFreeCaptureDelegateList.get(startClipIndex);
            if (cameraDelegate != null && cameraDelegate.supportCamera() && cameraDelegate.getCameraController() != null &&
                    freeCaptureDelegate != null && freeCaptureDelegate.supportFreeCapture()) {
                long timestamp = FreeCaptureDelegate.getFrameTimestampFormatted((long) startTime,
                        mProjectParams.getVideoParamsList().get(startClipIndex).getTrimStart(),
                        mProjectParams.getVideoParamsList().get(startClipIndex).getTrimEnd());
                Transform transform = freeCaptureDelegate.getTransform(timestamp, true);
                cameraDelegate.setTransform(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch(), 0);
            }
            cameraDelegate = mCameraDelegateList.get(endClipIndex);
            freeCaptureDelegate = mFreeCaptureDelegateList.get(endClipIndex);
            if (cameraDelegate != null && cameraDelegate.supportCamera() && cameraDelegate.getCameraController() != null &&
                    freeCaptureDelegate != null && freeCaptureDelegate.supportFreeCapture()) {
                long timestamp = FreeCaptureDelegate.getFrameTimestampFormatted((long) endTime,
                        mProjectParams.getVideoParamsList().get(endClipIndex).getTrimStart(),
                        mProjectParams.getVideoParamsList().get(endClipIndex).getTrimEnd());
                Transform transform = freeCaptureDelegate.getTransform(timestamp, true);
                cameraDelegate.setTransform(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch(), 0);
            }
        }

        @Override
        public BMGSessionRender.LottieSetupInfo onLottieSetup(int startClipIndex, int endClipIndex, double progress) {
            // The cut scene is looked up by startClipIndex, so this relies on cut scene i lying
            // between clip i and clip i+1. Both clips get fresh render infos, and the cut scene
            // itself carries only the watermark filter.
            BMGSessionRender.LottieSetupInfo lottieSetupInfo = mCutSceneDelegateList.get(startClipIndex).getLottieSetupInfo(
                    mProjectParams.getVideoParamsList().get(startClipIndex),
                    mProjectParams.getVideoParamsList().get(endClipIndex),
                    mExportVideoParams.getWidth(), mExportVideoParams.getHeight());
            lottieSetupInfo.mClipRenderInfos = new ClipRenderInfo[]{getClipRenderInfo(startClipIndex), getClipRenderInfo(endClipIndex)};
            lottieSetupInfo.mFilterInfos = getCutSceneFilterInfos();
            return lottieSetupInfo;
        }

        /**
         * The cut scene's progress is turned into its time (ms), counted from its start; the clips'
         * track times are not needed.
         */
        @Override
        public LottieUpdateInfo onLottieUpdate(int startClipIndex, int endClipIndex, double progress, double startTrackTime, double endTrackTime) {
            // For example, progress 0.25 in a cut scene lasting 1000 gives 250.
            return mCutSceneDelegateList.get(startClipIndex).getLottieUpdateInfo(progress * mProjectParams.getCutSceneList().get(startClipIndex).getDuration(), 0);
        }

        @Override
        public DashBoardImage onGetDashboard(int clipIndex, double trackTime, double speed, double decodeTime) {
            // Draws the dashboard and text overlay at the truncated track time, sized to the
            // export width and height.
            return mExtraViewDelegateList.get(clipIndex).getExtraViewData((long) trackTime, mExportVideoParams.getWidth(), mExportVideoParams.getHeight());
        }

        private ClipRenderInfo getClipRenderInfo(int clipIndex) {
            // 渲染参数
            ClipRenderInfo clipRenderInfo = new ClipRenderInfo();
            RenderOptionDelegate renderOptionDelegate = mRenderOptionDelegateList.get(clipIndex);
            CameraDelegate cameraDelegate = mCameraDelegateList.get(clipIndex);
            IVideoParams videoParams = mProjectParams.getVideoParamsList().get(clipIndex);
            // The render model is always taken with argument 0, and both the model type and the
            // offset below come from it.
            RenderModelType renderModelType = renderOptionDelegate.getRenderModelType(0);

            // 模型
            clipRenderInfo.setModelType(renderModelType.getType());
            // A content mode is set only for UNPANORAMA files; other file types keep the info's
            // default.
            if (videoParams.getFileType() == FileType.UNPANORAMA) {
                clipRenderInfo.setContentMode(videoParams.getFitMode());
            }
            clipRenderInfo.setImageLayout(renderOptionDelegate.getImageLayout());

            // 交互
            clipRenderInfo.setICameraControllerFactory(new CameraControllerFactory(cameraDelegate.getCameraController()));

            // 防抖
            BMGStabilizer stabilizer = videoParams.getStabilizer();
            // Each call pushes the current anti-shake mode and view mode into the clip's
            // stabilizer, so the shared stabilizer object changes every time an info is built.
            if (stabilizer != null) {
                // 切换防抖模式
                videoParams.updateStabilizer(videoParams.getStabType(videoParams.getAntiShakeMode()));
                // 切换 ViewMode
                ViewMode viewMode = videoParams.getViewMode();
                if (viewMode != null) {
                    // The multiplication by 1.0f forces float division, so a 16:9 view mode gives
                    // 9 / 16 = 0.5625 rather than 0.
                    videoParams.updateStabilizer(viewMode.getDefaultDistance(), viewMode.getDefaultFov(),
                            viewMode.getHeightRatio() * 1.0f / viewMode.getWidthRatio());
                }
                clipRenderInfo.setStabilizer(stabilizer);
                clipRenderInfo.setStabilizingType(videoParams.getStabilizingType(videoParams.getAntiShakeMode()));
            }

            // 模型偏距
            clipRenderInfo.setOffset(renderModelType.getOffset());

            // Logo
            clipRenderInfo.setLogoInfo(renderOptionDelegate.getLogoInfo(renderOptionDelegate.isLogoEnabled()));

            // 滤镜
            clipRenderInfo.setFilterInfos(getClipFilterInfos(clipIndex));

            // 运动模糊
            clipRenderInfo.setMaxMotionBlurNum(ExportTaskUtils.getMotionBlurNum(mProjectParams.getVideoParamsList().get(clipIndex)));

            // 球面
            clipRenderInfo.setSphereSlices(100);
            // The sphere mesh size is fixed for every clip, regardless of model type.
            clipRenderInfo.setSphereStacks(50);

            // 降噪
            clipRenderInfo.setEnableDenoise(videoParams.isDenoise());
            return clipRenderInfo;
        }

        private ClipRenderInfo.FilterInfo[] getClipFilterInfos(int clipIndex) {
            RenderOptionDelegate renderOptionDelegate = mRenderOptionDelegateList.get(clipIndex);
            // The clip's own filters are merged with the watermark filter when the watermark is
            // enabled, and with null otherwise.
            return FilterInfoUtils.mergeFilterInfos(
                    renderOptionDelegate.getFilterInfoArray(true),
                    mWatermarkDelegate.isWatermarkEnabled(mExportVideoParams.isApplyWatermark()) ?
                            mWatermarkDelegate.getWatermarkFilterInfo(mExportVideoParams.getWidth(), mExportVideoParams.getHeight(), mExportVideoParams.isApplyWatermark()) :
                            null);
        }

        private ClipRenderInfo.FilterInfo[] getCutSceneFilterInfos() {
            // Cut scenes get no clip filters, only the watermark filter when it is enabled.
            return FilterInfoUtils.getFilterInfos(mWatermarkDelegate.isWatermarkEnabled(mExportVideoParams.isApplyWatermark()) ?
                    mWatermarkDelegate.getWatermarkFilterInfo(mExportVideoParams.getWidth(), mExportVideoParams.getHeight(), mExportVideoParams.isApplyWatermark()) :
                    null);
        }
    }

}
