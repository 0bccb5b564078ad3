/*
 * Holds a video export's settings as fields set by the caller and read back by the export task
 * through the interface. The MP4 type, both metadata strings and the decoder choice are constants.
 * The priority frame rate is derived from the fps, so it is always a whole number over 1.
 */
package com.melsatra.sdk.export;

/**
 * Export settings of a video: an MP4 (type 0) with no make or model written, at the frame rate
 * given, hardware codecs until the hardware encoder fails.
 */
public class SimpleExportVideoParams implements IExportVideoParams {
    private String mPath;
    private int mWidth;
    private int mHeight;
    /**
     * Bits per second, stored as given with no range check.
     */
    private int mBitrate;
    private int mFps;
    private int mRenderModelType;
    private boolean mApplyWatermark;
    /**
     * Starts false, so the hardware encoder is asked for until a caller sets it.
     */
    private boolean mUseSoftwareEncoder;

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
    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    @Override
    public int getFps() {
        return mFps;
    }

    @Override
    public void setFps(int fps) {
        mFps = fps;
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
    public boolean isApplyWatermark() {
        return mApplyWatermark;
    }

    @Override
    public void setApplyWatermark(boolean applyWatermark) {
        mApplyWatermark = applyWatermark;
    }

    @Override
    public int getMp4Type() {
        return 0;
    }

    @Override
    public String getMetaDataMake() {
        return null;
    }

    @Override
    public String getMetaDataModel() {
        return null;
    }

    /**
     * Priority rate is mFps/1: an fps of 30 gives 30/1. Because it is read from mFps at call time,
     * setFps must come before the export reads it. A fractional rate such as 29.97 cannot be
     * expressed here.
     */
    @Override
    public int getPriorityFpsNum() {
        return mFps;
    }

    @Override
    public int getPriorityFpsDen() {
        return 1;
    }

    @Override
    public boolean isUseSoftwareDecoder() {
        return false;
    }

    @Override
    public boolean isUseSoftwareEncoder() {
        return mUseSoftwareEncoder;
    }

    @Override
    public void setUseSoftwareEncoder(boolean useSoftwareEncoder) {
        mUseSoftwareEncoder = useSoftwareEncoder;
    }
}
