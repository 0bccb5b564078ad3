/*
 * Reply holding the requestID and the raw bytes of the requested file extra.
 */
package com.melsatra.onecamera.cameraresponse;

public class GetFileExtraResp {
    public long requestID;
    public byte[] extraData;
}
