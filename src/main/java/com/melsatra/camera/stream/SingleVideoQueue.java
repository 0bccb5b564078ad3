/*
 * Single-stream video queue that passes each H.264 frame straight on to a preview pipeline, or to
 * the image pipeline when no preview pipeline is set. enqueVideo wraps the frame in a one-element
 * ImageData array with codec config, key-frame flag, timestamp and the preview size from
 * mVideoParam. enqueSecVideo drops secondary frames and still reports success. setLatestIDR stores
 * an IDR frame, paired with gyro data when stabilization is on, into the shared latest-IDR holder.
 */
package com.melsatra.camera.stream;

import android.util.Log;
import android.util.LongSparseArray;

import com.melsatra.onecamera.ByteBuf;
import com.melsatra.onecamera.OneGyroField;
import com.melsatra.onecamera.OneLatestIDR;
import com.melsatra.onecamera.util.H264Parser;
import com.melsatra.onestream.ImageData;
import com.melsatra.onestream.OneStreamPipeline;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;

public class SingleVideoQueue extends VideoQueue {

    private LongSparseArray<H264Info> mQueue = new LongSparseArray<>();
    private volatile OneLatestIDR mLatestIDRFrame;

    public SingleVideoQueue(int capacity, OneStreamPipeline oneStreamPipeline, ICameraPreviewPipeline previewPipeline) {
        super(capacity, oneStreamPipeline, previewPipeline);
    }

    @Override
    public boolean enqueSecVideo(H264Parser.H264Frame frame, long timestampNs) {
        return true;
    }

    @Override
    public boolean enqueVideo(H264Parser.H264Frame frame, long timestampNs) {
        feedPipelineVideo(frame, timestampNs);
        return true;
    }

    private void setLatestIDR(H264Info info, long timestampNs) {
        if (info.isIDRReady()) {
            OneGyroField gyro = null;
            if (mGyroStabilizerApplied) {
                // When the index is -1 the exposure stays at 0 ms, so the gyro lookup uses
                // getExactTimestamp(timestampNs, 0).
                int expIdx = getExposureTimeIdx(timestampNs);
                long expMs = 0;
                if (expIdx == -1) {
                    Log.w(TAG, "setLatestIDR exposure not found ");
                } else {
                    expMs = getExposureTime(expIdx);
                }
                gyro = mStabilizer.getLatestIDRGyro(getExactTimestamp(timestampNs, expMs));
                // Without a matching gyro sample the latest IDR is left unchanged, rather than
                // stored without stabilization data.
                if (gyro == null) {
                    return;
                }
            }
            ByteBuf byteBuf = new ByteBuf();
            // The ByteBuf refers to the frame's own data object, so the stored IDR shares it with
            // the frame; mLatestIDRFrame must already be non-null here.
            byteBuf.data = info.mH264Frame.data;
            byteBuf.offset = info.mH264Frame.offset;
            byteBuf.size = info.mH264Frame.size;
            mLatestIDRFrame.mIDRFrame = byteBuf;
            mLatestIDRFrame.mOneGyroField = gyro;
        }
    }

    private boolean isQueueExceed() {
        // Reaching capacity counts as exceeded: with mCapacity 30, a queue holding 30 entries
        // already returns true.
        if (mQueue.size() >= mCapacity) {
            Log.e(TAG, "single frameCount exceed " + mQueue.size());
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        mQueue.clear();
    }

    private static class H264Info {
        H264Parser.H264Frame mH264Frame;

        public boolean isIDRReady() {
            return isReady() && mH264Frame.isIDR();
        }

        public boolean isReady() {
            return mH264Frame != null;
        }

    }

    public void feedPipelineVideo(H264Parser.H264Frame frame, long timestampNs) {
        ImageData[] imageData = new ImageData[1];
        ImageData mainImage = new ImageData();
        mainImage.data = frame.data;
        mainImage.data_offset = frame.offset;
        mainImage.data_size = frame.size;
        mainImage.csd = mH264Parser.getCsdData();
        // mark key frames
        mainImage.flags |= (frame.type == H264Parser.FrameType.IDR || frame.type == H264Parser.FrameType.IFrame) ? 1 : 0;
        mainImage.timestampNs = timestampNs;
        mainImage.width = getPreviewWidth();
        mainImage.height = getPreviewHeight();
        imageData[0] = mainImage;

        Log.d(TAG, "put video packet = " + mICameraPreviewPipeline + ",imagedata = " + imageData);

        // The preview pipeline takes precedence; only when it is null does the single image go to
        // mImagePipeline.
        if (mICameraPreviewPipeline != null) {
            mICameraPreviewPipeline.onVideoStream(imageData);
        } else {
            mImagePipeline.putImage(imageData[0]);
        }
    }

    public int getPreviewWidth() {
        return mVideoParam.width;
    }

    public int getPreviewHeight() {
        return mVideoParam.height;
    }
}
