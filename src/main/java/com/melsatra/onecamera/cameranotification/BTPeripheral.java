package com.melsatra.onecamera.cameranotification;

/**
 * A Bluetooth device near the camera, such as its remote control.
 */
public class BTPeripheral {
    public String name;
    public String mac;
    public int peripheral_type;
}
