package com.melsatra.sdk.model.lutfilter;

/**
 * A colour look-up table applied to a video: the table's data, its dimensions and a unique name.
 *
 * @hide
 */
public abstract class LutFilter {

    public abstract byte[] getData();

    public abstract float[] getDimensions();

    public abstract String getFilterName();
}
