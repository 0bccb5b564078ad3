/*
 * Stand-in for the render engine's video exporter. It does not re-encode (no codec is rebuilt):
 * on its thread it copies each clip's video samples within the trim (MediaExtractor) into one MP4
 * (MediaMuxer), the time of each sample mapped to the media time it plays at, speeds and cut
 * scenes included. Clips must share a format. Per clip it asks for the render info, per sample it
 * reports the frame (onFrameRender, or onLottieSetup, onLottieUpdate and onCutSceneFrameRender in
 * a cut scene) and asks for the overlay, and it reports progress by media time.
 */
package com.melsatra.arvbmg.exporter;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.melsatra.arvbmg.previewer.BMGPreviewerSource;
import com.melsatra.arvbmg.previewer.BMGSessionRender;
import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.lottie.transform.LottieUpdateInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OneRenderExport extends OneExport {

    public interface RenderExportCallback {
        ClipRenderInfo onGetClipRenderInfo(int clipIndex);

        void onFrameRender(int clipIndex, double trackTime, double speed, double decodeTime, boolean frameInterpolation);

        void onCutSceneFrameRender(int fromClipIndex, double fromTime, double fromSpeed, double fromDecodeTime,
                                   int toClipIndex, double toTime, double toSpeed, double toDecodeTime);

        BMGSessionRender.LottieSetupInfo onLottieSetup(int fromClipIndex, int toClipIndex, double progress);

        LottieUpdateInfo onLottieUpdate(int fromClipIndex, int toClipIndex, double progress, double fromTime, double toTime);

        DashBoardImage onGetDashboard(int clipIndex, double trackTime, double speed, double decodeTime);
    }

    private final ExporterClip[] mClips;
    private final BMGExportInfo mInfo;
    private final RenderExportCallback mCallback;
    private final BMGPreviewerSource mTimeline;

    public OneRenderExport(ExporterClip[] clips, ExporterClip bgmClip, double bgmWeight, BMGExportInfo info, RenderExportCallback callback) {
        mClips = clips;
        mInfo = info;
        mCallback = callback;
        mTimeline = new BMGPreviewerSource(clips, bgmClip, bgmWeight, info.mCutScenePath);
    }

    @Override
    protected ExportError export() {
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(mInfo.mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = -1;
            ByteBuffer buffer = ByteBuffer.allocate(8 << 20);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            double duration = Math.max(1, mTimeline.getDuration());
            for (int i = 0; i < mClips.length && !isCanceled(); i++) {
                ExporterClip clip = mClips[i];
                mCallback.onGetClipRenderInfo(i);
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(clip.getUrls()[0]);
                    int videoTrack = -1;
                    for (int t = 0; t < extractor.getTrackCount() && videoTrack < 0; t++) {
                        if (extractor.getTrackFormat(t).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                            videoTrack = t;
                        }
                    }
                    if (videoTrack < 0) {
                        return new ExportError(-1, "OneRenderExport", "no video in " + clip.getUrls()[0]);
                    }
                    extractor.selectTrack(videoTrack);
                    if (track < 0) {
                        track = muxer.addTrack(extractor.getTrackFormat(videoTrack));
                        muxer.start();
                    }
                    extractor.seekTo(clip.getTrimStart() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    double clipEnd = i < mClips.length - 1 ? mTimeline.getClipEndTimeMsExcludeEndCutscenes(i) : duration;
                    boolean cutSceneSetUp = false;
                    int size;
                    while (!isCanceled() && (size = extractor.readSampleData(buffer, 0)) >= 0) {
                        double src = extractor.getSampleTime() / 1000.0;
                        if (src > clip.getTrimEnd()) {
                            break;
                        }
                        double media = mTimeline.mapSrcTimeToMediaTime(i, src);
                        if (src >= clip.getTrimStart() && media < clipEnd) {
                            double speed = clip.getSpeed(src);
                            if (i > 0 && mTimeline.isInCutScene(media)) {
                                double progress = (media - mTimeline.getClipStart(i)) / mTimeline.getCutSceneLength(i - 1);
                                if (!cutSceneSetUp) {
                                    cutSceneSetUp = true;
                                    mCallback.onLottieSetup(i - 1, i, progress);
                                }
                                double fromSrc = mTimeline.mapMediaTimeToSrcTime(i - 1, media);
                                mCallback.onLottieUpdate(i - 1, i, progress, fromSrc, src);
                                mCallback.onCutSceneFrameRender(i - 1, fromSrc, mClips[i - 1].getSpeed(fromSrc), fromSrc, i, src, speed, src);
                            } else {
                                mCallback.onFrameRender(i, src, speed, src, false);
                            }
                            mCallback.onGetDashboard(i, src, speed, src);
                            boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                            sample.set(0, size, (long) (media * 1000), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            muxer.writeSampleData(track, buffer, sample);
                            notifyProgress(Math.min(1, media / duration));
                        }
                        extractor.advance();
                    }
                } finally {
                    extractor.release();
                }
            }
            if (track >= 0) {
                muxer.stop();
            }
            if (!isCanceled()) {
                notifyProgress(1);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return new ExportError(-1, "OneRenderExport", String.valueOf(e));
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
