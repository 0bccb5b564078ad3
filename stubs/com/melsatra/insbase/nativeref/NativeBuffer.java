/*
 * Stand-in for the engine's native byte buffer, which hands gyro calibration data to a sequence
 * stabilizer. Nothing here builds one, so it carries no state.
 */
package com.melsatra.insbase.nativeref;

public class NativeBuffer {
}
