/*
 * Stand-in for the render engine's source description; it resolves the render model of a source.
 */
package com.melsatra.graphicpath.render.source;

import com.melsatra.graphicpath.render.rendermodel.RenderModelType;

public class Source {

    /**
     * Keeps the asked model; a camera's own dual-lens format is stitched with its offset, anything
     * else with none.
     */
    public static RenderModelType resolveRenderModelType(AssetInfo assetInfo, RenderModelType type) {
        String offset = assetInfo.isInsFormat && assetInfo.offset != null ? assetInfo.offset : "";
        return new RenderModelType(type.getType(), offset);
    }
}
