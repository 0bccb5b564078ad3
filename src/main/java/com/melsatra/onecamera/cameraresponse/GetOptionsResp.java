/*
 * Reply carrying the requestID and the Options the request read.
 */
package com.melsatra.onecamera.cameraresponse;

import com.melsatra.onecamera.Options;

public class GetOptionsResp {
    public long requestID;
    public Options result;
}
