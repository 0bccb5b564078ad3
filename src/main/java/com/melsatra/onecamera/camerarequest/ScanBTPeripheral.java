/*
 * Bluetooth scan request carrying peripheral_type, the same int field BTPeripheral has.
 */
package com.melsatra.onecamera.camerarequest;

public class ScanBTPeripheral {
    public int peripheral_type;
}
