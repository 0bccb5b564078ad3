/*
 * Stores five values the caller sets and answers the other queries here with constants. Each
 * getter returns exactly the reference or value its setter stored. A new instance returns null for
 * the offset, asset info, view mode and screen ratio, and false for dual stream.
 */
package com.melsatra.sdk.ui.player.capture;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.model.stylefilter.StyleFilterOriginal;
import com.melsatra.sdk.ui.player.params.ViewMode;

/**
 * The capture preview's params as the caller sets them: the camera's offset and asset info, dual
 * stream, view mode and screen ratio. The preview is a 360° stream with no anti-shake, logo,
 * filters or watermark.
 */
public class SimpleCaptureParams implements ICaptureParams {

    /**
     * Unlike SimpleMediaParams, a null offset is returned as is, with no fallback to a work's
     * offset.
     */
    private String mOffsetForPlay;
    private AssetInfo mAssetInfo;
    /**
     * Starts null, where SimpleMediaParams starts with a view mode that fills the player.
     */
    private ViewMode mViewMode;
    private boolean mDualStream;
    /**
     * Width then height. CapturePlayerView fits the largest box of this ratio inside its view: {2,
     * 1} in a 1000x800 view gives 1000x500, and null or {-1, -1} fills the view.
     */
    private int[] mScreenRatio;

    public String getOffsetForPlay() {
        return mOffsetForPlay;
    }

    public void setOffsetForPlay(String offset) {
        mOffsetForPlay = offset;
    }

    @Override
    public AssetInfo getAssetInfo() {
        return mAssetInfo;
    }

    @Override
    public void setAssetInfo(AssetInfo assetInfo) {
        mAssetInfo = assetInfo;
    }

    @Override
    public ViewMode getViewMode() {
        return mViewMode;
    }

    @Override
    public void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;
    }

    @Override
    public boolean isDualStream() {
        return mDualStream;
    }

    @Override
    public void setDualStream(boolean dualStream) {
        mDualStream = dualStream;
    }

    @Override
    public int[] getScreenRatio() {
        return mScreenRatio;
    }

    @Override
    public void setScreenRatio(int[] screenRatio) {
        // The array itself is kept, so later edits to it show up at the next layout.
        mScreenRatio = screenRatio;
    }

    /**
     * Fixed whatever the asset info or dual stream setting.
     */
    @Override
    public FileType getFileType() {
        return FileType.VR360;
    }

    @Override
    public AntiShakeMode getAntiShakeMode() {
        return AntiShakeMode.NONE;
    }

    @Override
    public boolean isLogoEnabled() {
        return false;
    }

    @Override
    public ClipRenderInfo.LogoInfo getLogoInfo() {
        return null;
    }

    @Override
    public StyleFilter getStyleFilter() {
        // The original filter at full intensity (1f) with beauty level 0.
        return StyleFilterOriginal.getInstance();
    }

    @Override
    public float getStyleFilterIntensity() {
        return 1f;
    }

    @Override
    public int getBeautyFilterLevel() {
        return 0;
    }

    @Override
    public boolean isWatermarkEnabled() {
        return false;
    }

    @Override
    public String getWatermarkResourcesPath() {
        return null;
    }
}
