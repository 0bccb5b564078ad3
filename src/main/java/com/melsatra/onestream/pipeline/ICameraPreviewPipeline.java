package com.melsatra.onestream.pipeline;

import com.melsatra.onestream.AudioData;
import com.melsatra.onestream.Gyro.OneGyroField;
import com.melsatra.onestream.ImageData;

import java.util.LinkedList;

/**
 * 相机预览流水线
 */
public interface ICameraPreviewPipeline {
    
    /**
     * 视频流
     *
     * @param imageData 视频数据
     */
    void onVideoStream(ImageData[] imageData);
    
    /**
     * 音频流
     *
     * @param audioData 音频数据
     */
    void onAudioStream(AudioData audioData);
    
    /**
     * 陀螺仪流
     *
     * @param samples 陀螺仪数据
     */
    void onGyroStream(LinkedList<OneGyroField> samples);
    
    /**
     * 曝光流
     *
     * @param timestampNs    帧时间戳 (ns)
     * @param exposureTimeMs 曝光时间 (ms)
     */
    void onExposureStream(long timestampNs, long exposureTimeMs);
}
