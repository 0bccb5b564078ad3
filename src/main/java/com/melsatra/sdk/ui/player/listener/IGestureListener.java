package com.melsatra.sdk.ui.player.listener;

import android.view.MotionEvent;

/**
 * Touches on a player. Every default body is empty; the boolean ones report the event unhandled.
 */
public interface IGestureListener {

    default boolean onDown(MotionEvent e) {
        return false;
    }

    default void onUp() {
    }

    default boolean onTap(MotionEvent e) {
        return false;
    }

    default void onLongPress(MotionEvent e) {
    }

    default void onScroll() {
    }

    default void onZoom() {
    }

    default void onZoomAnimation() {
    }

    default void onZoomAnimationEnd() {
    }

    default void onFlingAnimation() {
    }

    default void onFlingAnimationEnd() {
    }
}
