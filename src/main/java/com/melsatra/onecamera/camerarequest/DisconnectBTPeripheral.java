/*
 * Request holding the one BTPeripheral to disconnect; null until set.
 */
package com.melsatra.onecamera.camerarequest;

import com.melsatra.onecamera.cameranotification.BTPeripheral;

public class DisconnectBTPeripheral {
    public BTPeripheral peripheral;
}
