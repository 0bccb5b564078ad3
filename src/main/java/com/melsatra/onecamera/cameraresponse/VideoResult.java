package com.melsatra.onecamera.cameraresponse;

/**
 * The file a recording or timelapse produced: uri, size in bytes and length in milliseconds.
 */
public class VideoResult {
    public int error_code;
    public Video video;

    public static class Video {
        public String uri;
        public long file_size;
        public long total_time;
    }
}
