/*
 * Holds a picture export's settings as plain fields that a caller fills in before handing the
 * object to an export task, which reads them back through the interface. Nothing is checked or
 * derived, so a path, size or transform left unset stays null or 0.
 */
package com.melsatra.sdk.export;

import com.melsatra.graphicpath.render.engine.Transform;

/**
 * Export settings of a picture; it decodes with the hardware decoder.
 */
public class SimpleExportImageParams implements IExportImageParams {
    private String mPath;
    private int mWidth;
    private int mHeight;
    private int mRenderModelType;
    /**
     * Paired with mUseTransform. Setting a transform does not turn its flag on, so a caller who
     * wants the view applied must call both setters.
     */
    private Transform mTransform;
    private boolean mUseTransform;
    private boolean mApplyWatermark;

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public void setPath(String path) {
        mPath = path;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    public int getRenderModelType() {
        return mRenderModelType;
    }

    @Override
    public void setRenderModelType(int renderModelType) {
        mRenderModelType = renderModelType;
    }

    @Override
    public Transform getTransform() {
        return mTransform;
    }

    @Override
    public void setTransform(Transform transform) {
        mTransform = transform;
    }

    @Override
    public boolean isUseTransform() {
        return mUseTransform;
    }

    @Override
    public void setUseTransform(boolean useTransform) {
        mUseTransform = useTransform;
    }

    @Override
    public boolean isApplyWatermark() {
        return mApplyWatermark;
    }

    @Override
    public void setApplyWatermark(boolean applyWatermark) {
        mApplyWatermark = applyWatermark;
    }

    /**
     * Fixed at false with no setter, so every export built from this class asks for the hardware
     * decoder.
     */
    @Override
    public boolean isUseSoftwareDecoder() {
        return false;
    }
}
