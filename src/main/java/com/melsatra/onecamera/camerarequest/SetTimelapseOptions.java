/*
 * Request to set one mode's timelapse settings to the given TimelapseOptionsInfo.
 */
package com.melsatra.onecamera.camerarequest;

public class SetTimelapseOptions {
    public int mode;
    public TimelapseOptionsInfo timelapse_options;
}
