/*
 * Stand-in for the render engine's transcoder. It does not re-encode (no codec is rebuilt): on a
 * thread of its own it copies the input's video samples between the start and end times into an
 * MP4 at the output path (sample times kept), and the audio ones too unless no audio is asked
 * for. Progress, completion, failure and cancellation are posted to the callback's handler.
 */
package com.melsatra.arvbmg.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;

import net.ypresto.androidtranscoder.engine.TranscodeInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BMGMediaTranscode {

    public interface TranscodeCallback {
        void onTranscodeComplete(long transcodeId);

        void onTranscodeFail(long transcodeId, TranscodeError error);

        void onTranscodeCancel(long transcodeId);

        void onTranscodeProgress(long transcodeId, double progress);
    }

    private static long sNextId;

    private final TranscodeCallback mCallback;
    private final Handler mHandler;
    private volatile long mCanceledId = -1;

    public BMGMediaTranscode(TranscodeCallback callback, Handler handler) {
        mCallback = callback;
        mHandler = handler;
    }

    public long start(TranscodeInfo info) {
        long id;
        synchronized (BMGMediaTranscode.class) {
            id = ++sNextId;
        }
        new Thread(() -> {
            String error = transcode(id, info);
            mHandler.post(() -> {
                if (mCanceledId == id) {
                    mCallback.onTranscodeCancel(id);
                } else if (error != null) {
                    mCallback.onTranscodeFail(id, new TranscodeError(-1, "BMGMediaTranscode", error));
                } else {
                    mCallback.onTranscodeComplete(id);
                }
            });
        }).start();
        return id;
    }

    private String transcode(long id, TranscodeInfo info) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(info.getInputUrl());
            muxer = new MediaMuxer(info.getOutputUrl(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            for (int t = 0; t < tracks.length; t++) {
                MediaFormat format = extractor.getTrackFormat(t);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[t] = mime.startsWith("video/") || (mime.startsWith("audio/") && !info.isNoAudio()) ? muxer.addTrack(format) : -1;
                if (tracks[t] >= 0) {
                    extractor.selectTrack(t);
                }
            }
            muxer.start();
            extractor.seekTo(info.getStartTimeUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(8 << 20);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            double length = Math.max(1, info.getEndTimeUs() - info.getStartTimeUs());
            int size;
            while (mCanceledId != id && (size = extractor.readSampleData(buffer, 0)) >= 0) {
                long time = extractor.getSampleTime();
                if (time > info.getEndTimeUs()) {
                    break;
                }
                int track = tracks[extractor.getSampleTrackIndex()];
                if (track >= 0 && time >= info.getStartTimeUs()) {
                    boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                    sample.set(0, size, time, sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(track, buffer, sample);
                    double progress = Math.min(1, (time - info.getStartTimeUs()) / length);
                    mHandler.post(() -> mCallback.onTranscodeProgress(id, progress));
                }
                extractor.advance();
            }
            muxer.stop();
            return null;
        } catch (IOException | RuntimeException e) {
            return String.valueOf(e);
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    public void cancel(long transcodeId) {
        mCanceledId = transcodeId;
    }

    public void release() {
    }
}
