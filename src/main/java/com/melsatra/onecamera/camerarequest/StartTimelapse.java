/*
 * Starts a timelapse of one int mode and carries an extra byte array.
 */
package com.melsatra.onecamera.camerarequest;

public class StartTimelapse {
    public int mode;
    public byte[] extraData;
}
