/*
 * Stand-in for the native image pipeline that decodes, stitches and renders the preview (the
 * renderer is not rebuilt here): it takes the frames while open, keeps the last one, and while a
 * recording runs appends each frame's H.264 data to the recording's file.
 */
package com.melsatra.arcompose;

import com.melsatra.onestream.ImageData;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePipeline {
    private boolean mOpen;
    private RenderWay mRenderWay;
    private Object mSurface;
    private Object mSecondSurface;
    private ImageData mLastImage;
    private FileOutputStream mRecording;

    public synchronized void open(Object config, RenderWay renderWay) {
        mOpen = true;
        mRenderWay = renderWay;
    }

    public synchronized void setSurface(Object surface, Object secondSurface) {
        mSurface = surface;
        mSecondSurface = secondSurface;
    }

    public synchronized void putImage(ImageData imageData) {
        if (!mOpen) {
            return;
        }
        mLastImage = imageData;
        if (mRecording != null) {
            try {
                if ((imageData.flags & 1) != 0 && imageData.csd != null) {
                    mRecording.write(imageData.csd);
                }
                mRecording.write(imageData.data, imageData.data_offset, imageData.data_size);
            } catch (IOException e) {
                stopRecording();
            }
        }
    }

    public synchronized void startRecordVideo(RecordParam param, String path) {
        stopRecording();
        try {
            mRecording = new FileOutputStream(path);
        } catch (IOException e) {
            mRecording = null;
        }
    }

    private void stopRecording() {
        if (mRecording != null) {
            try {
                mRecording.close();
            } catch (IOException ignored) {
            }
            mRecording = null;
        }
    }

    public synchronized void close() {
        stopRecording();
        mOpen = false;
        mLastImage = null;
    }

    public static class RecordParam {
        public final int width;
        public final int height;
        public final int fps;
        public final int bitrate;
        public final int format;
        public final RenderWay renderWay;
        public boolean audio;

        public RecordParam(int width, int height, int fps, int bitrate, int format, RenderWay renderWay) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate = bitrate;
            this.format = format;
            this.renderWay = renderWay;
        }

        public void setAudioParam(boolean fromCamera, int channels, int sampleRate, int bitrate, Object extra) {
            audio = true;
        }
    }
}
