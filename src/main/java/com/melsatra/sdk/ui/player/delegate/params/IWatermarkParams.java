/*
 * Reports whether a watermark is enabled and where its resources are stored.
 */
package com.melsatra.sdk.ui.player.delegate.params;

public interface IWatermarkParams {
    boolean isWatermarkEnabled();

    String getWatermarkResourcesPath();
}
