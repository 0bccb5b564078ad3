/*
 * Callback interface for a single-video player with empty default bodies, so implementers override
 * only the events they need; its progress callbacks carry no clip index.
 */
package com.melsatra.sdk.ui.player.listener;

public interface IVideoPlayerViewListener {

    default void onPlayStateChanged() {
    }

    default void onCompletion() {
    }

    default void onSeekComplete() {
    }

    default void onProgressChanged(long currentPosition, long duration) {
    }

    default void onCalculateAntiShakeDataProgress(float progress) {
    }

    default void onGenerateProxyFileProgress(float progress) {
    }

}
