/*
 * Describes one playback-speed interval as a start time, an end time and a speed factor. Sections
 * sort by start time, so a sorted collection lists them along the timeline. correction() swaps
 * reversed bounds, and isTimeGapValid() checks the resulting length against the shared minimum
 * duration.
 */
package com.melsatra.sdk.ui.player.params;

public class SpeedSection implements Comparable<SpeedSection>, Cloneable {

    /**
     * 最短可编辑的变速区间
     */
    public static long MIN_SPEED_SECTION_DURATION = 1;

    /**
     * 开始时间
     */
    private long mStartTime;

    /**
     * 结束时间
     */
    private long mEndTime;

    /**
     * 播放速度
     */
    private float mSpeed;

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Takes the absolute difference, so the length is right even before correction() swaps
     * reversed bounds: start 500 and end 200 give 300.
     */
    public long getLength() {
        return Math.abs(mStartTime - mEndTime);
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public float getSpeed() {
        return mSpeed;
    }

    @Deprecated
    public String getSpeedText() {
        // Speeds above 1 are truncated, so 2.5 gives "2X". Speeds up to 1 show the rounded
        // reciprocal, so 0.3 gives 1/0.3 = 3.33, shown as "1/3", and 1 gives "1/1".
        if (mSpeed > 1) {
            int nSpeedInteger = (int) mSpeed;
            return nSpeedInteger + "X";
        } else {
            int nSpeedInteger = Math.round(1 / mSpeed);
            return "1/" + nSpeedInteger;
        }
    }

    /**
     * mSpeed is zero after reset.
     */
    public void reset() {
        mStartTime = 0;
        mEndTime = 0;
        mSpeed = 0;
    }

    /**
     * Uses a half-open interval: the start time belongs to the section and the end time does not.
     */
    public boolean timeInRange(long time) {
        return time >= getStartTime() && time < getEndTime();
    }

    public void correction() {
        long startTime = getStartTime();
        long endTime = getEndTime();
        if (startTime > endTime) {
            setStartTime(endTime);
            setEndTime(startTime);
        }
    }

    /**
     * Requires a non-negative start and a length strictly above MIN_SPEED_SECTION_DURATION; with
     * the value 1, a length of 1 fails and a length of 2 passes.
     */
    public boolean isTimeGapValid() {
        return mStartTime >= 0 && getLength() > SpeedSection.MIN_SPEED_SECTION_DURATION;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof SpeedSection)) return false;
        SpeedSection speedSection = (SpeedSection) obj;
        return mStartTime == speedSection.mStartTime && mEndTime == speedSection.mEndTime && mSpeed == speedSection.mSpeed;
    }

    @Override
    public int hashCode() {
        int result = (int) (mStartTime ^ (mStartTime >>> 32));
        result = 31 * result + (int) (mEndTime ^ (mEndTime >>> 32));
        // Zero maps to 0 so that -0.0f and 0.0f, which equals treats as equal through ==, also
        // hash alike.
        result = 31 * result + (mSpeed == 0 ? 0 : Float.floatToIntBits(mSpeed));
        return result;
    }

    @Override
    public int compareTo(SpeedSection o) {
        return Long.compare(mStartTime, o.mStartTime);
    }

    @Override
    public String toString() {
        return "[mStartTime: " + mStartTime + ", mEndTime: " + mEndTime + "], mSpeed: " + mSpeed;
    }

    @Override
    public SpeedSection clone() throws CloneNotSupportedException {
        return (SpeedSection) super.clone();
    }

}
