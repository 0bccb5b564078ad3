package com.melsatra.sdk.ui.player.delegate;

import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.insta360.playstate.StatePoint;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.ui.player.delegate.params.IFreeCaptureParams;
import com.melsatra.sdk.ui.player.params.Record;
import com.melsatra.sdk.ui.player.params.ViewMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the view the user recorded (free capture): while a FREECAPTURE record's points last, the
 * camera looks along the sphere position interpolated between them, at the view mode's fov and
 * distance. Positions are on the unit sphere, -z ahead and y up.
 */
public class FreeCaptureDelegate {

    private IFreeCaptureParams mFreeCaptureParams;
    private ViewMode mViewMode;
    private List<Record> mRecordList = new ArrayList<>();

    public void setFreeCaptureParams(IFreeCaptureParams params) {
        mFreeCaptureParams = params;
        mViewMode = params.getViewMode();
        setRecordList(params.containsRecordListData() ? params.getRecordList() : null);
    }

    /**
     * A panoramic clip with recorded views.
     */
    public boolean supportFreeCapture() {
        return mFreeCaptureParams != null && mFreeCaptureParams.getFileType() != FileType.UNPANORAMA && !mRecordList.isEmpty();
    }

    /**
     * A frame's time kept within the source range [start, end].
     */
    public static long getFrameTimestampFormatted(long timestamp, long start, long end) {
        return Math.max(start, Math.min(end, timestamp));
    }

    public void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;
    }

    /**
     * Keeps the FREECAPTURE records that have points.
     */
    public void setRecordList(List<Record> recordList) {
        mRecordList = new ArrayList<>();
        if (recordList != null) {
            for (Record record : recordList) {
                if (record.getType() == Record.Type.FREECAPTURE && !record.getPoints().isEmpty()) {
                    mRecordList.add(record);
                }
            }
        }
    }

    /**
     * The index of the record whose first to last point holds the time, -1 if none does.
     */
    public int getPlayStateIndex(long timestamp) {
        for (int i = 0; i < mRecordList.size(); i++) {
            List<StatePoint> points = mRecordList.get(i).getPoints();
            if (points.get(0).getTime() <= timestamp && timestamp <= points.get(points.size() - 1).getTime()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The recorded view at a time; outside every record, the normal view if force is set, else
     * null.
     */
    public Transform getTransform(long timestamp, boolean force) {
        int index = getPlayStateIndex(timestamp);
        if (index < 0) {
            return force ? getTransformNormal() : null;
        }
        List<StatePoint> points = mRecordList.get(index).getPoints();
        StatePoint from = points.get(0);
        StatePoint to = from;
        for (StatePoint point : points) {
            to = point;
            if (point.getTime() >= timestamp) {
                break;
            }
            from = point;
        }
        double f = to.getTime() == from.getTime() ? 0 : (timestamp - from.getTime()) / (double) (to.getTime() - from.getTime());
        double[] a = from.getPositionValues();
        double[] b = to.getPositionValues();
        double x = a[0] + (b[0] - a[0]) * f, y = a[1] + (b[1] - a[1]) * f, z = a[2] + (b[2] - a[2]) * f;
        double length = Math.sqrt(x * x + y * y + z * z);
        Transform transform = getTransformNormal();
        transform.setYaw((float) Math.atan2(-x, -z));
        transform.setPitch((float) Math.asin(y / length));
        return transform;
    }

    /**
     * Straight ahead at the view mode's default pitch, fov and distance.
     */
    public Transform getTransformNormal() {
        return new Transform(0, mViewMode.getDefaultPitch(), mViewMode.getDefaultDistance(), mViewMode.getDefaultFov());
    }

    public void reset() {
        mFreeCaptureParams = null;
        mViewMode = null;
        mRecordList = new ArrayList<>();
    }
}
