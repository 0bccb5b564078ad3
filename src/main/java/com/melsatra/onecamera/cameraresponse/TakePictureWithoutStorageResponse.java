/*
 * Reply to a storage-less capture, holding one int status code.
 */
package com.melsatra.onecamera.cameraresponse;

public class TakePictureWithoutStorageResponse {
    public int status;
}
