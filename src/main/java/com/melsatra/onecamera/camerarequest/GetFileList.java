package com.melsatra.onecamera.camerarequest;

/**
 * media_type 1 lists photos, 2 videos, any other value every file.
 */
public class GetFileList {
    public int media_type;
    public int limit;
    public int start;
}
