/*
 * Builds a video AssetInfo in Ins format with a fixed camera name, the given offset, and a square
 * crop window going from 3040 source to 2880 destination.
 */
package com.melsatra.sdk.capture.model.config;

import com.melsatra.graphicpath.render.source.AssetInfo;

public class OneXSupportConfig implements CaptureSettingSupportConfig {

    @Override
    public AssetInfo getConvertAssetInfo(String offset) {
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isInsFormat = true;
        assetInfo.isVideo = true;
        assetInfo.captureCameraName = "Insta360 One2";
        assetInfo.offset = offset;
        // Chained assignment makes width and height equal.
        assetInfo.cropWindowSrcHeight = assetInfo.cropWindowSrcWidth = 3040;
        assetInfo.cropWindowDstHeight = assetInfo.cropWindowDstWidth = 2880;
        return assetInfo;
    }

}
