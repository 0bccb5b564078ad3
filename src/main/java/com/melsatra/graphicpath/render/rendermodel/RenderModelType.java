package com.melsatra.graphicpath.render.rendermodel;

/**
 * How a clip is laid out for rendering: 1 is the sphere seen from inside through the camera, 10 the
 * flat picture (the whole equirectangular or plain frame), 20 the fallback used without asset info.
 * The offset is the lens offset string that a dual-fisheye source is stitched with ("" for none).
 */
public class RenderModelType {
    private final int mType;
    private final String mOffset;

    public RenderModelType(int type) {
        this(type, "");
    }

    public RenderModelType(int type, String offset) {
        mType = type;
        mOffset = offset;
    }

    public int getType() {
        return mType;
    }

    public String getOffset() {
        return mOffset;
    }
}
