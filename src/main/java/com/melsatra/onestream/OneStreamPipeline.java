package com.melsatra.onestream;

import com.melsatra.arcompose.ImagePipeline;

/**
 * Hands the frames of a preview stream to the image pipeline that renders them, until closed.
 */
public class OneStreamPipeline {
    private final ImagePipeline mImagePipeline;
    private boolean mClosed;

    public OneStreamPipeline(ImagePipeline imagePipeline) {
        mImagePipeline = imagePipeline;
    }

    public synchronized void putImage(ImageData imageData) {
        if (!mClosed) {
            mImagePipeline.putImage(imageData);
        }
    }

    public synchronized void close() {
        if (!mClosed) {
            mClosed = true;
            mImagePipeline.close();
        }
    }
}
