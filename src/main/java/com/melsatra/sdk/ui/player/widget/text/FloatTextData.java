package com.melsatra.sdk.ui.player.widget.text;

import android.graphics.Rect;

/**
 * A text shown over a video from a start to an end time (ms, both inclusive), with its colour,
 * size (px), gravity and margins (or null).
 */
public class FloatTextData {
    private final long mStartTime;
    private final long mEndTime;
    private final String mText;
    private final int mTextColor;
    private final float mTextSize;
    private final int mGravity;
    private final Rect mMargin;

    public FloatTextData(long startTime, long endTime, String text, int textColor, float textSize, int gravity, Rect margin) {
        mStartTime = startTime;
        mEndTime = endTime;
        mText = text;
        mTextColor = textColor;
        mTextSize = textSize;
        mGravity = gravity;
        mMargin = margin;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public String getText() {
        return mText;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getGravity() {
        return mGravity;
    }

    public Rect getMargin() {
        return mMargin;
    }
}
