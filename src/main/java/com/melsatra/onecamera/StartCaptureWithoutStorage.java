/*
 * Plain holder for a storage-less recording; unset fields stay 0 or null.
 */
package com.melsatra.onecamera;

import com.melsatra.onecamera.render.RenderMode;

public class StartCaptureWithoutStorage {
    public RecordType mRecordType;
    public int width;
    public int height;
    public int fps;
    public int bitrate;
    public int format;
    public RenderMode renderMode;
    public String path;
}
