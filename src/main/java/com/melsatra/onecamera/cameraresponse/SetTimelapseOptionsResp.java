/*
 * Reply to setting timelapse options, carrying only its requestID.
 */
package com.melsatra.onecamera.cameraresponse;

public class SetTimelapseOptionsResp {
    public long requestID;
}
