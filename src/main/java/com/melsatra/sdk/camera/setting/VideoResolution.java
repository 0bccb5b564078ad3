/*
 * Groups a video frame rate with width and height in public fields, set together by the single
 * constructor.
 */
package com.melsatra.sdk.camera.setting;

public class VideoResolution {

    /** 帧率 */
    public int mFps;

    /** 宽度 */
    public int mWidth;

    /** 高度 */
    public int mHeight;

    public VideoResolution(int fps, int width, int height) {
        mFps = fps;
        mWidth = width;
        mHeight = height;
    }

}
