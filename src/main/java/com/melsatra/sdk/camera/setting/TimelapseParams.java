/*
 * Carries timelapse settings as public mutable fields: duration in seconds, interval in
 * milliseconds, and acceleration frequency.
 */
package com.melsatra.sdk.camera.setting;

public class TimelapseParams {

    /** 总时长，单位：秒 */
    public int mDurationS;

    /** 拍摄时间间隔，单位：毫秒 */
    public int mIntervalMs;

    /** 加速频率 */
    public int mAccelerateFequency;

    /**
     * Leaves every field at 0 until assigned.
     */
    public TimelapseParams() {
    }

    public TimelapseParams(int durationS, int intervalMs, int accelerateFequency) {
        mDurationS = durationS;
        mIntervalMs = intervalMs;
        mAccelerateFequency = accelerateFequency;
    }

}
