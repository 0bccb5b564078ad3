/*
 * Callback interface for a multi-clip project player. Every method has an empty default body, so
 * an implementer overrides only the events it needs. The clip and anti-shake/proxy progress events
 * carry a clip index, and cut-scene playback reports both a clip index and a cut-scene index.
 */
package com.melsatra.sdk.ui.player.listener;

public interface IProjectPlayerViewListener {

    default void onPlayStateChanged() {
    }

    default void onCompletion() {
    }

    default void onSeekComplete() {
    }

    default void onProgressChanged(long currentPosition, long duration) {
    }

    default void onBlockStatusChanged() {
    }

    default void onCalculateAntiShakeDataProgress(int clipIndex, float progress) {
    }

    default void onGenerateProxyFileProgress(int clipIndex, float progress) {
    }

    /**
     * 视频播放进度回调
     */
    default void onPlayClip(int clipIndex) {
    }

    /**
     * 视频播放进度回调
     */
    default void onPlayCutScene(int clipIndex, int cutSceneIndex) {
    }

}
