package com.melsatra.onestream;

/**
 * One encoded video frame: data[data_offset, data_offset + data_size), the codec config (SPS and
 * PPS), flags (bit 0: key frame), time and size.
 */
public class ImageData {
    public byte[] data;
    public int data_offset;
    public int data_size;
    public byte[] csd;
    public int flags;
    public long timestampNs;
    public int width;
    public int height;
}
