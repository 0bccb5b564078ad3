package com.melsatra.sdk.ui.player.listener;

import com.melsatra.sdk.ui.player.widget.text.FloatTextView;

/**
 * A tap on a float text of a video player; the same callback as the float text view's.
 */
public interface IOnFloatTextClickListener extends FloatTextView.IOnFloatTextClickListener {
}
