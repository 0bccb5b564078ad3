/*
 * Holds a capture state, capture time and capture count as public int fields; the setters are
 * private, so callers set the fields directly.
 */
package com.melsatra.onecamera.cameraresponse;

public class CameraCaptureStatus {
    public int state;
    public int capture_time;
    public int capture_nums;

    private void setState(int state) {
        this.state = state;
    }

    private void setCapture_time(int capture_time) {
        this.capture_time = capture_time;
    }

    private void setCapture_nums(int capture_nums) {
        this.capture_nums = capture_nums;
    }
}
