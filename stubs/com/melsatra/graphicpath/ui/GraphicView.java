/*
 * Stand-in for the render engine's GL surface view. A renderer hands it each frame as a bitmap,
 * which it draws stretched over its area.
 */
package com.melsatra.graphicpath.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class GraphicView extends View {

    private Bitmap mFrame;

    public GraphicView(Context context) {
        super(context);
    }

    public void setFrame(Bitmap frame) {
        mFrame = frame;
        postInvalidate();
    }

    public Bitmap getFrame() {
        return mFrame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFrame != null) {
            canvas.drawBitmap(mFrame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    public void destroy() {
        mFrame = null;
    }
}
