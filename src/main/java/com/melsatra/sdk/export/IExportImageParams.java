package com.melsatra.sdk.export;

import com.melsatra.graphicpath.render.engine.Transform;

/**
 * Where and how a picture is exported: path, size, render model (10 flat, 1 a view of the sphere)
 * and the view's transform.
 */
public interface IExportImageParams {
    String getPath();

    void setPath(String path);

    int getWidth();

    void setWidth(int width);

    int getHeight();

    void setHeight(int height);

    int getRenderModelType();

    void setRenderModelType(int renderModelType);

    Transform getTransform();

    void setTransform(Transform transform);

    boolean isUseTransform();

    void setUseTransform(boolean useTransform);

    boolean isApplyWatermark();

    void setApplyWatermark(boolean applyWatermark);

    boolean isUseSoftwareDecoder();
}
