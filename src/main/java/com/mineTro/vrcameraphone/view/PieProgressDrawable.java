/*
 * The drawing is rebuilt from the bounds and the current level on each draw, so any change of
 * level or color only needs a redraw, which onLevelChange and setColor request.
 */
package com.mineTro.vrcameraphone.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A pie that fills clockwise from the top as its level goes from 0 to 100. */
public class PieProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The oval is the largest circle centred in the bounds: bounds of 200 x 100 at the origin
        // give a circle 100 wide centred at (100, 50).
        float size = Math.min(getBounds().width(), getBounds().height());
        oval.set(getBounds().centerX() - size / 2, getBounds().centerY() - size / 2,
                getBounds().centerX() + size / 2, getBounds().centerY() + size / 2);
        // An angle of -90 is twelve o'clock in drawArc's angles, and each level unit sweeps 3.6
        // degrees, so level 25 reaches three o'clock. Drawable levels run up to 10000, so anything
        // above 100 is drawn as a full circle. Passing true for useCenter closes the arc into a
        // wedge.
        canvas.drawArc(oval, -90, Math.min(100, getLevel()) * 3.6f, true, paint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells Drawable that the look changed with the level.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
