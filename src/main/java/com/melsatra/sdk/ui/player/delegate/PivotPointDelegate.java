/*
 * Picks, on each call to updatePivotPointView, the pivot-point record whose time lies closest to
 * the current playback time within a fixed window, then draws that record's sphere position on the
 * pivot point view and shows or hides the grid mask to match. Collaborators come in through
 * setters and are all cleared by reset, and every view is null-checked, so an unset view is simply
 * skipped. Times are compared after the time convert listener's conversion when one is set,
 * otherwise as raw source times.
 */
package com.melsatra.sdk.ui.player.delegate;

import android.view.View;
import android.widget.FrameLayout;

import com.melsatra.arvbmg.util.ProjectUtil;
import com.melsatra.graphicpath.render.base.BaseCameraController;
import com.melsatra.insta360.playstate.StatePoint;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.ui.player.delegate.params.IPivotPointParams;
import com.melsatra.sdk.ui.player.listener.ITimeConvertListener;
import com.melsatra.sdk.ui.player.params.Record;
import com.melsatra.sdk.ui.player.widget.GridMaskView;
import com.melsatra.sdk.ui.player.widget.PivotPointView;

import java.util.List;

public class PivotPointDelegate {

    private static final Logger sLogger = Logger.getLogger(PivotPointDelegate.class);

    /**
     * Half-width of the match window, in the same units as the compared times; a record counts
     * only when the gap is strictly below it, so 499 qualifies and 500 does not.
     */
    private static final int PIVOT_POINT_DISPLAY_TIME_RANGE = 500;

    private IPivotPointParams mPivotPointParams;
    private BaseCameraController mBaseCameraController;
    private PivotPointView mPivotPointView;
    private GridMaskView mGridMaskView;
    private ITimeConvertListener mTimeConvertListener;
    /**
     * Lets the grid mask show with no pivot point nearby, but only while the caller also passes
     * showGridMask.
     */
    private boolean mForceGridMaskDisplay;

    public void setPivotPointParams(IPivotPointParams params) {
        mPivotPointParams = params;
    }

    public void setTimeConvertListener(ITimeConvertListener listener) {
        mTimeConvertListener = listener;
    }

    public void reset() {
        mPivotPointParams = null;
        mPivotPointView = null;
        mGridMaskView = null;
        mBaseCameraController = null;
        mTimeConvertListener = null;
        mForceGridMaskDisplay = false;
    }

    /**
     * False until params are set; every file type other than UNPANORAMA is accepted.
     */
    public boolean supportPivotPoint() {
        return mPivotPointParams != null
                && mPivotPointParams.getFileType() != FileType.UNPANORAMA;
    }

    public void setBaseCameraController(BaseCameraController baseCameraController) {
        mBaseCameraController = baseCameraController;
    }

    public void setPivotPointView(PivotPointView pivotPointView) {
        mPivotPointView = pivotPointView;
    }

    public void setGridMaskView(GridMaskView gridMaskView) {
        mGridMaskView = gridMaskView;
    }

    public void setForceGridMaskDisplay(boolean force) {
        mForceGridMaskDisplay = force;
    }

    public void updatePivotPointViewSize(FrameLayout.LayoutParams layoutParams) {
        if (mPivotPointView != null) {
            mPivotPointView.setLayoutParams(layoutParams);
        }
        if (mGridMaskView != null) {
            mGridMaskView.setLayoutParams(layoutParams);
        }
    }

    public void updatePivotPointView(boolean showPivotPoint, boolean showGridMask, long currentSrcTime, boolean recording) {
        Record pivotPointRecord = null;
        if (mPivotPointView != null) {
            // While recording or with a negative time no record is chosen, so the point is hidden
            // and the grid mask depends only on the force flag.
            if (mPivotPointParams != null && mPivotPointParams.containsRecordListData() && currentSrcTime >= 0 && !recording) {
                List<Record> recordList = mPivotPointParams.getRecordList();
                for (int i = 0; i < recordList.size(); i++) {
                    Record record = recordList.get(i);
                    if (record.getType() == Record.Type.PIVOTPOINT) { // 轴点
                        long pointTime = record.getFirstPoint().getTime();
                        if (mTimeConvertListener != null) {
                            pointTime = mTimeConvertListener.convertSrcTimeToMediaTime(pointTime);
                        }

                        // The current time is converted again for each record; the result is the
                        // same on every pass.
                        long mediaTime = currentSrcTime;
                        if (mTimeConvertListener != null) {
                            mediaTime = mTimeConvertListener.convertSrcTimeToMediaTime(mediaTime);
                        }

                        long diff = pointTime - mediaTime;
                        // Keeps the nearest record in the window: at media time 1000 with records
                        // at 800 and 1300, the gaps are 200 and 300, so 800 wins.
                        if (Math.abs(diff) < PIVOT_POINT_DISPLAY_TIME_RANGE) {
                            if (pivotPointRecord != null) {
                                long lastPivotPointTime = pivotPointRecord.getFirstPoint().getTime();
                                if (mTimeConvertListener != null) {
                                    lastPivotPointTime = mTimeConvertListener.convertSrcTimeToMediaTime(lastPivotPointTime);
                                }
                                // Strict comparison keeps the earlier record in list order when
                                // two gaps are equal.
                                if (Math.abs(diff) < Math.abs(lastPivotPointTime - mediaTime)) {
                                    pivotPointRecord = record;
                                }
                            } else {
                                pivotPointRecord = record;
                            }
                        }
                    }
                }
            }
        }
        if (mPivotPointView != null) {
            if (showPivotPoint && pivotPointRecord != null) {
                mPivotPointView.showPoint(getPointAxis(pivotPointRecord.getFirstPoint()));
            } else {
                mPivotPointView.hidePoint();
            }
        }
        if (mGridMaskView != null) {
            // Visible only when showGridMask is true and either a record was found or display is
            // forced.
            mGridMaskView.setVisibility(showGridMask && (pivotPointRecord != null || mForceGridMaskDisplay) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only called after mPivotPointView was checked non-null; missing position values default to
     * the origin, and the first two projected components are multiplied by the view's measured
     * size, so an unmeasured view yields zeros.
     */
    private float[] getPointAxis(StatePoint point) {
        double[] values = point.getPositionValues();
        if (values == null) {
            values = new double[3];
        }
        float[] position = ProjectUtil.spherePosToViewPoint(mBaseCameraController, new float[]{(float) values[0], (float) values[1], (float) values[2]});
        if (position != null) {
            position[0] *= mPivotPointView.getMeasuredWidth();
            position[1] *= mPivotPointView.getMeasuredHeight();
        }
        return position;
    }

}
