/*
 * Reply carrying the requestID and one mode's TimelapseOptionsInfo: duration, interval and
 * acceleration.
 */
package com.melsatra.onecamera.cameraresponse;

import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;

public class GetTimelapseOptionsResp {
    public long requestID;
    public TimelapseOptionsInfo timelapse_options;
}
