package com.melsatra.camera.options;

/**
 * Preview stream sizes: width, height, frames per second, bitrate and the camera's id of the
 * resolution (as in the second_stream_res option).
 */
public enum CameraStreamResolution {
    CAMERA_STREAM_240P(480, 240, 30, 500 * 1000, 0),
    CAMERA_STREAM_1520_760_30P(1520, 760, 30, 4 * 1000 * 1000, 1),
    CAMERA_STREAM_1088P(2176, 1088, 30, 8 * 1000 * 1000, 2),
    CAMERA_STREAM_2880P(5760, 2880, 30, 40 * 1000 * 1000, 3);

    public final int mWidth;
    public final int mHeight;
    public final int mFps;
    public final int mBitrate;
    public final int mVideoResolutionId;

    CameraStreamResolution(int width, int height, int fps, int bitrate, int videoResolutionId) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mBitrate = bitrate;
        mVideoResolutionId = videoResolutionId;
    }
}
