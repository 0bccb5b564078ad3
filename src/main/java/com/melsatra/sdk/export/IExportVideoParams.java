package com.melsatra.sdk.export;

/**
 * Where and how a video is exported: path, size, bitrate (bit/s), frame rate, render model (10
 * flat, 1 a view of the sphere), MP4 metadata and codecs.
 */
public interface IExportVideoParams {
    String getPath();

    void setPath(String path);

    int getWidth();

    void setWidth(int width);

    int getHeight();

    void setHeight(int height);

    int getBitrate();

    void setBitrate(int bitrate);

    int getFps();

    void setFps(int fps);

    int getRenderModelType();

    void setRenderModelType(int renderModelType);

    boolean isApplyWatermark();

    void setApplyWatermark(boolean applyWatermark);

    int getMp4Type();

    String getMetaDataMake();

    String getMetaDataModel();

    int getPriorityFpsNum();

    int getPriorityFpsDen();

    boolean isUseSoftwareDecoder();

    boolean isUseSoftwareEncoder();

    void setUseSoftwareEncoder(boolean useSoftwareEncoder);
}
