/*
 * Audio stream settings: codec, on/off flag, sample rate and bitrate.
 */
package com.melsatra.onecamera.camerarequest;

public class AudioParam {
    public int codec;
    public boolean enable;
    public int sampleRate;
    public int bitrate;
}
