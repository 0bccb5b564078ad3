package com.melsatra.sdk.ui.player;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.gyro.BMGSingleGyroStabilizer;
import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.listener.ILoadStabilizerListener;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.ui.player.params.ViewMode;

/**
 * The params a picture and a video share, read from and written to a work. Until a view mode is
 * set, the view fills the player (ratio -1 x -1), with a vertical fov of 30° to 120° (90° at the
 * start) from the sphere's centre. No watermark is set.
 */
public abstract class SimpleMediaParams implements IMediaParams {

    protected final IWork mWork;
    private ViewMode mViewMode = new ViewMode(ViewMode.Type.BMG, -1, -1, (float) Math.toRadians(30), (float) Math.toRadians(120),
            (float) Math.toRadians(90), 0f, 1f, 0f);
    private String mOffsetForPlay;
    private BMGStabilizer mStabilizer;
    private boolean mStabilizerLoaded;

    protected SimpleMediaParams(IWork work) {
        mWork = work;
    }

    public void loadExtraData() {
        mWork.loadExtraData();
    }

    public ViewMode getViewMode() {
        return mViewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;
    }

    public FileType getFileType() {
        return mWork.getFileType();
    }

    public String[] getUrlsForPlay() {
        return mWork.getUrlsForPlay();
    }

    public int getWidth() {
        return mWork.getWidth();
    }

    public int getHeight() {
        return mWork.getHeight();
    }

    public boolean isDualStream() {
        return mWork.isDualStream();
    }

    /**
     * The work's asset info, with the offset set for play.
     */
    public AssetInfo getAssetInfo() {
        AssetInfo assetInfo = mWork.getAssetInfo();
        if (assetInfo != null && mOffsetForPlay != null) {
            assetInfo.offset = mOffsetForPlay;
        }
        return assetInfo;
    }

    public String getOffsetForPlay() {
        return mOffsetForPlay != null ? mOffsetForPlay : mWork.getOffset();
    }

    public void setOffsetForPlay(String offset) {
        mOffsetForPlay = offset;
    }

    public boolean isWatermarkEnabled() {
        return false;
    }

    public String getWatermarkResourcesPath() {
        return null;
    }

    // region stabilizer

    /**
     * The work's stabilizer: of its gyro sequence for a video, of the single shot for a picture.
     */
    public void createStabilizer(boolean bySegment) {
        mStabilizer = mWork.isVideo() ? mWork.getSequenceStabilizer(false, null) : mWork.getSingleStabilizer();
        mStabilizerLoaded = false;
    }

    /**
     * The work's gyro data comes with its stabilizer, so loading completes at once; false without
     * a stabilizer.
     */
    public boolean loadStabilizer(ILoadStabilizerListener listener) {
        mStabilizerLoaded = mStabilizer != null;
        if (mStabilizerLoaded && listener != null) {
            listener.onStabilizerLoadProgress(1, 1);
        }
        return mStabilizerLoaded;
    }

    /**
     * Loading completes at once, so nothing is left running to cancel.
     */
    public void cancelStabilizer() {
    }

    public boolean isStabilizerLoaded() {
        return mStabilizerLoaded;
    }

    public BMGStabilizer getStabilizer() {
        return mStabilizer;
    }

    public BMGSingleGyroStabilizer getSingleStabilizer() {
        return mWork.getSingleStabilizer();
    }

    public void updateStabilizer(int stabType) {
        if (mStabilizer != null) {
            mStabilizer.updateStabType(stabType);
        }
    }

    public void updateStabilizer(float distance, float fov, float aspect) {
        if (mStabilizer != null) {
            mStabilizer.updateViewParams(distance, fov, aspect);
        }
    }

    public int getStabType(AntiShakeMode antiShakeMode) {
        return mWork.getStabType(antiShakeMode);
    }

    public ClipRenderInfo.StabilizingType getStabilizingType(AntiShakeMode antiShakeMode) {
        return mWork.getStabilizingType(antiShakeMode);
    }

    // endregion

    // region render options

    public AntiShakeMode getAntiShakeMode() {
        return mWork.getAntiShakeMode();
    }

    public void setAntiShakeMode(AntiShakeMode antiShakeMode) {
        mWork.setAntiShakeMode(antiShakeMode);
    }

    public boolean isLogoEnabled() {
        return mWork.isLogoEnabled();
    }

    public void setLogoEnabled(boolean enabled) {
        mWork.setLogoEnabled(enabled);
    }

    public ClipRenderInfo.LogoInfo getLogoInfo() {
        return isLogoEnabled() ? new ClipRenderInfo.LogoInfo() : null;
    }

    public StyleFilter getStyleFilter() {
        return mWork.getStyleFilter();
    }

    public void setStyleFilter(StyleFilter styleFilter) {
        mWork.setStyleFilter(styleFilter);
    }

    public float getStyleFilterIntensity() {
        return mWork.getStyleFilterIntensity();
    }

    public void setStyleFilterIntensity(float intensity) {
        mWork.setStyleFilterIntensity(intensity);
    }

    public int getBeautyFilterLevel() {
        return mWork.getBeautyFilterLevel();
    }

    public void setBeautyFilterLevel(int level) {
        mWork.setBeautyFilterLevel(level);
    }

    // endregion
}
