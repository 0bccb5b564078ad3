/*
 * Draws a row of three dots tinted with Globals.enterpriseColor and animates their alpha so the
 * brightest dot steps across them. The animation is a self-reposting Runnable built in initDot.
 * Attaching to a window starts it when the view is visible, and detaching removes it so nothing
 * more is posted.
 */
package com.mineTro.vrcameraphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

public class DotProgressBar extends LinearLayout {

    List<View> listDot = new ArrayList<>();
    Runnable runnable;
    int currentAnimationIndex = 0;
    final float minAlpha = 0.1f;
    final float midAlpha = 0.5f;
    final float maxAlpha = 1f;

    public DotProgressBar(Context context) {
        super(context);
        initDot();
    }

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDot();
    }

    public DotProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDot();
    }

    void initDot() {

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Sizes are in dp scaled by screen density: at density 2.0 each dot is 20 px square with
        // 30 px margins on every side.
        int dotSize = (int) (10 * metrics.density);
        int marginSize = (int) (15 * metrics.density);
        for (int i = 0; i < 3; i++) {
            View dot = new View(getContext());
            LayoutParams layoutParams = new LayoutParams(dotSize, dotSize);
            layoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);
            dot.setLayoutParams(layoutParams);
            dot.setBackground(Utils.changeDrawableColor(getContext(), R.drawable.connecting_dot, Globals.enterpriseColor));
            addView(dot);
            listDot.add(dot);
        }

        // Moves the brightest dot one step to the right every 500 ms
        runnable = () -> {
            // Each case sets the dots to 1, 0.5 and 0.1 rotated by one position, so the dot right
            // of the brightest is half visible and the next one, wrapping round, is faintest.
            switch (currentAnimationIndex) {
                case 0:
                    listDot.get(0).setAlpha(maxAlpha);
                    listDot.get(1).setAlpha(midAlpha);
                    listDot.get(2).setAlpha(minAlpha);
                    break;
                case 1:
                    listDot.get(0).setAlpha(minAlpha);
                    listDot.get(1).setAlpha(maxAlpha);
                    listDot.get(2).setAlpha(midAlpha);
                    break;
                case 2:
                    listDot.get(0).setAlpha(midAlpha);
                    listDot.get(1).setAlpha(minAlpha);
                    listDot.get(2).setAlpha(maxAlpha);
                    break;
            }

            currentAnimationIndex++;
            // Wrapping after 2 keeps the index within the three dots in listDot.
            if (currentAnimationIndex > 2) currentAnimationIndex = 0;
            postDelayed(runnable, 500);
        };
    }

    void startAnimation() {
        // Visibility is checked only here, so a view that becomes visible later while attached
        // does not start animating by itself.
        if(getVisibility() != View.VISIBLE) return;
        post(runnable);
    }

    void stopAnimation() {
        removeCallbacks(runnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }


    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
