/*
 * Holds the floating text items, which can be read and replaced, together with the screen ratio
 * used to place them.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.sdk.ui.player.widget.text.FloatTextData;

import java.util.List;

public interface IFloatTextParams {
    List<FloatTextData> getFloatTextDataList();

    void setFloatTextDataList(List<FloatTextData> floatTextDataList);

    int[] getScreenRatio();
}
