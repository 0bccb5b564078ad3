/*
 * Drives a dashboard overlay of GPS-derived readings over the player. setDashBoardParams must come
 * first. setDashBoardView then loads and trims the GPS list, enables each sub-view only when data
 * exists and its flag is on, and records the GPS start time that updateDashBoardView adds playback
 * time to. updateDashBoardViewSize lays the view out at the dashboard's own size and scales it to
 * the surface. The feature setters store each choice in the params and mirror it to any attached
 * view.
 */
package com.melsatra.sdk.ui.player.delegate;

import android.widget.FrameLayout;

import com.melsatra.insta360.dashboard.DashBoardView;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.ui.player.delegate.params.IDashBoardParams;
import com.melsatra.sdk.ui.player.params.UnitSystem;
import com.melsatra.utils.data.GpsData;

import java.util.List;

/**
 * Description: 仪表盘视图处理方法集合类
 */
public class DashBoardDelegate {

    private static final Logger sLogger = Logger.getLogger(DashBoardDelegate.class);

    private IDashBoardParams mDashBoardParams;
    private DashBoardView mDashBoardView;
    /**
     * Start of the GPS data window; -1 means none. Any value not above 0 stops updateDashBoardView
     * from moving the view.
     */
    private long mGpsStartSrcTime = -1;

    public void setDashBoardParams(IDashBoardParams dashBoardParams) {
        mDashBoardParams = dashBoardParams;
    }

    public void reset() {
        mDashBoardView = null;
        mDashBoardParams = null;
        mGpsStartSrcTime = -1;
    }

    /**
     * Requires params, a panoramic file type and a GPS list; the other methods here do not consult
     * it.
     */
    public boolean supportDashBoard() {
        return (mDashBoardParams != null && mDashBoardParams.getFileType() != FileType.UNPANORAMA &&
                mDashBoardParams.hasGpsList());
    }

    public void setDashBoardView(DashBoardView view) {
        mDashBoardView = view;
        // mDashBoardParams must already be set, because it is read here to pick the 16:9, 1:1 or
        // 9:16 layout.
        mDashBoardView.setScreenRatio(getDashBoardViewScreenRatio(mDashBoardParams.getViewMode().getScreenRatio()));
        // Keeps only the GPS samples from the first GPS timestamp up to that time plus the media
        // duration.
        List<GpsData> gpsData = GpsData.getGpsDataListFormatted(mDashBoardParams.loadGps(),
                mDashBoardParams.getFirstGpsTimeStamp(),
                mDashBoardParams.getFirstGpsTimeStamp() + mDashBoardParams.getDurationInMs());
        boolean hasGpsData = (gpsData != null && gpsData.size() > 0 && mDashBoardParams != null);
        mDashBoardView.setSpeedViewEnable(hasGpsData && mDashBoardParams.isDashBoardSpeedOn());
        mDashBoardView.setElevationViewEnable(hasGpsData && mDashBoardParams.isDashBoardElevationOn());
        mDashBoardView.setDirectionViewEnable(hasGpsData && mDashBoardParams.isDashBoardDirectionOn());
        mDashBoardView.setDistanceViewEnable(hasGpsData && mDashBoardParams.isDashBoardDistanceOn());
        mDashBoardView.setSlopeViewEnable(hasGpsData && mDashBoardParams.isDashBoardGradeOn());
        mDashBoardView.setTrackViewEnable(hasGpsData && mDashBoardParams.isDashBoardTrackOn());
        // Cleared first so that, when no samples remain, the start time stays -1 and later
        // playback updates are skipped.
        mGpsStartSrcTime = -1;
        if (hasGpsData) {
            mDashBoardView.setUnitSystem(mDashBoardParams.getDashBoardUnitSystem() == UnitSystem.METRIC);
            mGpsStartSrcTime = mDashBoardParams.getFirstGpsTimeStampFormatted(gpsData);
            mDashBoardView.initData(gpsData, mGpsStartSrcTime, mGpsStartSrcTime + mDashBoardParams.getDurationInMs());
        }
    }

    public void updateDashBoardViewSize(FrameLayout.LayoutParams surfaceParams, int[] screenRatio) {
        if (mDashBoardView != null) {
            mDashBoardView.setScreenRatio(getDashBoardViewScreenRatio(screenRatio));
            // The ratio category is applied even for a null array, but layout and scaling need
            // exactly a width and a height.
            if (screenRatio == null || screenRatio.length != 2) {
                return;
            }
            sLogger.d("player view size: " + surfaceParams.width + " x " + surfaceParams.height);
            sLogger.d("dash board size: " + screenRatio[0] + " x " + screenRatio[1]);

            // Multiplying by 1f forces float division. For example, a 1080 x 1920 surface with a
            // 540 x 960 dashboard gives scaleX 2.0 and scaleY 2.0.
            float scaleX = 1f * surfaceParams.width / screenRatio[0];
            float scaleY = 1f * surfaceParams.height / screenRatio[1];
            // 以仪表盘自身尺寸布局，再缩放到播放器视图大小
            surfaceParams.width = screenRatio[0];
            surfaceParams.height = screenRatio[1];
            // The caller's surfaceParams object is modified in place and now holds the dashboard
            // size, not the surface size.
            mDashBoardView.setLayoutParams(surfaceParams);

            sLogger.d("dash board scale: " + scaleX + " x " + scaleY);
            float scaleXY = scaleX / scaleY;
            // Allows a 1% difference between the axes. For example, scaleX 2.0 and scaleY 1.96
            // give about 1.0204, which is logged as an error, yet both scales are still applied.
            if (scaleXY > 1.01 || scaleXY < 0.99) {
                sLogger.e("the scaleX / scaleY result is " + scaleXY + ", may be error!");
            }

            mDashBoardView.setScaleX(scaleX);
            mDashBoardView.setScaleY(scaleY);
        }
    }

    public void updateDashBoardView(boolean isAtEnd, long srcTimeMs) {
        // Position is the GPS start time plus the source time in ms; isAtEnd is not used.
        if (mDashBoardView != null && mGpsStartSrcTime > 0) {
            mDashBoardView.updateView(mGpsStartSrcTime + srcTimeMs, false);
        }
    }

    /**
     * Landscape maps to 16X9, square to 1X1, and portrait or null to 9X16; for example, {1920,
     * 1080} gives 16X9. A non-null array needs at least two elements.
     */
    private DashBoardView.ScreenRatio getDashBoardViewScreenRatio(int[] screenRatio) {
        if (screenRatio != null) {
            if (screenRatio[0] > screenRatio[1])
                return DashBoardView.ScreenRatio.Ratio16X9;
            else if (screenRatio[0] == screenRatio[1])
                return DashBoardView.ScreenRatio.Ratio1X1;
            else
                return DashBoardView.ScreenRatio.Ratio9X16;
        } else {
            return DashBoardView.ScreenRatio.Ratio9X16;
        }
    }

    /**
     * Each feature setter follows this pattern: with no params nothing happens, not even on the
     * view. The view flag is taken straight from the argument, without the GPS-data check that
     * setDashBoardView applies.
     */
    public void setDashBoardSpeedEnabled(boolean enable) {
        if (mDashBoardParams != null) {
            mDashBoardParams.setDashBoardSpeedOn(enable);
            if (mDashBoardView != null) {
                mDashBoardView.setSpeedViewEnable(enable);
            }
        }
    }

    public void setDashBoardElevationEnabled(boolean enable) {
        if (mDashBoardParams != null) {
            mDashBoardParams.setDashBoardElevationOn(enable);
            if (mDashBoardView != null) {
                mDashBoardView.setElevationViewEnable(enable);
            }
        }
    }

    public void setDashBoardDirectionEnabled(boolean enable) {
        if (mDashBoardParams != null) {
            mDashBoardParams.setDashBoardDirectionOn(enable);
            if (mDashBoardView != null) {
                mDashBoardView.setDirectionViewEnable(enable);
            }
        }
    }

    public void setDashBoardDistanceEnabled(boolean enable) {
        if (mDashBoardParams != null) {
            mDashBoardParams.setDashBoardDistanceOn(enable);
            if (mDashBoardView != null) {
                mDashBoardView.setDistanceViewEnable(enable);
            }
        }
    }

    /**
     * The grade setting drives the view's slope display.
     */
    public void setDashBoardGradeEnabled(boolean enable) {
        if (mDashBoardParams != null) {
            mDashBoardParams.setDashBoardGradeOn(enable);
            if (mDashBoardView != null) {
                mDashBoardView.setSlopeViewEnable(enable);
            }
        }
    }

    public void setDashBoardTrackEnabled(boolean enable) {
        if (mDashBoardParams != null) {
            mDashBoardParams.setDashBoardTrackOn(enable);
            if (mDashBoardView != null) {
                mDashBoardView.setTrackViewEnable(enable);
            }
        }
    }

    public void setDashBoardUnitSystem(UnitSystem unitSystem) {
        if (mDashBoardParams != null) {
            mDashBoardParams.setDashBoardUnitSystem(unitSystem);
            if (mDashBoardView != null) {
                // The view takes a boolean, true for METRIC and false for any other unit system,
                // read back from the params.
                mDashBoardView.setUnitSystem(mDashBoardParams.getDashBoardUnitSystem() == UnitSystem.METRIC);
            }
        }
    }

}
