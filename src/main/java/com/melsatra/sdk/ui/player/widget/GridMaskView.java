/*
 * Draws two vertical and two horizontal lines at the thirds of the view's current size, in
 * half-transparent white.
 */
package com.melsatra.sdk.ui.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A rule-of-thirds grid drawn over the player.
 */
public class GridMaskView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridMaskView(Context context) {
        super(context);
        // Alpha 128 of 255, about half opacity.
        mPaint.setColor(Color.argb(128, 255, 255, 255));
        mPaint.setStrokeWidth(2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Runs for i = 1 and 2; a 900 px wide view gets vertical lines at x = 300 and 600.
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, mPaint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, mPaint);
        }
    }
}
