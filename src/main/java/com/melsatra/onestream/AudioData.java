/*
 * One chunk of audio bytes with its timestamp in nanoseconds.
 */
package com.melsatra.onestream;

public class AudioData {
    public byte[] data;
    public long timestampNs;
}
