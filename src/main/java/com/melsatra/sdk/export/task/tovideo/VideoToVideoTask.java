/*
 * Supplies the single-clip pieces a ToVideoTask export asks for through its overridden hooks:
 * extra data and stabilizer loading, the one ExporterClip and optional background music, the
 * BMGExportInfo that describes the output file and encoder, and a render callback consulted per
 * clip and per frame. createDelegates must run before getBMGExportInfo and the callback, since
 * both use the watermark and render option delegates it builds. mFrameInterpolationEdges, from the
 * base class, is read both for the output's edge padding and for widening the field of view on
 * interpolated frames, so the two stay in step.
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
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.ui.player.CameraControllerFactory;
import com.melsatra.sdk.ui.player.delegate.CameraDelegate;
import com.melsatra.sdk.ui.player.delegate.DashBoardDelegate;
import com.melsatra.sdk.ui.player.delegate.ExtraViewDelegate;
import com.melsatra.sdk.ui.player.delegate.FloatTextDelegate;
import com.melsatra.sdk.ui.player.delegate.FreeCaptureDelegate;
import com.melsatra.sdk.ui.player.delegate.RenderOptionDelegate;
import com.melsatra.sdk.ui.player.delegate.WatermarkDelegate;
import com.melsatra.sdk.ui.player.params.SpeedSection;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.utils.BMGUtils;
import com.melsatra.sdk.ui.player.utils.FilterInfoUtils;
import com.melsatra.sdk.ui.player.utils.FrameInterpolationUtils;
import com.melsatra.sdk.ui.player.video.IVideoParams;
import com.melsatra.sdk.util.FrameworksPathUtils;

/**
 * Exports one video clip, its trim at its speeds, in the export's render model, with its filters,
 * recorded views, overlays and watermark: the project export's work for a single clip.
 */
public class VideoToVideoTask extends ToVideoTask {

    /**
     * Source of nearly everything the export reads: files, trim, speeds, audio, filters, recorded
     * views and stabilizer. Only the reference is held, so changes made to it during an export are
     * seen by later callbacks.
     */
    private final IVideoParams mVideoParams;
    /**
     * Both delegates stay null until createDelegates runs.
     */
    private WatermarkDelegate mWatermarkDelegate;
    private RenderOptionDelegate mRenderOptionDelegate;

    public VideoToVideoTask(int eventId, IVideoParams videoParams, IExportVideoParams exportVideoParams, IExportListener exportListener) {
        super(eventId, exportVideoParams, exportListener);
        mVideoParams = videoParams;
    }

    /**
     * Shooting data, AAA, then the gyro stabilizer; a cancel gives -31010, a stabilizer that
     * does not load -10000.
     */
    @Override
    int loadExtraInfo() {
        // mIsCanceled is checked before each step, so a cancel arriving between steps skips the
        // rest. The last line lets a cancel outrank a stabilizer failure: a failed load followed
        // by a cancel returns -31010, not -10000.
        int errorCode = 0;
        if (!mIsCanceled) {
            mVideoParams.loadExtraData();
        }
        if (!mIsCanceled && mVideoParams.hasAAAList()) {
            mVideoParams.loadAAA();
        }
        if (!mIsCanceled && mVideoParams.hasGyroList()) {
            mVideoParams.createStabilizer(mVideoParams.inputGyroBySegment());
            if (!mVideoParams.loadStabilizer(null)) {
                errorCode = -10000;
            }
        }
        return mIsCanceled ? -31010 : errorCode;
    }

    @Override
    void cancelLoadExtraInfo() {
        // Stops only the stabilizer; the other steps of loadExtraInfo are skipped only through
        // mIsCanceled.
        mVideoParams.cancelStabilizer();
    }

    @Override
    void createDelegates() {
        mWatermarkDelegate = new WatermarkDelegate(mVideoParams);
        mRenderOptionDelegate = new RenderOptionDelegate(mVideoParams, mVideoParams);
    }

    @Override
    ExporterClip[] getExporterClips() {
        // One-element array: the whole export is this clip between getTrimStart and getTrimEnd,
        // played at its speed sections and speed factor, with 0 and true as the remaining
        // arguments.
        return new ExporterClip[]{BMGUtils.prepareExporterClip(
                mVideoParams.getUrlsForPlay(), mVideoParams.isVideo(), mVideoParams.getDurationInMs(), mVideoParams.hasAudio(),
                mVideoParams.getSourceVolume(), mVideoParams.getSpeedSectionList(), mVideoParams.getSpeedFactor(),
                mVideoParams.getTrimStart(), mVideoParams.getTrimEnd(), 0,
                mVideoParams.getExtraInfoPos(), mVideoParams.getFrameCount(), true)};
    }

    @Override
    ExporterClip getBgmFileClip() {
        // Null rather than an empty clip when there is no background music. getBgmWeight returns 0
        // in the same case, so the two agree.
        return mVideoParams.containsBgmData() ?
                BMGUtils.prepareBgmExporterClip(mVideoParams.getBgmUrl(), mVideoParams.getBgmDuration(), mVideoParams.getBgmOffset()) : null;
    }

    @Override
    double getBgmWeight() {
        return mVideoParams.containsBgmData() ? mVideoParams.getBgmWeight() : 0;
    }

    /**
     * As the project export's: padding edges when a section plays slower than the clip's speed
     * factor, and the watermark's rectangle.
     */
    @Override
    BMGExportInfo getBMGExportInfo() {
        // Path, size, bitrate, fps, MP4 type, metadata, priority rate and codec choices come from
        // the export params. The cut-scene cache path is passed even though a single clip has no
        // cut scenes. Preset, profile and tune are the base class's constants, and the remaining
        // flags and numbers are fixed for this export.
        BMGExportInfo bmgExportInfo = new BMGExportInfo(mExportVideoParams.getPath(), FrameworksPathUtils.getCacheCutSceneVideoPath(),
                mExportVideoParams.getWidth(), mExportVideoParams.getHeight(), mExportVideoParams.getBitrate(),
                mExportVideoParams.getFps(), false, false, true, false, mExportVideoParams.getMp4Type(), mExportVideoParams.getMetaDataMake(),
                mExportVideoParams.getMetaDataModel(), null, mExportVideoParams.getPriorityFpsNum(), mExportVideoParams.getPriorityFpsDen(),
                mExportVideoParams.isUseSoftwareDecoder(), mExportVideoParams.isUseSoftwareEncoder(),
                X264_PRESET, VIDEO_ENCODE_PROFILE, VIDEO_ENCODE_TUNE, 1, 0, false, false, true, true);
        // Edges are set only when some speed section is slower than the clip's factor. The four
        // values of mFrameInterpolationEdges are passed in order.
        if (usesFrameInterpolation()) {
            bmgExportInfo.setEdgeInfo(mFrameInterpolationEdges[0], mFrameInterpolationEdges[1], mFrameInterpolationEdges[2], mFrameInterpolationEdges[3]);
        }
        if (mWatermarkDelegate.isWatermarkEnabled(mExportVideoParams.isApplyWatermark())) {
            // The watermark file is parsed here only for its width and height. getWatermarkRect
            // combines these with the output size.
            ImageAsset imageAsset = new ImageAsset(mVideoParams.getWatermarkResourcesPath());
            imageAsset.parse(256);
            float[] rect = mWatermarkDelegate.getWatermarkRect(mExportVideoParams.getWidth(), mExportVideoParams.getHeight(),
                    imageAsset.getWidth(), imageAsset.getHeight(), true);
            // The rectangle's floats are truncated to ints: 12.8 becomes 12.
            bmgExportInfo.setWaterMark((int) rect[0], (int) rect[1], (int) rect[2], (int) rect[3], mVideoParams.getWatermarkResourcesPath(), 0);
        }
        return bmgExportInfo;
    }

    /**
     * Returns true at the first section whose speed is below the factor. With a factor of 1.0 and
     * sections at 2.0 and 0.5, it returns true on the second. A null list, or one whose speeds are
     * all at or above the factor, gives false.
     */
    private boolean usesFrameInterpolation() {
        if (mVideoParams.getSpeedSectionList() != null) {
            for (SpeedSection section : mVideoParams.getSpeedSectionList()) {
                if (section.getSpeed() < mVideoParams.getSpeedFactor()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    OneRenderExport.RenderExportCallback getRenderExportCallback() {
        // The delegates are built once per callback and captured by the anonymous class. Every
        // onGetClipRenderInfo, onFrameRender and onGetDashboard call therefore shares the same
        // camera, capture, dashboard and text state.
        CameraDelegate cameraDelegate = new CameraDelegate();
        cameraDelegate.setCameraParams(mVideoParams);
        FreeCaptureDelegate freeCaptureDelegate = null;
        // Only when the camera is supported does it get a default controller and a free-capture
        // delegate that reads the recorded views from the same params.
        if (cameraDelegate.supportCamera()) {
            cameraDelegate.setCameraController(new DefaultCameraController(cameraDelegate.getSphereViewMode(false)));
            freeCaptureDelegate = new FreeCaptureDelegate();
            freeCaptureDelegate.setFreeCaptureParams(mVideoParams);
        }
        DashBoardDelegate dashBoardDelegate = new DashBoardDelegate();
        dashBoardDelegate.setDashBoardParams(mVideoParams);
        FloatTextDelegate floatTextDelegate = new FloatTextDelegate();
        floatTextDelegate.setFloatTextParams(mVideoParams);
        ExtraViewDelegate extraViewDelegate = new ExtraViewDelegate();
        extraViewDelegate.setExtraViewParams(mVideoParams);
        // Links the dashboard and float text delegates so that getExtraViewData can draw from
        // both.
        extraViewDelegate.setDashboardDelegate(dashBoardDelegate);
        extraViewDelegate.setFloatTextDelegate(floatTextDelegate);
        // Ratio of padded height to output height, computed once. A 1080 px output with 108 at
        // index 1 of the edges gives (1080 + 216) / 1080 = 1.2. With no padding the ratio is 1.
        float ratioFrameInterpolation = (mExportVideoParams.getHeight() + mFrameInterpolationEdges[1] * 2f) / mExportVideoParams.getHeight();
        // Effectively final copy, so the anonymous class can capture the delegate.
        FreeCaptureDelegate finalFreeCaptureDelegate = freeCaptureDelegate;
        return new OneRenderExport.RenderExportCallback() {
            @Override
            public ClipRenderInfo onGetClipRenderInfo(int clipIndex) {
                ClipRenderInfo info = new ClipRenderInfo();
                // The delegate maps the export's render model number to a RenderModelType; both
                // its type and its offset go into the info.
                RenderModelType renderModelType = mRenderOptionDelegate.getRenderModelType(mExportVideoParams.getRenderModelType());
                info.setModelType(renderModelType.getType());
                // Only flat files take the params' fit mode. 360 files keep the info's default
                // content mode.
                if (mVideoParams.getFileType() == FileType.UNPANORAMA) {
                    info.setContentMode(mVideoParams.getFitMode());
                }
                info.setImageLayout(mRenderOptionDelegate.getImageLayout());
                info.setICameraControllerFactory(new CameraControllerFactory(cameraDelegate.getCameraController()));
                BMGStabilizer stabilizer = mVideoParams.getStabilizer();
                if (stabilizer != null) {
                    // The stabilizer is first updated with the mode's type. When a view mode is
                    // set, it is then updated with the mode's default distance, fov and aspect as
                    // height over width: a 16:9 view gives 9 * 1f / 16 = 0.5625. The
                    // multiplication by 1f keeps int ratios from dividing as integers.
                    mVideoParams.updateStabilizer(mVideoParams.getStabType(mVideoParams.getAntiShakeMode()));
                    ViewMode viewMode = mVideoParams.getViewMode();
                    if (viewMode != null) {
                        mVideoParams.updateStabilizer(viewMode.getDefaultDistance(), viewMode.getDefaultFov(), viewMode.getHeightRatio() * 1f / viewMode.getWidthRatio());
                    }
                    info.setStabilizer(stabilizer);
                    info.setStabilizingType(mVideoParams.getStabilizingType(mVideoParams.getAntiShakeMode()));
                }
                info.setOffset(renderModelType.getOffset());
                info.setLogoInfo(mRenderOptionDelegate.getLogoInfo(mRenderOptionDelegate.isLogoEnabled()));
                // The watermark's filter joins the render filters only when the watermark is
                // enabled; otherwise null is merged in.
                info.setFilterInfos(FilterInfoUtils.mergeFilterInfos(mRenderOptionDelegate.getFilterInfoArray(true),
                        mWatermarkDelegate.isWatermarkEnabled(mExportVideoParams.isApplyWatermark()) ?
                                mWatermarkDelegate.getWatermarkFilterInfo(mExportVideoParams.getWidth(), mExportVideoParams.getHeight(), mExportVideoParams.isApplyWatermark()) : null));
                info.setMaxMotionBlurNum(ExportTaskUtils.getMotionBlurNum(mVideoParams));
                // Sphere mesh of 100 slices by 50 stacks.
                info.setSphereSlices(100);
                info.setSphereStacks(50);
                info.setEnableDenoise(mVideoParams.isDenoise());
                return info;
            }

            /**
             * The recorded view of the frame, its fov widened on padded frames.
             */
            @Override
            public void onFrameRender(int clipIndex, double trackTime, double speed, double decodeTime, boolean frameInterpolation) {
                // With no controller or no recorded view, the camera is left as it is.
                if (cameraDelegate.getCameraController() == null || !finalFreeCaptureDelegate.supportFreeCapture()) {
                    return;
                }
                // Track time is truncated to a long and mapped against the trim window to find the
                // timestamp of the recorded view.
                long timestamp = FreeCaptureDelegate.getFrameTimestampFormatted((long) trackTime, mVideoParams.getTrimStart(), mVideoParams.getTrimEnd());
                Transform transform = finalFreeCaptureDelegate.getTransform(timestamp, true);
                if (frameInterpolation) {
                    // On interpolated frames the fov is adjusted by ratioFrameInterpolation to
                    // match the padded frame height. Roll is always passed as 0.
                    transform.setFov(FrameInterpolationUtils.getFrameInterpolationFov(ratioFrameInterpolation, transform.getFov()));
                }
                cameraDelegate.setTransform(transform.getFov(), transform.getDistance(), transform.getYaw(), transform.getPitch(), 0);
            }

            /**
             * A single clip has no cut scenes.
             */
            @Override
            public void onCutSceneFrameRender(int fromClipIndex, double fromTime, double fromSpeed, double fromDecodeTime,
                                              int toClipIndex, double toTime, double toSpeed, double toDecodeTime) {
            }

            @Override
            public BMGSessionRender.LottieSetupInfo onLottieSetup(int fromClipIndex, int toClipIndex, double progress) {
                return null;
            }

            @Override
            public LottieUpdateInfo onLottieUpdate(int fromClipIndex, int toClipIndex, double progress, double fromTime, double toTime) {
                return null;
            }

            @Override
            public DashBoardImage onGetDashboard(int clipIndex, double trackTime, double speed, double decodeTime) {
                // Overlay image for the track time truncated to a long, drawn at the output's
                // width and height.
                return extraViewDelegate.getExtraViewData((long) trackTime, mExportVideoParams.getWidth(), mExportVideoParams.getHeight());
            }
        };
    }
}
