/*
 * Request with no fields; the type alone names the SD card speed test.
 */
package com.melsatra.onecamera.camerarequest;

public class TestSDCardSpeed {
}
