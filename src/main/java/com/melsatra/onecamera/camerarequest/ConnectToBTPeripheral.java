/*
 * Request holding the one BTPeripheral to connect to; null until set.
 */
package com.melsatra.onecamera.camerarequest;

import com.melsatra.onecamera.cameranotification.BTPeripheral;

public class ConnectToBTPeripheral {
    public BTPeripheral peripheral;
}
