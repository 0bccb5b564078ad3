/*
 * Merges the render-option, watermark and camera parameter contracts for capture, and adds
 * writable asset, view-mode, dual-stream and screen-ratio settings; getViewMode is redeclared here
 * with the ViewMode return type.
 */
package com.melsatra.sdk.ui.player.capture;

import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.sdk.ui.player.delegate.params.ICameraParams;
import com.melsatra.sdk.ui.player.delegate.params.IRenderOptionParams;
import com.melsatra.sdk.ui.player.delegate.params.IWatermarkParams;
import com.melsatra.sdk.ui.player.params.ViewMode;

public interface ICaptureParams extends IRenderOptionParams, IWatermarkParams, ICameraParams {
    @Override
    ViewMode getViewMode();

    void setAssetInfo(AssetInfo assetInfo);

    void setViewMode(ViewMode viewMode);

    void setDualStream(boolean dualStream);

    int[] getScreenRatio();

    void setScreenRatio(int[] screenRatio);
}
