/*
 * Passes the image info bytes given at construction to the driver's HDR stop call and returns its
 * result; the array is held by reference.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

public class HdrStopCaptureCmd implements InstaCmdExe {
    private final byte[] mImgInfo;

    public HdrStopCaptureCmd(byte[] imgInfo) {
        mImgInfo = imgInfo;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        return driver.stopHdrCapture(mImgInfo);
    }
}
