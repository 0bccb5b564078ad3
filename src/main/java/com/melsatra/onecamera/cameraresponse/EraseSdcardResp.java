/*
 * SD card erase reply carrying only its long requestID.
 */
package com.melsatra.onecamera.cameraresponse;

public class EraseSdcardResp {
    public long requestID;
}
