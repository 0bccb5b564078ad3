/*
 * Holds the single BTPeripheral this notification names; null until assigned.
 */
package com.melsatra.onecamera.cameranotification;

public class NotificatoinDisconnectedPeripheral {
    public BTPeripheral peripheral;
}
