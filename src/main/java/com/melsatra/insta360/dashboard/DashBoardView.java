package com.melsatra.insta360.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.melsatra.utils.data.GpsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the GPS values of a shot at the current time: speed, elevation, direction, distance
 * covered, slope and the track so far. Each gauge is a line of text in the bottom left corner;
 * the track is drawn above them.
 */
public class DashBoardView extends View {

    public enum ScreenRatio {
        Ratio16X9,
        Ratio1X1,
        Ratio9X16
    }

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mSpeedEnabled;
    private boolean mElevationEnabled;
    private boolean mDirectionEnabled;
    private boolean mDistanceEnabled;
    private boolean mSlopeEnabled;
    private boolean mTrackEnabled;
    private boolean mMetric = true;
    private List<GpsData> mGpsDataList = new ArrayList<>();
    private int mCurrentIndex = -1;
    private double mDistance;

    public DashBoardView(Context context) {
        super(context);
        mTextPaint.setColor(Color.WHITE);
        mTrackPaint.setColor(Color.YELLOW);
        mTrackPaint.setStrokeWidth(4f);
    }

    /**
     * The gauges are laid out by the view's size, which its owner sets for the ratio.
     */
    public void setScreenRatio(ScreenRatio screenRatio) {
    }

    public void setSpeedViewEnable(boolean enable) {
        mSpeedEnabled = enable;
        invalidate();
    }

    public void setElevationViewEnable(boolean enable) {
        mElevationEnabled = enable;
        invalidate();
    }

    public void setDirectionViewEnable(boolean enable) {
        mDirectionEnabled = enable;
        invalidate();
    }

    public void setDistanceViewEnable(boolean enable) {
        mDistanceEnabled = enable;
        invalidate();
    }

    public void setSlopeViewEnable(boolean enable) {
        mSlopeEnabled = enable;
        invalidate();
    }

    public void setTrackViewEnable(boolean enable) {
        mTrackEnabled = enable;
        invalidate();
    }

    /**
     * Metric (km/h, m, km) or imperial (mph, ft, mi) units.
     */
    public void setUnitSystem(boolean metric) {
        mMetric = metric;
        invalidate();
    }

    /**
     * The samples shown, in time order, for the time range [start, end] (ms).
     */
    public void initData(List<GpsData> gpsDataList, long start, long end) {
        mGpsDataList = new ArrayList<>();
        for (GpsData gps : gpsDataList) {
            if (gps.timestamp >= start && gps.timestamp <= end) {
                mGpsDataList.add(gps);
            }
        }
        updateView(start, false);
    }

    /**
     * Moves to the last sample at or before the time (ms).
     */
    public void updateView(long time, boolean animate) {
        int index = -1;
        mDistance = 0;
        for (int i = 0; i < mGpsDataList.size() && mGpsDataList.get(i).timestamp <= time; i++) {
            if (i > 0) {
                mDistance += mGpsDataList.get(i - 1).distanceTo(mGpsDataList.get(i));
            }
            index = i;
        }
        mCurrentIndex = index;
        invalidate();
    }

    /**
     * The text lines of the enabled gauges at the current sample; none before the first sample.
     */
    public List<String> getGaugeTexts() {
        List<String> lines = new ArrayList<>();
        if (mCurrentIndex < 0) {
            return lines;
        }
        GpsData gps = mGpsDataList.get(mCurrentIndex);
        if (mSpeedEnabled) {
            lines.add(mMetric ? String.format(Locale.US, "%.1f km/h", gps.speed * 3.6) : String.format(Locale.US, "%.1f mph", gps.speed * 2.23694));
        }
        if (mElevationEnabled) {
            lines.add(mMetric ? String.format(Locale.US, "%.0f m", gps.altitude) : String.format(Locale.US, "%.0f ft", gps.altitude * 3.28084));
        }
        if (mDirectionEnabled) {
            lines.add(String.format(Locale.US, "%.0f°", gps.track));
        }
        if (mDistanceEnabled) {
            lines.add(mMetric ? String.format(Locale.US, "%.2f km", mDistance / 1000) : String.format(Locale.US, "%.2f mi", mDistance / 1609.344));
        }
        if (mSlopeEnabled) {
            double slope = 0;
            if (mCurrentIndex > 0) {
                GpsData previous = mGpsDataList.get(mCurrentIndex - 1);
                double run = previous.distanceTo(gps);
                slope = run > 0 ? (gps.altitude - previous.altitude) / run * 100 : 0;
            }
            lines.add(String.format(Locale.US, "%.0f%%", slope));
        }
        return lines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float unit = Math.min(getWidth(), getHeight()) / 20f;
        mTextPaint.setTextSize(unit);
        float y = getHeight() - unit;
        List<String> lines = getGaugeTexts();
        for (int i = lines.size() - 1; i >= 0; i--) {
            canvas.drawText(lines.get(i), unit, y, mTextPaint);
            y -= unit * 1.5f;
        }
        if (mTrackEnabled && mCurrentIndex > 0) {
            drawTrack(canvas, unit * 4, unit, y - unit * 4);
        }
    }

    /**
     * The track up to the current sample, fitted into a square of the given side.
     */
    private void drawTrack(Canvas canvas, float side, float left, float top) {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (GpsData gps : mGpsDataList) {
            minLat = Math.min(minLat, gps.latitude);
            maxLat = Math.max(maxLat, gps.latitude);
            minLon = Math.min(minLon, gps.longitude);
            maxLon = Math.max(maxLon, gps.longitude);
        }
        double span = Math.max(Math.max(maxLat - minLat, maxLon - minLon), 1e-9);
        for (int i = 1; i <= mCurrentIndex; i++) {
            GpsData a = mGpsDataList.get(i - 1), b = mGpsDataList.get(i);
            canvas.drawLine(left + (float) ((a.longitude - minLon) / span * side), top + side - (float) ((a.latitude - minLat) / span * side),
                    left + (float) ((b.longitude - minLon) / span * side), top + side - (float) ((b.latitude - minLat) / span * side), mTrackPaint);
        }
    }
}
