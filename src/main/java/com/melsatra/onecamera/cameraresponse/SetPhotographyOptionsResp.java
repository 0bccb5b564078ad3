/*
 * Reply to setting photography options, carrying only its requestID.
 */
package com.melsatra.onecamera.cameraresponse;

public class SetPhotographyOptionsResp {
    public long requestID;
}
