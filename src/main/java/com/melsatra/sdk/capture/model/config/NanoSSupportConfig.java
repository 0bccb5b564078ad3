/*
 * Builds a video AssetInfo flagged as Ins format with only the offset set; other fields keep
 * whatever a fresh AssetInfo holds.
 */
package com.melsatra.sdk.capture.model.config;

import com.melsatra.graphicpath.render.source.AssetInfo;

public class NanoSSupportConfig implements CaptureSettingSupportConfig {

    @Override
    public AssetInfo getConvertAssetInfo(String offset) {
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isInsFormat = true;
        assetInfo.isVideo = true;
        assetInfo.offset = offset;
        return assetInfo;
    }

}
