/*
 * Reply to setting camera options, carrying only its requestID.
 */
package com.melsatra.onecamera.cameraresponse;

public class SetOptionsResp {
    public long requestID;
}
