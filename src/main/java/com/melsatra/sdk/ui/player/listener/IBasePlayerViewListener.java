package com.melsatra.sdk.ui.player.listener;

/**
 * Loading and failure of a player. Every default body is empty.
 */
public interface IBasePlayerViewListener {

    default void onLoadingStatusChanged() {
    }

    /**
     * The player is ready: its first picture or frame is about to show.
     */
    default void onLoadingFinish() {
    }

    default void onFail(int errorCode, String errorMsg, String stackTrace) {
    }
}
