/*
 * Read-only render options for one source, with getters only. An extending interface such as
 * IImageParams adds setters for the anti-shake mode, logo, style filter, its intensity and the
 * beauty level.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.stylefilter.StyleFilter;

/**
 * Render options shared by pictures, videos and the capture preview.
 */
public interface IRenderOptionParams {
    AntiShakeMode getAntiShakeMode();

    boolean isLogoEnabled();

    ClipRenderInfo.LogoInfo getLogoInfo();

    StyleFilter getStyleFilter();

    float getStyleFilterIntensity();

    int getBeautyFilterLevel();

    FileType getFileType();

    AssetInfo getAssetInfo();

    boolean isDualStream();
}
