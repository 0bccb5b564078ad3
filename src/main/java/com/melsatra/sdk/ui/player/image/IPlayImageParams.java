package com.melsatra.sdk.ui.player.image;

/**
 * How a picture is played: render model, watermark, view mode switching and gestures.
 */
public interface IPlayImageParams {
    int getRenderModelType();

    boolean isApplyWatermark();

    boolean isWithSwitchingAnimation();

    boolean isGestureEnabled();

    void setGestureEnabled(boolean enabled);

    boolean isGestureHorizontalEnabled();

    void setGestureHorizontalEnabled(boolean enabled);

    boolean isGestureVerticalEnabled();

    void setGestureVerticalEnabled(boolean enabled);

    boolean isGestureZoomEnabled();

    void setGestureZoomEnabled(boolean enabled);
}
