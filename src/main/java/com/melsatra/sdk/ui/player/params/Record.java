package com.melsatra.sdk.ui.player.params;

import com.melsatra.insta360.playstate.StatePoint;

import java.util.List;

/**
 * A recorded play state of a video, as points in source time. A FREECAPTURE record is a view the
 * user looked along while its points last; a PIVOTPOINT record marks a point of the sphere.
 */
public class Record {

    public enum Type {
        FREECAPTURE,
        PIVOTPOINT
    }

    private final Type mType;
    private final List<StatePoint> mPoints;

    public Record(Type type, List<StatePoint> points) {
        mType = type;
        mPoints = points;
    }

    public Type getType() {
        return mType;
    }

    public List<StatePoint> getPoints() {
        return mPoints;
    }

    public StatePoint getFirstPoint() {
        return mPoints.get(0);
    }
}
