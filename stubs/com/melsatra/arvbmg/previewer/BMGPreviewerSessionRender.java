/*
 * Stand-in for the render engine's video session (see BMGSessionRender). It plays a previewer
 * source on a media clock (SystemClock uptime times the play rate) within the play range. Each
 * frame it reports the clip or cut scene it is in (onGetClipRenderInfo when a clip starts,
 * onLottieSetup and onLottieUpdate in a cut scene), calls onRenderBefore and onFrameRender or
 * onCutSceneFrameRender with the source and media times, and draws the clip's picture at that
 * source time (MediaMetadataRetriever). At the range's end it loops or pauses and reports
 * onComplete. Seeks report onSeek with the id seek returned. Sound and smart tracking are not
 * rebuilt: a track request reports onSmartTrackFail.
 */
package com.melsatra.arvbmg.previewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.SystemClock;

import com.melsatra.graphicpath.insmedia.previewer2.Options;
import com.melsatra.graphicpath.render.base.ICameraControllerFactory;

import java.io.File;
import java.io.IOException;

public class BMGPreviewerSessionRender extends BMGSessionRender {

    private BMGPreviewerSource mSource;
    private BMGPreviewerSession.EndBehaviour mEndBehaviour = BMGPreviewerSession.EndBehaviour.PAUSE_ON_LAST_FRAME;
    private BMGPreviewerSession.PlayRange mPlayRange;
    private double mPosition;
    private long mClockStart;
    private boolean mPlaying;
    private boolean mCompleteReported;
    private float mPlayRate = 1f;
    private int mSeekId;
    private int mClipIndex = -1;
    private boolean mInCutScene;
    private MediaMetadataRetriever mRetriever;
    private Bitmap mStill;
    private int mRetrieverClip = -1;

    public BMGPreviewerSessionRender(Context context, Callbacks callbacks, PreviewerRenderCallback renderCallback, Handler handler) {
        super(context, callbacks, renderCallback, handler);
    }

    /**
     * Plays a source from a media time, paused until start(). Missing video files fail the
     * session.
     */
    public void rebuildRenderWithSource(BMGPreviewerSource source, Options options, long startMediaTime) {
        mHandler.post(() -> {
            if (mTerminated) {
                return;
            }
            for (BMGSourceClip clip : source.getClips()) {
                if (clip.isVideo() && !new File(clip.getUrls()[0]).isFile()) {
                    mCallbacks.onFail(-1, "BMGPreviewerSessionRender", "no such file: " + clip.getUrls()[0]);
                    return;
                }
            }
            mSource = source;
            mPlayRange = new BMGPreviewerSession.PlayRange(0, (long) source.getDuration());
            mPosition = clamp(startMediaTime);
            mClipIndex = -1;
            mCallbacks.onPrepared();
            startFrames();
        });
    }

    public void setEndBehaviour(BMGPreviewerSession.EndBehaviour endBehaviour) {
        mEndBehaviour = endBehaviour;
    }

    public void setPlayRange(BMGPreviewerSession.PlayRange playRange) {
        updateClock();
        mPlayRange = playRange;
        mPosition = clamp(mPosition);
    }

    private double clamp(double position) {
        return mPlayRange == null ? position : Math.max(mPlayRange.start, Math.min(mPlayRange.end, position));
    }

    /**
     * Moves the clock on to now and returns the position.
     */
    private double updateClock() {
        long now = SystemClock.uptimeMillis();
        if (mPlaying) {
            mPosition += (now - mClockStart) * mPlayRate;
        }
        mClockStart = now;
        return mPosition;
    }

    public void start() {
        updateClock();
        mPlaying = mSource != null;
        mCompleteReported = false;
    }

    public void pause() {
        updateClock();
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Moves to a media time within the play range; onSeek follows with the id returned.
     */
    public int seek(long mediaTime) {
        updateClock();
        mPosition = clamp(mediaTime);
        mCompleteReported = false;
        int seekId = ++mSeekId;
        mHandler.post(() -> {
            if (!mTerminated) {
                renderFrame();
                mCallbacks.onSeek(0, seekId, "", "");
            }
        });
        return seekId;
    }

    public BMGPreviewerSession.PlaybackProgress getPlaybackProgress() {
        return new BMGPreviewerSession.PlaybackProgress(Math.min(updateClock(), mPlayRange == null ? mPosition : mPlayRange.end));
    }

    public double getDuration() {
        return mSource == null ? 0 : mSource.getDuration();
    }

    public void setVolume(float volume) {
    }

    public void setPlayRate(float playRate) {
        updateClock();
        mPlayRate = playRate;
    }

    public void onContentModeChanged(int contentMode) {
    }

    public void startTrack(float x, float y, ICameraControllerFactory factory, boolean fast) {
        mHandler.post(() -> mRenderCallback.onSmartTrackFail(-1, "BMGPreviewerSessionRender", "smart tracking is not available"));
    }

    public void stopTrack() {
    }

    public double getClipEndTimeMsExcludeEndCutscenes(int clipIndex) {
        return mSource == null ? 0 : mSource.getClipEndTimeMsExcludeEndCutscenes(clipIndex);
    }

    @Override
    public void terminate() {
        super.terminate();
        releaseRetriever();
    }

    @Override
    protected void renderFrame() {
        if (mSource == null) {
            return;
        }
        double position = updateClock();
        if (position >= mPlayRange.end && mPlaying) {
            if (mEndBehaviour == BMGPreviewerSession.EndBehaviour.LOOP) {
                position = mPosition = mPlayRange.start;
            } else {
                position = mPosition = mPlayRange.end;
                mPlaying = false;
                if (!mCompleteReported) {
                    mCompleteReported = true;
                    mCallbacks.onComplete(0);
                }
            }
        }
        int clipIndex = mSource.getClipIndex(position);
        boolean inCutScene = mSource.isInCutScene(position);
        if (clipIndex != mClipIndex || inCutScene != mInCutScene) {
            mClipIndex = clipIndex;
            mInCutScene = inCutScene;
            if (inCutScene) {
                LottieSetupInfo setup = mRenderCallback.onLottieSetup(clipIndex - 1, clipIndex, position);
                if (setup != null && setup.mClipRenderInfos != null) {
                    setClipRenderInfo(setup.mClipRenderInfos[1]);
                }
            } else {
                setClipRenderInfo(mRenderCallback.onGetClipRenderInfo(clipIndex));
            }
        }
        mRenderCallback.onRenderBefore();
        double src = mSource.mapMediaTimeToSrcTime(clipIndex, position);
        if (inCutScene) {
            mRenderCallback.onLottieUpdate(clipIndex - 1, clipIndex, position);
            double fromSrc = mSource.mapMediaTimeToSrcTime(clipIndex - 1, position);
            mRenderCallback.onCutSceneFrameRender(clipIndex - 1, fromSrc, position, 0, clipIndex, src, position, 0);
        } else {
            mRenderCallback.onFrameRender(clipIndex, src, position, 0);
        }
        draw(getFrame(clipIndex, src));
    }

    /**
     * The clip's picture at a source time: a video's frame, or a still picture, decoded once
     * while its clip plays.
     */
    private Bitmap getFrame(int clipIndex, double src) {
        BMGSourceClip clip = mSource.getClips()[clipIndex];
        try {
            if (mRetrieverClip != clipIndex) {
                releaseRetriever();
                if (clip.isVideo()) {
                    mRetriever = new MediaMetadataRetriever();
                    mRetriever.setDataSource(clip.getUrls()[0]);
                } else {
                    mStill = BMGImageSessionRender.decode(clip.getUrls()[0]);
                }
                mRetrieverClip = clipIndex;
            }
            return clip.isVideo() ? mRetriever.getFrameAtTime((long) (src * 1000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC) : mStill;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void releaseRetriever() {
        if (mRetriever != null) {
            try {
                mRetriever.release();
            } catch (IOException ignored) {
            }
            mRetriever = null;
        }
        mStill = null;
        mRetrieverClip = -1;
    }
}
