package com.melsatra.onecamera.camerarequest;

/**
 * Timelapse settings of one mode: total duration in seconds, interval in milliseconds and the
 * acceleration factor.
 */
public class TimelapseOptionsInfo {
    public int durationS;
    public int lapseTimeMs;
    public int accelerateFequency;
}
