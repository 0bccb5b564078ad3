/*
 * Holds the single BTPeripheral this notification names; null until assigned.
 */
package com.melsatra.onecamera.cameranotification;

public class NotificatoinConnectedToPeripheral {
    public BTPeripheral peripheral;
}
