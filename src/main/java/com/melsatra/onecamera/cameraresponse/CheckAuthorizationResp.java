/*
 * Immutable reply to an authorization check. The requestID and an int state are both fixed by the
 * constructor and can only be read.
 */
package com.melsatra.onecamera.cameraresponse;

public class CheckAuthorizationResp {
    private final long requestID;
    private final int state;

    public CheckAuthorizationResp(long requestID, int state) {
        this.requestID = requestID;
        this.state = state;
    }

    public long getRequestID() {
        return requestID;
    }

    public int getState() {
        return state;
    }
}
