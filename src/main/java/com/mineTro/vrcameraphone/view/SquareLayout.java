/*
 * Lays out its children in a square whose side is the width offered by the parent.
 */
package com.mineTro.vrcameraphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY and 0 for UNSPECIFIED, so the
        // width read next comes straight from the parent's width spec.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int squareDimen = getMeasuredWidth();
        int height = this.getMeasuredHeight();
        // The width is used for both dimensions to keep the layout square
        int squareDimenSpec = MeasureSpec.makeMeasureSpec(squareDimen, MeasureSpec.EXACTLY);
        super.onMeasure(squareDimenSpec, squareDimenSpec);
    }
}
