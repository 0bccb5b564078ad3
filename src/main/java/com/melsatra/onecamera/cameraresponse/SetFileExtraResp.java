/*
 * Reply to writing a file extra, carrying only its requestID.
 */
package com.melsatra.onecamera.cameraresponse;

public class SetFileExtraResp {
    public long requestID;
}
