/*
 * Exports one still image from a thumbnail, configured by media params that may be video or image
 * params. ToImageTask drives the order: loadExtraInfo loads extra data from the params while
 * checking mIsCanceled, prepareRenderOptionDelegate builds the render option delegate, and then
 * getImageExportInfo and getThumbExportCallback supply the export request and its per-clip
 * callback. The nested callback combines the render, watermark and camera delegates into a
 * ClipRenderInfo with stabilization, logo, filters and watermark, and applies the requested
 * transform to the camera when a frame is rendered.
 */
package com.melsatra.sdk.export.task.toimage;

import com.melsatra.arvbmg.exporter.BMGImageExport;
import com.melsatra.arvbmg.exporter.DashBoardImage;
import com.melsatra.arvbmg.exporter.ImageExportInfo;
import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.camera.DefaultCameraController;
import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.graphicpath.render.rendermodel.RenderModelType;
import com.melsatra.sdk.export.IExportImageParams;
import com.melsatra.sdk.export.IExportListener;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.ui.player.CameraControllerFactory;
import com.melsatra.sdk.ui.player.IMediaParams;
import com.melsatra.sdk.ui.player.delegate.CameraDelegate;
import com.melsatra.sdk.ui.player.delegate.RenderOptionDelegate;
import com.melsatra.sdk.ui.player.delegate.WatermarkDelegate;
import com.melsatra.sdk.ui.player.delegate.params.ICameraParams;
import com.melsatra.sdk.ui.player.image.IImageParams;
import com.melsatra.sdk.ui.player.utils.FilterInfoUtils;
import com.melsatra.sdk.ui.player.video.IVideoParams;

import java.nio.ByteBuffer;

public class ThumbToImageTask extends ToImageTask {

    private static final Logger sLogger = Logger.getLogger(ThumbToImageTask.class);

    private String mThumbnailUrl;
    private IMediaParams mMediaParams;
    private RenderOptionDelegate mRenderOptionDelegate;

    public ThumbToImageTask(int eventId, String thumbnailUrl, IMediaParams params, IExportImageParams exportImageParams, IExportListener listener) {
        super(eventId, exportImageParams, listener);
        mThumbnailUrl = thumbnailUrl;
        mMediaParams = params;
    }

    /**
     * Nothing to interrupt here; a cancel during loading is only noticed by the mIsCanceled check
     * after loadExtraData returns.
     */
    @Override
    void cancelLoadExtraInfo() {
    }

    @Override
    int loadExtraInfo() {

        // Loading is skipped when already canceled, and the flag is checked again afterwards, so a
        // cancel arriving mid-load still yields the cancel code.
        if (!mIsCanceled) {
            // Params of neither type load nothing and fall through to return 0.
            if (mMediaParams instanceof IVideoParams) {
                ((IVideoParams) mMediaParams).loadExtraData();
            } else if (mMediaParams instanceof IImageParams) {
                ((IImageParams) mMediaParams).loadExtraData();
            }
        }

        // -31010 is treated as "canceled" by ToImageTask
        if (mIsCanceled) {
            return -31010;
        }

        // Zero lets ToImageTask continue to prepareRenderOptionDelegate.
        return 0;
    }

    @Override
    void prepareRenderOptionDelegate() {
        // Video params fill both constructor arguments, while image params fill only the first,
        // with null as the second.
        if (mMediaParams instanceof IVideoParams) {
            IVideoParams videoParams = (IVideoParams) mMediaParams;
            mRenderOptionDelegate = new RenderOptionDelegate(videoParams, videoParams);
        } else if (mMediaParams instanceof IImageParams) {
            IImageParams imageParams = (IImageParams) mMediaParams;
            mRenderOptionDelegate = new RenderOptionDelegate(imageParams, null);
        }
    }

    @Override
    ImageExportInfo getImageExportInfo() {
        // The thumbnail URL is the single input, paired with the single timestamp 0 in the long
        // array, which matches getExportTimeStamp.
        return new ImageExportInfo(
                new String[]{mThumbnailUrl},
                mExportImageParams.getWidth(),
                mExportImageParams.getHeight(),
                mExportImageParams.isUseSoftwareDecoder(),
                false,
                true,
                4,
                true,
                true,
                new long[]{0L},
                1,
                0
        );
    }

    @Override
    BMGImageExport.ThumbExportCallback getThumbExportCallback() {
        // ToImageTask calls this after prepareRenderOptionDelegate, so the delegate built there is
        // the one handed over.
        return new ThumbExportCallbackImpl(mMediaParams, mExportImageParams, mRenderOptionDelegate);
    }

    @Override
    long getExportTimeStamp() {
        // Zero is passed to setOutputInfo, the same as the only entry in the export info's
        // timestamp array.
        return 0L;
    }

    /**
     * Supplies per-clip render settings during the image export; all delegates are created or
     * captured once in the constructor and reused on every call.
     */
    private static class ThumbExportCallbackImpl implements BMGImageExport.ThumbExportCallback {

        private IMediaParams mMediaParams;

        private IExportImageParams mExportImageParams;

        private RenderOptionDelegate mRenderOptionDelegate;

        private WatermarkDelegate mWatermarkDelegate;

        private CameraDelegate mCameraDelegate;

        private ThumbExportCallbackImpl(IMediaParams mediaParams, IExportImageParams exportImageParams, RenderOptionDelegate renderOptionDelegate) {
            mMediaParams = mediaParams;
            mExportImageParams = exportImageParams;
            // The watermark delegate is chosen by runtime type, but the params are cast to
            // ICameraParams without a check, so they must implement it or the cast throws
            // ClassCastException.
            if (mediaParams instanceof IImageParams) {
                mWatermarkDelegate = new WatermarkDelegate((IImageParams) mMediaParams);
            } else if (mediaParams instanceof IVideoParams) {
                mWatermarkDelegate = new WatermarkDelegate((IVideoParams) mMediaParams);
            }
            mRenderOptionDelegate = renderOptionDelegate;
            mCameraDelegate = new CameraDelegate();
            mCameraDelegate.setCameraParams((ICameraParams) mediaParams);
            // A controller is set only when the delegate supports a camera; otherwise none is set
            // here and getClipRenderInfo passes whatever the delegate returns.
            if (mCameraDelegate.supportCamera()) {
                mCameraDelegate.setCameraController(new DefaultCameraController(mCameraDelegate.getSphereViewMode(false)));
            }
        }

        @Override
        public ClipRenderInfo onGetClipRenderInfo(int clipIndex) {
            // clipIndex is ignored: each call builds a fresh ClipRenderInfo from the same params,
            // matching the single input path.
            return getClipRenderInfo();
        }

        @Override
        public void onDecodeData(ByteBuffer byteBuffer, int width, int height) {

        }

        @Override
        public void onFrameRender(int clipIndex, double posInSeconds, double leftEyeDegree, double rightEyeDegree) {
            // 设置视角
            Transform transform = mExportImageParams.isUseTransform() ? mExportImageParams.getTransform() : null;
            if (transform != null) {
                mCameraDelegate.setTransform(transform);
            }
        }

        @Override
        public DashBoardImage onGetDashboard(int clipIndex, double posInSeconds, double leftEyeDegree, double rightEyeDegree) {
            // No dashboard overlay is drawn.
            return null;
        }

        private ClipRenderInfo getClipRenderInfo() {
            ClipRenderInfo clipRenderInfo = new ClipRenderInfo();
            // The requested model type is resolved through the render delegate; the result
            // supplies both the model type here and the pixel offset further down.
            RenderModelType renderModelType = mRenderOptionDelegate.getRenderModelType(mExportImageParams.getRenderModelType());
            clipRenderInfo.setModelType(renderModelType.getType());
            clipRenderInfo.setImageLayout(mRenderOptionDelegate.getImageLayout());
            clipRenderInfo.setICameraControllerFactory(new CameraControllerFactory(mCameraDelegate.getCameraController()));
            // 设置防抖
            int stabType = -1;
            BMGStabilizer stabilizer = null;
            if (mMediaParams instanceof IImageParams) {
                IImageParams imageParams = (IImageParams) mMediaParams;
                stabilizer = imageParams.getSingleStabilizer();
                stabType = imageParams.getStabType(imageParams.getAntiShakeMode());
            } else if (mMediaParams instanceof IVideoParams) {
                IVideoParams videoParams = (IVideoParams) mMediaParams;
                stabilizer = videoParams.getSingleStabilizer();
                stabType = videoParams.getStabType(videoParams.getAntiShakeMode());
            }
            // Stabilization is set only when a stabilizer exists; updateStabType changes the
            // params' own stabilizer object before it is attached.
            if (stabilizer != null) {
                stabilizer.updateStabType(stabType);
                clipRenderInfo.setStabilizer(stabilizer);
                clipRenderInfo.setStabilizingType(ClipRenderInfo.StabilizingType.NORMAL);
            }
            // 设置像素补偿
            clipRenderInfo.setOffset(renderModelType.getOffset());
            // 设置加贴片
            clipRenderInfo.setLogoInfo(mRenderOptionDelegate.getLogoInfo(mRenderOptionDelegate.isLogoEnabled()));
            // 设置滤镜
            clipRenderInfo.setFilterInfos(getClipFilterInfos());
            // 设置精度
            clipRenderInfo.setSphereSlices(100);
            clipRenderInfo.setSphereStacks(50);
            return clipRenderInfo;
        }

        private ClipRenderInfo.FilterInfo[] getClipFilterInfos() {
            // Render filters come first and the watermark filter is merged after them; when the
            // watermark is disabled, null is passed to the merge.
            ClipRenderInfo.FilterInfo[] renderFilterInfoArray = mRenderOptionDelegate.getFilterInfoArray(true);
            boolean enabled = mWatermarkDelegate.isWatermarkEnabled(mExportImageParams.isApplyWatermark());
            // Output width and height are passed so the watermark is sized to the exported image.
            ClipRenderInfo.FilterInfo watermarkFilterInfo = enabled ? mWatermarkDelegate.getWatermarkFilterInfo(mExportImageParams.getWidth(), mExportImageParams.getHeight(), mExportImageParams.isApplyWatermark()) : null;
            return FilterInfoUtils.mergeFilterInfos(renderFilterInfoArray, watermarkFilterInfo);
        }

    }

}
