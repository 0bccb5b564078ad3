/*
 * Collects the settings for opening a preview stream: one or two VideoParam streams, audio,
 * preview count and gyro type. Each setter only assigns its public field, so setting the field
 * directly has the same effect. setDualStream and setSecVideoParam are independent assignments.
 * Unset fields stay null, false or 0.
 */
package com.melsatra.onecamera;

import com.melsatra.onecamera.camerarequest.AudioParam;
import com.melsatra.onecamera.camerarequest.VideoParam;
import com.melsatra.onestream.Gyro.GyroType;

public class StartStreamingParam {
    public VideoParam firstVideoParam;
    public VideoParam secVideoParam;
    public boolean dualStream;
    public AudioParam audioParam;
    public int previewNum;
    public GyroType gyroType;

    public void setFirstVideoParam(VideoParam videoParam) {
        firstVideoParam = videoParam;
    }

    public void setSecVideoParam(VideoParam videoParam) {
        secVideoParam = videoParam;
    }

    public void setDualStream(boolean dualStream) {
        this.dualStream = dualStream;
    }

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setPreviewNum(int previewNum) {
        this.previewNum = previewNum;
    }

    public void setGyroType(GyroType gyroType) {
        this.gyroType = gyroType;
    }
}
