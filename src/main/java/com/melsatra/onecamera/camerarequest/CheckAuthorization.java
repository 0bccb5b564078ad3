/*
 * Authorization check request carrying one uniqueId string, null until assigned.
 */
package com.melsatra.onecamera.camerarequest;

public class CheckAuthorization {
    public String uniqueId;
}
