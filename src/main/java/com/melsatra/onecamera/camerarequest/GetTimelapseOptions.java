/*
 * Asks for the timelapse settings of one mode, given as an int.
 */
package com.melsatra.onecamera.camerarequest;

public class GetTimelapseOptions {
    public int mode;
}
