/*
 * File deletion reply carrying only its long requestID, 0 until set.
 */
package com.melsatra.onecamera.cameraresponse;

public class DeleteFilesResp {
    public long requestID;
}
