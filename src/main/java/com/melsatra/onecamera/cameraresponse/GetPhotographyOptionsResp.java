/*
 * Reply carrying the requestID and the PhotoOptions the camera filled in.
 */
package com.melsatra.onecamera.cameraresponse;

import com.melsatra.onecamera.PhotoOptions;

public class GetPhotographyOptionsResp {
    public long requestID;
    public PhotoOptions result;
}
