package com.melsatra.sdk.ui.player.delegate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.melsatra.arvbmg.exporter.DashBoardImage;
import com.melsatra.insta360.dashboard.DashBoardView;
import com.melsatra.sdk.ui.player.delegate.params.IExtraViewParams;
import com.melsatra.sdk.ui.player.widget.text.FloatTextView;
import com.melsatra.sdk.util.ApplicationContextUtils;

/**
 * Keeps the views over a video (dashboard, float texts, pivot point and grid mask) at the render
 * area's size and at the frame's source time, and draws the dashboard and float texts into the
 * frames of an export.
 */
public class ExtraViewDelegate {

    private IExtraViewParams mExtraViewParams;
    private DashBoardDelegate mDashBoardDelegate;
    private FloatTextDelegate mFloatTextDelegate;
    private PivotPointDelegate mPivotPointDelegate;
    private FrameLayout mExportViews;

    public void setExtraViewParams(IExtraViewParams params) {
        mExtraViewParams = params;
    }

    public void setDashboardDelegate(DashBoardDelegate delegate) {
        mDashBoardDelegate = delegate;
    }

    public void setFloatTextDelegate(FloatTextDelegate delegate) {
        mFloatTextDelegate = delegate;
    }

    public void setPivotPointDelegate(PivotPointDelegate delegate) {
        mPivotPointDelegate = delegate;
    }

    /**
     * The dashboard is laid out at its own size for the view mode's ratio (1280 x 720, 720 x 720
     * or 720 x 1280) and scaled onto the render area.
     */
    public void updateExtraViewSize(FrameLayout.LayoutParams layoutParams, boolean dashBoard, boolean floatText, boolean pivotPoint) {
        if (dashBoard && mDashBoardDelegate != null) {
            int[] ratio = mExtraViewParams.getViewMode().getScreenRatio();
            int[] size = ratio[0] > ratio[1] ? new int[]{1280, 720} : ratio[0] == ratio[1] ? new int[]{720, 720} : new int[]{720, 1280};
            mDashBoardDelegate.updateDashBoardViewSize(new FrameLayout.LayoutParams(layoutParams), size);
        }
        if (floatText && mFloatTextDelegate != null) {
            mFloatTextDelegate.updateFloatTextViewSize(new FrameLayout.LayoutParams(layoutParams));
        }
        if (pivotPoint && mPivotPointDelegate != null) {
            mPivotPointDelegate.updatePivotPointViewSize(new FrameLayout.LayoutParams(layoutParams));
        }
    }

    /**
     * Shows the views of a frame's source time (ms); a negative time shows no float text.
     */
    public void updateExtraView(long srcTime, boolean playing, boolean dashBoard, boolean floatText, boolean pivotPoint, boolean gridMask) {
        if (dashBoard && mDashBoardDelegate != null) {
            mDashBoardDelegate.updateDashBoardView(false, srcTime);
        }
        if (floatText && mFloatTextDelegate != null) {
            mFloatTextDelegate.updateFloatTextView(srcTime);
        }
        if (mPivotPointDelegate != null) {
            mPivotPointDelegate.updatePivotPointView(pivotPoint, gridMask, srcTime, false);
        }
    }

    /**
     * The dashboard and float texts of a source time drawn over a transparent picture of the
     * export's size; null when the clip shows neither.
     */
    public DashBoardImage getExtraViewData(long srcTime, int width, int height) {
        boolean dashBoard = mDashBoardDelegate != null && mDashBoardDelegate.supportDashBoard();
        boolean floatText = mFloatTextDelegate != null && mFloatTextDelegate.supportFloatText();
        if (!dashBoard && !floatText) {
            return null;
        }
        if (mExportViews == null) {
            Context context = ApplicationContextUtils.getApplicationContext();
            mExportViews = new FrameLayout(context);
            if (dashBoard) {
                DashBoardView dashBoardView = new DashBoardView(context);
                mExportViews.addView(dashBoardView);
                mDashBoardDelegate.setDashBoardView(dashBoardView);
            }
            if (floatText) {
                FloatTextView floatTextView = new FloatTextView(context);
                mExportViews.addView(floatTextView);
                mFloatTextDelegate.setFloatTextView(floatTextView);
            }
            updateExtraViewSize(new FrameLayout.LayoutParams(width, height), dashBoard, floatText, false);
        }
        updateExtraView(srcTime, true, dashBoard, floatText, false, false);
        mExportViews.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        mExportViews.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mExportViews.draw(new Canvas(bitmap));
        return new DashBoardImage(bitmap);
    }
}
