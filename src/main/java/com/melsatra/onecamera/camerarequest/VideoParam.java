/*
 * One video stream's bitrate, frame rate, size and gyro flag; StartStreamingParam holds two.
 */
package com.melsatra.onecamera.camerarequest;

public class VideoParam {
    public int bitrate;
    public int fps;
    public int height;
    public int width;
    public boolean enableGyro;
}
