/*
 * Shows a single yellow dot centred on coordinates the caller supplies inside a RelativeLayout,
 * and keeps it hidden until then. initView builds one child ImageView holding an oval
 * GradientDrawable. showPoint moves that child and reveals it, while passing null or calling
 * hidePoint hides it. Centring relies on the drawable's intrinsic size, so both methods work on
 * that one child made at construction.
 */
package com.melsatra.sdk.ui.player.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PivotPointView extends RelativeLayout{
    private Drawable mPointDrawable;
    private ImageView mPointView;

    public PivotPointView(Context context) {
        this(context, null);
    }

    public PivotPointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PivotPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PivotPointView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        mPointView = new ImageView(context);
        GradientDrawable point = new GradientDrawable();
        point.setShape(GradientDrawable.OVAL);
        point.setColor(Color.YELLOW);
        // The 40 by 40 pixel intrinsic size is what WRAP_CONTENT measures and what showPoint
        // halves to centre the dot.
        point.setSize(40, 40);
        mPointDrawable = point;
        mPointView.setImageDrawable(mPointDrawable);
        mPointView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mPointView.setVisibility(GONE);
        addView(mPointView);
    }

    public void showPoint(float[] point) {
        if (null == point) {
            mPointView.setVisibility(GONE);
        } else {
            // Subtracts half the intrinsic size using integer division, so the dot's centre lands
            // on the point; for example (100, 60) puts the view's top-left at (80, 40). Only the
            // first two entries of point are read.
            mPointView.setX(point[0] - mPointDrawable.getIntrinsicWidth() / 2);
            mPointView.setY(point[1] - mPointDrawable.getIntrinsicHeight() / 2);
            mPointView.setVisibility(VISIBLE);
        }
    }

    public void hidePoint() {
        // Skips the call when the view is already GONE.
        if (GONE != mPointView.getVisibility()) {
            mPointView.setVisibility(GONE);
        }
    }

}
