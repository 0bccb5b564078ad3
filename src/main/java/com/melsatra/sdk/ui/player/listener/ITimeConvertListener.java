package com.melsatra.sdk.ui.player.listener;

/**
 * Converts between a clip's source time and the media time it plays at (ms), and tells the
 * current media time.
 */
public interface ITimeConvertListener {
    long convertSrcTimeToMediaTime(long srcTimeMs);

    long convertMediaTimeToSrcTime(long mediaTimeMs);

    long getVideoCurrentPosition();
}
