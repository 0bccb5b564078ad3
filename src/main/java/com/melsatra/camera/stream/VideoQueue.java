package com.melsatra.camera.stream;

import com.melsatra.onecamera.OneGyroField;
import com.melsatra.onecamera.camerarequest.VideoParam;
import com.melsatra.onecamera.util.H264Parser;
import com.melsatra.onestream.OneStreamPipeline;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Takes the frames parsed from the camera's preview stream and hands them on, to the preview
 * pipeline when one is set, else to the image pipeline. Also keeps the stream's recent exposure
 * times and gyro samples.
 */
public abstract class VideoQueue {
    protected static final String TAG = "OneVideoQueue";
    private static final int MAX_SAMPLES = 256;

    protected final int mCapacity;
    protected final H264Parser mH264Parser = new H264Parser();
    protected final OneStreamPipeline mImagePipeline;
    protected volatile ICameraPreviewPipeline mICameraPreviewPipeline;
    protected VideoParam mVideoParam = new VideoParam();
    protected boolean mGyroStabilizerApplied;
    protected final Stabilizer mStabilizer = new Stabilizer();
    private final ArrayList<long[]> mExposures = new ArrayList<>();

    public VideoQueue(int capacity, OneStreamPipeline oneStreamPipeline, ICameraPreviewPipeline iCameraPreviewPipeline) {
        mCapacity = capacity;
        mImagePipeline = oneStreamPipeline;
        mICameraPreviewPipeline = iCameraPreviewPipeline;
    }

    public abstract boolean enqueVideo(H264Parser.H264Frame frame, long timestampNs);

    public abstract boolean enqueSecVideo(H264Parser.H264Frame frame, long timestampNs);

    public abstract void clear();

    public void setPreviewPipeline(ICameraPreviewPipeline pipeline) {
        mICameraPreviewPipeline = pipeline;
    }

    public void setVideoParam(VideoParam videoParam) {
        mVideoParam = videoParam;
    }

    /**
     * Records the exposure time (ms) of the frame at timestampNs; the oldest entries are dropped.
     */
    synchronized void addExposure(long timestampNs, long exposureMs) {
        if (mExposures.size() >= MAX_SAMPLES) {
            mExposures.remove(0);
        }
        mExposures.add(new long[]{timestampNs, exposureMs});
    }

    /**
     * Index of the exposure entry of the frame at exactly timestampNs, or -1.
     */
    protected synchronized int getExposureTimeIdx(long timestampNs) {
        for (int i = mExposures.size() - 1; i >= 0; i--) {
            if (mExposures.get(i)[0] == timestampNs) {
                return i;
            }
        }
        return -1;
    }

    protected synchronized long getExposureTime(int idx) {
        return mExposures.get(idx)[1];
    }

    /**
     * The middle of the exposure of a frame that starts at timestampNs.
     */
    protected long getExactTimestamp(long timestampNs, long exposureMs) {
        return timestampNs + exposureMs * 1000000L / 2;
    }

    /**
     * The gyro samples of the stream, kept to find the orientation at a frame's time.
     */
    protected static class Stabilizer {
        private final LinkedList<OneGyroField> mSamples = new LinkedList<>();

        synchronized void addGyro(OneGyroField field) {
            if (mSamples.size() >= MAX_SAMPLES) {
                mSamples.removeFirst();
            }
            mSamples.add(field);
        }

        /**
         * The last sample taken at or before timestampNs, or null.
         */
        synchronized OneGyroField getLatestIDRGyro(long timestampNs) {
            OneGyroField latest = null;
            for (OneGyroField field : mSamples) {
                if (field.timestampNs <= timestampNs) {
                    latest = field;
                }
            }
            return latest;
        }
    }
}
