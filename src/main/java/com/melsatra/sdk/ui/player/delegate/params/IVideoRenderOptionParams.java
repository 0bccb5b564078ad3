/*
 * Holds the video-only render options read by RenderOptionDelegate: contrast and sharpness
 * intensities, lut filter and denoise switch. It also provides the AAA data list, whose ISO values
 * set the denoise defaults.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.sdk.model.lutfilter.LutFilter;
import com.melsatra.utils.data.AAAData;

import java.util.List;

public interface IVideoRenderOptionParams {
    float getContrastIntensity();

    void setContrastIntensity(float intensity);

    float getSharpnessIntensity();

    void setSharpnessIntensity(float intensity);

    LutFilter getLutFilter();

    void setLutFilter(LutFilter lutFilter);

    boolean isDenoise();

    void setDenoise(boolean denoise);

    List<AAAData> getAAADataList();
}
