/*
 * Holds a clip's float text params and, once a view is attached, passes texts, size, clicks and
 * the current time on to that view. The params must be set first, because setFloatTextView copies
 * their list onto the view. Every later update copies that list again before moving the view to
 * the time, so the params stay the source of the texts. Until a view is attached, the click, size
 * and update calls do nothing.
 */
package com.melsatra.sdk.ui.player.delegate;

import android.widget.FrameLayout;

import com.melsatra.sdk.ui.player.delegate.params.IFloatTextParams;
import com.melsatra.sdk.ui.player.widget.text.FloatTextData;
import com.melsatra.sdk.ui.player.widget.text.FloatTextView;

import java.util.List;

/**
 * Keeps a float text view showing the params' texts of the current time.
 */
public class FloatTextDelegate {

    private IFloatTextParams mFloatTextParams;
    private FloatTextView mFloatTextView;

    public FloatTextDelegate() {
    }

    public void setFloatTextParams(IFloatTextParams params) {
        mFloatTextParams = params;
    }

    /**
     * True from setFloatTextParams until reset; ExtraViewDelegate checks it to decide whether to
     * make a float text view for an export.
     */
    public boolean supportFloatText() {
        return mFloatTextParams != null;
    }

    public void setFloatTextView(FloatTextView view) {
        mFloatTextView = view;
        // Reads the params' list, so setFloatTextParams has to come first.
        view.setFloatTextData(mFloatTextParams.getFloatTextDataList());
    }

    /**
     * Has no effect before a view is set, and the flag is not kept for a view set later.
     */
    public void setFloatTextClickEnable(boolean enable) {
        if (mFloatTextView != null) {
            mFloatTextView.setFloatTextClickEnable(enable);
        }
    }

    /**
     * Like the click flag, a listener given before a view exists is dropped.
     */
    public void setOnFloatTextClickListener(FloatTextView.IOnFloatTextClickListener listener) {
        if (mFloatTextView != null) {
            mFloatTextView.setOnFloatTextClickListener(listener);
        }
    }

    /**
     * Replaces the texts in the params and on the view.
     */
    public void setFloatTextData(List<FloatTextData> floatTextDataList) {
        if (mFloatTextParams != null) {
            mFloatTextParams.setFloatTextDataList(floatTextDataList);
        }
        if (mFloatTextView != null) {
            mFloatTextView.setFloatTextData(floatTextDataList);
        }
    }

    void updateFloatTextViewSize(FrameLayout.LayoutParams layoutParams) {
        if (mFloatTextView != null) {
            mFloatTextView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows this clip's texts of the time; clips of a project share one view.
     */
    void updateFloatTextView(long time) {
        if (mFloatTextView != null) {
            // Sent again on each update because another clip's delegate may have put its own texts
            // on the shared view.
            mFloatTextView.setFloatTextData(mFloatTextParams.getFloatTextDataList());
            mFloatTextView.update(time);
        }
    }

    /**
     * Afterwards supportFloatText is false and the view calls do nothing until new params and a
     * view are set.
     */
    public void reset() {
        mFloatTextParams = null;
        mFloatTextView = null;
    }
}
