package com.melsatra.sdk.ui.player.video;

import com.melsatra.graphicpath.render.engine.Transform;

/**
 * How a video or a project is played: start, looping, loading look, overlays, proxy, watermark,
 * view mode switching and gestures.
 */
public interface IPlayVideoParams {
    int getRenderModelType();

    boolean isAutoPlayAfterPrepared();

    boolean isLooping();

    /**
     * The view and the position (ms after the trim start) a play starts at; null and 0 for the
     * defaults.
     */
    Transform getRestoreCameraTransform();

    long getRestorePlayPosition();

    /**
     * A drawable resource shown while loading, or -1 for none.
     */
    int getLoadingImageResId();

    void setLoadingImageResId(int resId);

    int getLoadingBackgroundColor();

    void setLoadingBackgroundColor(int color);

    boolean isNeedLoadGpsInfo();

    boolean isApplyProxy();

    boolean isApplyWatermark();

    boolean isApplyDashboard();

    boolean isApplyFloatText();

    boolean isApplyPivotPoint();

    boolean isApplyGridMask();

    boolean isForceGridMaskDisplay();

    void setForceGridMaskDisplay(boolean force);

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
