/*
 * Starts a video recording without camera storage, through the image pipeline rather than the
 * driver. It does this only when the recording type is re-encoded: it builds a pipeline recording
 * parameter from the capture's size, frame rate, bitrate, format and render mode, and adds audio
 * settings when the audio source is the mobile one.
 */
package com.melsatra.camera.command;

import com.melsatra.arcompose.ImagePipeline;
import com.melsatra.arcompose.RenderWay;
import com.melsatra.onecamera.AudioSource;
import com.melsatra.onecamera.OneDriver;
import com.melsatra.onecamera.RecordType;
import com.melsatra.onecamera.StartCaptureWithoutStorage;
import com.melsatra.onecamera.render.RenderMethod;
import com.melsatra.onecamera.render.RenderMode;

public class StartRecordWithoutStroageCmd implements InstaCmdExe{
    private StartCaptureWithoutStorage mRecordWithoutStroage;
    private ImagePipeline imagePipeline;
    private AudioSource audioSource;
    
    /**
     * Audio defaults used for mobile audio: 48000 Hz, mono.
     */
    private static final int AUDIO_SAMPLE_RATE_DEF = 48000;
    private static final int AUDIO_CHANNEL = 1;
    
    public StartRecordWithoutStroageCmd(StartCaptureWithoutStorage record, AudioSource audioSource, ImagePipeline imagePipeline) {
        this.mRecordWithoutStroage = record;
        this.imagePipeline = imagePipeline;
        this.audioSource = audioSource;
    }
    
    @Override
    public Object exeCmd(OneDriver driver) {
        startRecord();
        
        // Always returns 0, whether or not a recording was started.
        return 0;
    }
    
    private void startRecord() {
        // Any other record type leaves the pipeline untouched.
        if (mRecordWithoutStroage.mRecordType == RecordType.ReEncoded) {
            ImagePipeline.RecordParam recordParam = new ImagePipeline.RecordParam(
                    mRecordWithoutStroage.width,
                    mRecordWithoutStroage.height,
                    mRecordWithoutStroage.fps,
                    mRecordWithoutStroage.bitrate,
                    mRecordWithoutStroage.format,
                    renderMode2RenderWay(mRecordWithoutStroage.renderMode));
            if (AudioSource.AUDIO_MOBILE == audioSource) {
                // The fourth argument is 128 * 1000 = 128000; other audio sources get no audio
                // parameters set here.
                recordParam.setAudioParam(false, AUDIO_CHANNEL, AUDIO_SAMPLE_RATE_DEF, 128 * 1000, null);
            }
            imagePipeline.startRecordVideo(recordParam, mRecordWithoutStroage.path);
        }
    }
    
    /**
     * A DirectDecoding type wins whatever the render method; otherwise PlanarKeep maps to
     * PlanarKeep and every other method becomes DualFishEyeStitchingPlanar.
     */
    private RenderWay renderMode2RenderWay(RenderMode renderMode) {
        return renderMode.type == RenderMode.Type.DirectDecoding ? RenderWay.DirectDecoding :
                renderMode.renderMethod == RenderMethod.PlanarKeep ? RenderWay.PlanarKeep : RenderWay.DualFishEyeStitchingPlanar;
    }
}
