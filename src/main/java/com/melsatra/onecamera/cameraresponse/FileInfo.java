package com.melsatra.onecamera.cameraresponse;

/**
 * One file on the camera: its uri and size in bytes.
 */
public class FileInfo {
    public String uri;
    public long file_size;
}
