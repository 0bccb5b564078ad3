/*
 * Every entry point is synchronized on the instance and returns at once after release, so no frame
 * or sample reaches the queue once release has run.
 */
package com.melsatra.camera.stream;

import com.melsatra.onecamera.OneGyroField;
import com.melsatra.onecamera.util.H264Parser;
import com.melsatra.onestream.Gyro;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;

import java.util.LinkedList;

/**
 * Takes the preview stream as the driver delivers it (H.264 access units, gyro samples,
 * exposure times), parses the video into frames for the queue and hands the samples to the
 * preview pipeline.
 */
public class StreamProcess {
    private final VideoQueue mVideoQueue;
    private volatile boolean mReleased;

    public StreamProcess(VideoQueue videoQueue) {
        mVideoQueue = videoQueue;
    }

    public synchronized void onVideo(byte[] accessUnit, long timestampNs) {
        if (mReleased) {
            return;
        }
        H264Parser parser = mVideoQueue.mH264Parser;
        parser.feedData(accessUnit, 0, accessUnit.length);
        H264Parser.H264Frame frame = new H264Parser.H264Frame();
        // Reads frames until readFrame returns false; each frame is queued with the timestamp of
        // the access unit it came from.
        while (parser.readFrame(frame)) {
            mVideoQueue.enqueVideo(frame, timestampNs);
            // A new frame object is created each round, so a frame already handed to the queue is
            // not overwritten by the next readFrame.
            frame = new H264Parser.H264Frame();
        }
    }

    public synchronized void onGyro(LinkedList<Gyro.OneGyroField> samples) {
        if (mReleased) {
            return;
        }
        for (Gyro.OneGyroField sample : samples) {
            OneGyroField field = new OneGyroField();
            field.timestampNs = sample.timestampNs;
            // Gyro and accel values are copied into new arrays in x, y, z order, turning each
            // stream sample into the driver's gyro field type before it goes into the queue's
            // stabilizer buffer.
            field.gyro = new double[]{sample.gx, sample.gy, sample.gz};
            field.accel = new double[]{sample.ax, sample.ay, sample.az};
            mVideoQueue.mStabilizer.addGyro(field);
        }
        // The pipeline field is volatile and setPreviewPipeline can set it to null at any time, so
        // it is read once into a local before the null check.
        ICameraPreviewPipeline pipeline = mVideoQueue.mICameraPreviewPipeline;
        if (pipeline != null) {
            pipeline.onGyroStream(samples);
        }
    }

    public synchronized void onExposure(long timestampNs, long exposureMs) {
        if (mReleased) {
            return;
        }
        mVideoQueue.addExposure(timestampNs, exposureMs);
        ICameraPreviewPipeline pipeline = mVideoQueue.mICameraPreviewPipeline;
        if (pipeline != null) {
            pipeline.onExposureStream(timestampNs, exposureMs);
        }
    }

    public synchronized void release() {
        // The flag is set first so that calls waiting on this lock return without touching the
        // cleared queue. Clearing the queue and resetting the parser leave no frames or partial
        // data behind.
        mReleased = true;
        mVideoQueue.clear();
        mVideoQueue.mH264Parser.reset();
    }
}
