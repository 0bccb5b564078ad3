/*
 * Supplies view mode, size, fit mode and screen ratio for an extra view.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.sdk.ui.player.params.ViewMode;

public interface IExtraViewParams {
    ViewMode getViewMode();

    int getWidth();

    int getHeight();

    int getFitMode();

    int[] getScreenRatio();
}
