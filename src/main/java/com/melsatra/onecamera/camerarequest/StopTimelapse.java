/*
 * Stops a timelapse of one int mode and carries an extra byte array.
 */
package com.melsatra.onecamera.camerarequest;

public class StopTimelapse {
    public int mode;
    public byte[] extraData;
}
