/*
 * Declares getter and setter pairs for the capture preview's playback flags.
 * CapturePlayerView.setParams takes an implementation together with an ICaptureParams, and play()
 * only logs an error while either of them is null.
 */
package com.melsatra.sdk.ui.player.capture;

/**
 * How the capture preview is played: render model, view mode switching, watermark, grid mask and
 * gestures.
 */
public interface IPlayCaptureParams {
    int getRenderModelType();

    void setRenderModelType(int renderModelType);

    boolean isWithSwitchingAnimation();

    void setWithSwitchingAnimation(boolean withSwitchingAnimation);

    boolean isApplyWatermark();

    void setApplyWatermark(boolean applyWatermark);

    boolean isApplyGridMask();

    void setApplyGridMask(boolean applyGridMask);

    /**
     * The general gesture flag and the horizontal, vertical and zoom flags are separate
     * properties, and each setter names only its own value.
     */
    boolean isGestureEnabled();

    void setGestureEnabled(boolean gestureEnabled);

    boolean isGestureHorizontalEnabled();

    void setGestureHorizontalEnabled(boolean gestureHorizontalEnabled);

    boolean isGestureVerticalEnabled();

    void setGestureVerticalEnabled(boolean gestureVerticalEnabled);

    boolean isGestureZoomEnabled();

    void setGestureZoomEnabled(boolean gestureZoomEnabled);
}
