/*
 * Single-method callback for a tracking failure; implementers must provide it.
 */
package com.melsatra.sdk.ui.player.listener;

public interface ITrackImageListener {

    public void onTrackFailed();
}
