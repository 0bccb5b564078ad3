package com.melsatra.insta360.playstate;

import java.io.Serializable;

/**
 * A point of a recorded play state: a source time (ms) and the sphere position (x, y, z) looked
 * at or marked then.
 */
public class StatePoint implements Serializable {
    private final long mTime;
    private final double[] mPositionValues;

    public StatePoint(long time, double[] positionValues) {
        mTime = time;
        mPositionValues = positionValues;
    }

    public long getTime() {
        return mTime;
    }

    public double[] getPositionValues() {
        return mPositionValues;
    }
}
