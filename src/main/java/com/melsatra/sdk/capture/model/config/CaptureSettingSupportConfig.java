/*
 * Describes how to build an AssetInfo for a given offset string.
 */
package com.melsatra.sdk.capture.model.config;

import com.melsatra.graphicpath.render.source.AssetInfo;

public interface CaptureSettingSupportConfig {

    AssetInfo getConvertAssetInfo(String offset);

}
