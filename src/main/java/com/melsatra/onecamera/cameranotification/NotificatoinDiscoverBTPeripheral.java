/*
 * Holds the peripherals a scan reported as an array; null until set.
 */
package com.melsatra.onecamera.cameranotification;

public class NotificatoinDiscoverBTPeripheral {
    public BTPeripheral[] peripherals;
}
