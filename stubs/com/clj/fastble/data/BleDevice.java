// Stand-in for FastBle's BleDevice (com.clj.fastble), which no registry serves.
package com.clj.fastble.data;

/** Stand-in for FastBle's BleDevice: a device found by a scan, known by its name. */
public class BleDevice {
    private final String name;

    public BleDevice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
