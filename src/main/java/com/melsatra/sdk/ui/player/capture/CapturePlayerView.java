package com.melsatra.sdk.ui.player.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.melsatra.onestream.AudioData;
import com.melsatra.onestream.Gyro;
import com.melsatra.onestream.ImageData;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Plays the camera's preview stream: the H.264 frames its pipeline gets are decoded (MediaCodec)
 * onto a TextureView, laid out at the params' screen ratio ({-1, -1} fills the view). The stream
 * is shown as the camera sends it; turning it into a sphere view is the renderer's work. The
 * decoder starts at the first key frame with its codec config, and is started again when the
 * size or the surface changes. play() reports onLoadingFinish once the view is in place, and only
 * then is the pipeline fed.
 */
public class CapturePlayerView extends FrameLayout implements LifecycleObserver {

    private static final Logger sLogger = Logger.getLogger(CapturePlayerView.class);

    private ICaptureParams mCaptureParams;
    private IPlayCaptureParams mPlayCaptureParams;
    private Lifecycle mLifecycle;
    private IBasePlayerViewListener mBasePlayerViewListener;
    private TextureView mTextureView;
    private Surface mSurface;
    private MediaCodec mDecoder;
    private int[] mDecoderSize;
    private boolean mPlaying;
    private long mDecodedFrameCount;

    private final ICameraPreviewPipeline mPipeline = new ICameraPreviewPipeline() {
        @Override
        public void onVideoStream(ImageData[] imageData) {
            // The first stream is shown; a dual stream's second one is the smaller copy.
            if (imageData != null && imageData.length > 0 && imageData[0] != null) {
                decode(imageData[0]);
            }
        }

        /**
         * The preview plays no sound.
         */
        @Override
        public void onAudioStream(AudioData audioData) {
        }

        /**
         * The preview is not stabilized.
         */
        @Override
        public void onGyroStream(LinkedList<Gyro.OneGyroField> samples) {
        }

        @Override
        public void onExposureStream(long timestampNs, long exposureTimeMs) {
        }
    };

    public CapturePlayerView(Context context) {
        super(context);
    }

    public CapturePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapturePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLifecycle(Lifecycle lifecycle) {
        mLifecycle = lifecycle;
        lifecycle.addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        destroyResources();
        if (mLifecycle != null) {
            mLifecycle.removeObserver(this);
            mLifecycle = null;
        }
    }

    public void setBasePlayerViewListener(IBasePlayerViewListener listener) {
        mBasePlayerViewListener = listener;
    }

    /**
     * Tears down the running preview first. Nothing plays until play() is called.
     */
    public void setParams(@NonNull ICaptureParams captureParams, @NonNull IPlayCaptureParams playCaptureParams) {
        destroyResources();
        mCaptureParams = captureParams;
        mPlayCaptureParams = playCaptureParams;
    }

    public ICameraPreviewPipeline getPipeline() {
        return mPipeline;
    }

    public void play() {
        if (mCaptureParams == null || mPlayCaptureParams == null) {
            sLogger.e("play, but params are null!");
            return;
        }
        if (mPlaying) {
            return;
        }
        mPlaying = true;
        mTextureView = new TextureView(getContext());
        mTextureView.setLayoutParams(getTextureViewLayoutParams());
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                setSurface(new Surface(surfaceTexture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        addView(mTextureView, 0);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mPlaying && mBasePlayerViewListener != null) {
                mBasePlayerViewListener.onLoadingFinish();
            }
        });
    }

    /**
     * The largest box of the screen ratio centred in the view, or the whole view for none or
     * {-1, -1}.
     */
    private FrameLayout.LayoutParams getTextureViewLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        int[] ratio = mCaptureParams.getScreenRatio();
        if (ratio != null && !Arrays.equals(ratio, new int[]{-1, -1}) && getWidth() > 0) {
            if (getWidth() * ratio[1] > getHeight() * ratio[0]) {
                lp.width = getHeight() * ratio[0] / ratio[1];
                lp.height = getHeight();
            } else {
                lp.width = getWidth();
                lp.height = getWidth() * ratio[1] / ratio[0];
            }
        }
        return lp;
    }

    private synchronized void setSurface(Surface surface) {
        releaseDecoder();
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = surface;
    }

    /**
     * Frames before the first key frame, or while not playing, are dropped.
     */
    private synchronized void decode(ImageData frame) {
        if (!mPlaying) {
            return;
        }
        boolean keyFrame = (frame.flags & 1) != 0;
        if (keyFrame && (mDecoder == null || mDecoderSize[0] != frame.width || mDecoderSize[1] != frame.height)) {
            startDecoder(frame);
        }
        if (mDecoder == null) {
            return;
        }
        try {
            int input = mDecoder.dequeueInputBuffer(10000);
            if (input >= 0) {
                ByteBuffer buffer = mDecoder.getInputBuffer(input);
                buffer.clear();
                // A frame larger than the decoder takes is dropped; an empty buffer goes back.
                int size = frame.data_size <= buffer.capacity() ? frame.data_size : 0;
                buffer.put(frame.data, frame.data_offset, size);
                mDecoder.queueInputBuffer(input, 0, size, frame.timestampNs / 1000, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int output;
            while ((output = mDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (output >= 0) {
                    mDecoder.releaseOutputBuffer(output, mSurface != null);
                    mDecodedFrameCount++;
                }
            }
        } catch (IllegalStateException e) {
            sLogger.e("decode failed: " + e);
            releaseDecoder();
        }
    }

    private void startDecoder(ImageData frame) {
        releaseDecoder();
        if (frame.csd == null) {
            return;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, frame.width, frame.height);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(frame.csd));
        try {
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mDecoder.configure(format, mSurface, null, 0);
            mDecoder.start();
            mDecoderSize = new int[]{frame.width, frame.height};
        } catch (IOException | RuntimeException e) {
            sLogger.e("start decoder failed: " + e);
            releaseDecoder();
            if (mBasePlayerViewListener != null) {
                mBasePlayerViewListener.onFail(-1, CapturePlayerView.class.getSimpleName(), "start decoder failed: " + e);
            }
        }
    }

    private void releaseDecoder() {
        if (mDecoder != null) {
            try {
                mDecoder.stop();
            } catch (IllegalStateException ignored) {
            }
            mDecoder.release();
            mDecoder = null;
        }
    }

    /**
     * Frames decoded since play().
     */
    public synchronized long getDecodedFrameCount() {
        return mDecodedFrameCount;
    }

    /**
     * Stops decoding and removes the view; the params stay, so play() starts again.
     */
    public synchronized void destroyResources() {
        mPlaying = false;
        mDecodedFrameCount = 0;
        setSurface(null);
        if (mTextureView != null) {
            removeView(mTextureView);
            mTextureView = null;
        }
    }
}
