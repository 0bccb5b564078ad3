/*
 * Plain mutable holder for play-capture settings, where each interface accessor is a direct field
 * read or write with no validation, derived values or side effects. Gesture permissions start
 * enabled, while the render model type starts at 0 and the animation, watermark and grid-mask
 * flags start off. A fresh instance therefore allows every gesture and applies no overlay until
 * told otherwise.
 */
package com.melsatra.sdk.ui.player.capture;

public class SimplePlayCaptureParams implements IPlayCaptureParams {
    /**
     * Stored as given; any int is accepted, so range checks, if any, are up to whoever reads it.
     */
    private int mRenderModelType;
    private boolean mWithSwitchingAnimation;
    private boolean mApplyWatermark;
    private boolean mApplyGridMask;
    /**
     * The master gesture flag and the three per-axis flags below are independent fields: turning
     * this one off leaves the others unchanged, and how they combine is decided by the reader.
     */
    private boolean mIsGestureEnabled = true;
    private boolean mIsGestureHorizontalEnabled = true;
    private boolean mIsGestureVerticalEnabled = true;
    private boolean mIsGestureZoomEnabled = true;

    @Override
    public int getRenderModelType() {
        return mRenderModelType;
    }

    @Override
    public void setRenderModelType(int renderModelType) {
        mRenderModelType = renderModelType;
    }

    @Override
    public boolean isWithSwitchingAnimation() {
        return mWithSwitchingAnimation;
    }

    @Override
    public void setWithSwitchingAnimation(boolean withSwitchingAnimation) {
        this.mWithSwitchingAnimation = withSwitchingAnimation;
    }

    @Override
    public boolean isApplyWatermark() {
        return mApplyWatermark;
    }

    @Override
    public void setApplyWatermark(boolean applyWatermark) {
        mApplyWatermark = applyWatermark;
    }

    @Override
    public boolean isApplyGridMask() {
        return mApplyGridMask;
    }

    @Override
    public void setApplyGridMask(boolean applyGridMask) {
        this.mApplyGridMask = applyGridMask;
    }

    @Override
    public boolean isGestureEnabled() {
        return mIsGestureEnabled;
    }

    @Override
    public void setGestureEnabled(boolean gestureEnabled) {
        this.mIsGestureEnabled = gestureEnabled;
    }

    @Override
    public boolean isGestureHorizontalEnabled() {
        return mIsGestureHorizontalEnabled;
    }

    @Override
    public void setGestureHorizontalEnabled(boolean gestureHorizontalEnabled) {
        this.mIsGestureHorizontalEnabled = gestureHorizontalEnabled;
    }

    @Override
    public boolean isGestureVerticalEnabled() {
        return mIsGestureVerticalEnabled;
    }

    @Override
    public void setGestureVerticalEnabled(boolean gestureVerticalEnabled) {
        this.mIsGestureVerticalEnabled = gestureVerticalEnabled;
    }

    @Override
    public boolean isGestureZoomEnabled() {
        return mIsGestureZoomEnabled;
    }

    @Override
    public void setGestureZoomEnabled(boolean gestureZoomEnabled) {
        this.mIsGestureZoomEnabled = gestureZoomEnabled;
    }
}
