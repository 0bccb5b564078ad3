/*
 * Turns a clip's render settings into the objects the renderer takes. Settings come from two
 * sources: general options, and video-only options that may be null, for example for an image.
 * Each private builder turns one setting into a named FilterInfo with a parameter map, or returns
 * null when that setting is off. getFilterInfoArray gathers the builders' results in a fixed
 * order: lut, style, beauty, contrast, sharpness. The class also picks a render model type from
 * the asset info and an image layout from the dual-stream flag.
 */
package com.melsatra.sdk.ui.player.delegate;

import android.os.SystemClock;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.graphicpath.render.rendermodel.RenderModelType;
import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.graphicpath.render.source.Source;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.lutfilter.LutFilter;
import com.melsatra.sdk.model.lutfilter.LutFilterOriginal;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.model.stylefilter.StyleFilterOriginal;
import com.melsatra.sdk.ui.player.delegate.params.IRenderOptionParams;
import com.melsatra.sdk.ui.player.delegate.params.IVideoRenderOptionParams;
import com.melsatra.utils.data.AAAData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RenderOptionDelegate {

    private static final Logger sLogger = Logger.getLogger(RenderOptionDelegate.class);

    private IRenderOptionParams mRenderOptionParams;
    /**
     * May be null. Every video-only getter checks it and falls back to null or 0.
     */
    private IVideoRenderOptionParams mVideoRenderOptionParams;

    public RenderOptionDelegate(IRenderOptionParams renderOptionParams,
                                IVideoRenderOptionParams videoRenderOptionParams) {
        mRenderOptionParams = renderOptionParams;
        mVideoRenderOptionParams = videoRenderOptionParams;
    }

    // region Anti Shake

    public AntiShakeMode getAntiShakeMode() {
        return mRenderOptionParams.getAntiShakeMode();
    }

    public boolean isAntiShakeEnabled() {
        // Both null and NONE count as disabled. The mode is read twice, so the params object is
        // queried on each call.
        return getAntiShakeMode() != null && getAntiShakeMode() != AntiShakeMode.NONE;
    }

    // endregion

    // region Logo

    public boolean isLogoEnabled() {
        return mRenderOptionParams.isLogoEnabled();
    }

    public ClipRenderInfo.LogoInfo getLogoInfo(boolean isRawRender) {
        // Logo info is passed only for raw render. Otherwise this returns null whatever
        // isLogoEnabled reports.
        return isRawRender ? mRenderOptionParams.getLogoInfo() : null;
    }

    // endregion

    // region Filter

    public LutFilter getLutFilter() {
        // Without video params there is no lut filter, so getFilterInfoArray skips it.
        if (mVideoRenderOptionParams == null) {
            sLogger.w("getLutFilter, but mVideoRenderOptionParams is null, maybe a image?");
            return null;
        }
        return mVideoRenderOptionParams.getLutFilter();
    }

    private ClipRenderInfo.FilterInfo getLutFilterInfo(LutFilter lutFilter) {
        // Compares by reference against the shared original instance, which means no filter. Only
        // that exact object is treated as "off".
        if (lutFilter == null || lutFilter == LutFilterOriginal.getInstance()) {
            return null;
        }

        ClipRenderInfo.FilterInfo filterInfo = new ClipRenderInfo.FilterInfo();
        filterInfo.setFilterName("lut_filter");
        HashMap<String, Object> filterParams = new HashMap<>();
        filterParams.put("lut_data", lutFilter.getData());
        filterParams.put("lut_dimension", lutFilter.getDimensions());
        filterInfo.setFilterParams(filterParams);

        return filterInfo;
    }

    public StyleFilter getStyleFilter() {
        return mRenderOptionParams.getStyleFilter();
    }

    public float getStyleFilterIntensity() {
        return mRenderOptionParams.getStyleFilterIntensity();
    }

    private ClipRenderInfo.FilterInfo getStyleFilterInfo(StyleFilter styleFilter) {
        if (styleFilter == null || styleFilter == StyleFilterOriginal.getInstance()) {
            return null;
        }

        ClipRenderInfo.FilterInfo filterInfo = new ClipRenderInfo.FilterInfo();
        filterInfo.setFilterName("lut_style_filter");
        HashMap<String, Object> filterParams = new HashMap<>();
        filterParams.put("lut_style_data", styleFilter.getData());
        filterParams.put("lut_style_dimension", styleFilter.getDimensions());
        // The intensity is read from the params when the filter is built, not passed in with the
        // filter.
        filterParams.put("lut_style_intensity", getStyleFilterIntensity());
        filterInfo.setFilterParams(filterParams);

        return filterInfo;
    }

    public int getBeautyFilterLevel() {
        return mRenderOptionParams.getBeautyFilterLevel();
    }

    private ClipRenderInfo.FilterInfo getBeautyFilterInfo(int level) {
        // Only 0 disables beauty. Any other level, including a negative one, is passed on
        // unchanged.
        if (level == 0) {
            return null;
        }

        ClipRenderInfo.FilterInfo filterInfo = new ClipRenderInfo.FilterInfo();
        filterInfo.setFilterName("beautify");
        HashMap<String, Object> filterParams = new HashMap<>();
        filterParams.put("level", level);
        filterInfo.setFilterParams(filterParams);

        return filterInfo;
    }

    public float getColorControlFilterContrastIntensity() {
        // 0 for clips without video params, which the builder below treats as no contrast filter.
        return mVideoRenderOptionParams == null ? 0f : mVideoRenderOptionParams.getContrastIntensity();
    }

    private ClipRenderInfo.FilterInfo getColorControlFilterInfo(float intensity) {
        // An exact float comparison with zero. Any nonzero value, negative included, produces a
        // filter.
        if (intensity == 0) {
            return null;
        }

        ClipRenderInfo.FilterInfo filterInfo = new ClipRenderInfo.FilterInfo();
        filterInfo.setFilterName("color_control_filter");
        HashMap<String, Object> filterParams = new HashMap<>();
        filterParams.put("contrast", intensity);
        filterInfo.setFilterParams(filterParams);

        return filterInfo;
    }

    public float getSharpnessFilterIntensity() {
        // 0 when there are no video params, so no sharpness filter unless denoise supplies a
        // default.
        return mVideoRenderOptionParams == null ? 0f : mVideoRenderOptionParams.getSharpnessIntensity();
    }

    private ClipRenderInfo.FilterInfo getSharpnessFilterInfo(float intensity) {
        // Same zero rule as contrast: only exactly 0 means no sharpness filter.
        if (intensity == 0) {
            return null;
        }

        ClipRenderInfo.FilterInfo filterInfo = new ClipRenderInfo.FilterInfo();
        filterInfo.setFilterName("sharpness_filter");
        HashMap<String, Object> filterParams = new HashMap<>();
        filterParams.put("sharpness", intensity);
        filterInfo.setFilterParams(filterParams);

        return filterInfo;
    }

    /**
     * Builds the ordered filter list for one render. The list order is the order the builders run,
     * and any builder that returns null is left out.
     */
    public ClipRenderInfo.FilterInfo[] getFilterInfoArray(boolean isRawRender) {
        List<ClipRenderInfo.FilterInfo> filterInfoList = new ArrayList<>();

        ClipRenderInfo.FilterInfo lutFilterInfo = getLutFilterInfo(getLutFilter());
        if (lutFilterInfo != null) {
            filterInfoList.add(lutFilterInfo);
        }
        ClipRenderInfo.FilterInfo styleFilterInfo = getStyleFilterInfo(getStyleFilter());
        if (styleFilterInfo != null) {
            filterInfoList.add(styleFilterInfo);
        }
        ClipRenderInfo.FilterInfo beautyFilterInfo = getBeautyFilterInfo(getBeautyFilterLevel());
        if (beautyFilterInfo != null) {
            filterInfoList.add(beautyFilterInfo);
        }

        float contrastIntensity = getColorControlFilterContrastIntensity();
        float sharpnessIntensity = getSharpnessFilterIntensity();

        // Denoise defaults apply only to raw render with video params present and denoise switched
        // on.
        if (isRawRender && mVideoRenderOptionParams != null && mVideoRenderOptionParams.isDenoise()) {
            sLogger.d("video denoise is on, add denoise filters");

            long start = SystemClock.uptimeMillis();

            // 获取这段视频的 ISO 均值
            int isoAverage = 0;
            List<AAAData> list = mVideoRenderOptionParams.getAAADataList();
            // A null or empty list leaves the average at 0, which later selects the lower
            // sharpness default.
            if (list != null && list.size() > 0) {
                long sumISO = 0L;
                for (AAAData data : list) {
                    sumISO += data.getISOValue();
                }
                // Integer division truncates. For ISO values 400, 450 and 700, the sum 1550
                // divided by 3 gives 516, which is at least 500, so the default sharpness is 0.3.
                isoAverage = (int) (sumISO / list.size());
            }

            long end = SystemClock.uptimeMillis();
            sLogger.d("calculate ISO Average cost: " + (end - start));
            sLogger.d("isoAverage is " + isoAverage);

            // Defaults fill only values left at zero. A nonzero intensity set by the user is kept
            // as it is.
            if (sharpnessIntensity == 0) {
                sharpnessIntensity = isoAverage >= 500 ? 0.3f : 0.15f;
            }
            if (contrastIntensity == 0) {
                contrastIntensity = 0.02f;
            }
        }

        // Contrast and sharpness are built after the denoise step, so the defaults it filled in
        // are the ones used.
        ClipRenderInfo.FilterInfo contrastInfo = getColorControlFilterInfo(contrastIntensity);
        if (contrastInfo != null) {
            filterInfoList.add(contrastInfo);
        }
        ClipRenderInfo.FilterInfo sharpnessInfo = getSharpnessFilterInfo(sharpnessIntensity);
        if (sharpnessInfo != null) {
            filterInfoList.add(sharpnessInfo);
        }

        // Passing a presized array lets toArray fill it. An empty list gives a zero-length array,
        // never null.
        ClipRenderInfo.FilterInfo[] filterInfos = new ClipRenderInfo.FilterInfo[filterInfoList.size()];
        sLogger.i("filterInfoList" + filterInfoList);
        return filterInfoList.toArray(filterInfos);
    }

    // endregion

    // region Model Type

    public RenderModelType getRenderModelType(int renderModelType) {
        // A render model type of 0 means none was chosen: use 10 for UNPANORAMA files and 1
        // otherwise.
        if (renderModelType == 0) {
            renderModelType = (mRenderOptionParams.getFileType() == FileType.UNPANORAMA) ? 10 : 1;
        }
        // The asset info decides the final model type, with the chosen number as the requested
        // one.
        AssetInfo assetInfo = mRenderOptionParams.getAssetInfo();
        if (assetInfo != null) {
            return Source.resolveRenderModelType(assetInfo, new RenderModelType(renderModelType));
        } else {
            sLogger.e("getRenderModelType, but assetInfo is null, maybe camera is disconnected?");
            // Without asset info the result is a fixed model type 20 with an empty string, not
            // null.
            return new RenderModelType(20, "");
        }
    }

    // endregion

    public int getImageLayout() {
        // Layout 2 for dual stream, 0 otherwise.
        return mRenderOptionParams.isDualStream() ? 2 : 0;
    }

}
