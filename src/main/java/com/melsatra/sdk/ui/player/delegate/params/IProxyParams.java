/*
 * Describes a playable clip: name, duration, format flags, audio, speed factor and sections, trim
 * bounds, play URLs, frame size and frame rate.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.sdk.ui.player.params.SpeedSection;

import java.util.List;

public interface IProxyParams {
    String getName();

    long getDurationInMs();

    boolean isMJpeg();

    boolean isVideo();

    boolean hasAudio();

    float getSpeedFactor();

    long getTrimStart();

    long getTrimEnd();

    List<SpeedSection> getSpeedSectionList();

    String[] getUrlsForPlay();

    int getWidth();

    int getHeight();

    double getFps();
}
