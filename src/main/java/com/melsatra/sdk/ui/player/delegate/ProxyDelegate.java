/*
 * Builds a 720-pixel-high transcoded proxy of a video that has at least one speed section faster
 * than 1, caching it under a name hashed from the clip name, trim range and fast sections.
 * prepareProxyFile blocks its calling thread on a latch until the transcode reports completion,
 * failure or cancellation through callbacks bound to a main-looper Handler. An empty indicator
 * file written only on success marks the proxy as finished, so a leftover proxy without it is
 * deleted and rebuilt. cancelProxyFile, which reset also calls, cancels the running transcode by
 * its stored id. Every method except cancelProxyFile reads mProxyParams, so params must be set
 * first.
 */
package com.melsatra.sdk.ui.player.delegate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melsatra.arvbmg.transcode.BMGMediaTranscode;
import com.melsatra.arvbmg.transcode.TranscodeError;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.ui.player.delegate.params.IProxyParams;
import com.melsatra.sdk.ui.player.params.SpeedSection;
import com.melsatra.sdk.ui.player.utils.BMGUtils;
import com.melsatra.sdk.util.FileUtils;
import com.melsatra.sdk.util.FrameworksPathUtils;
import com.melsatra.sdk.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.ypresto.androidtranscoder.engine.TranscodeInfo;

public class ProxyDelegate {

    private static final Logger sLogger = Logger.getLogger(ProxyDelegate.class);

    /**
     * Milliseconds added on each side of the trim range: trim 5000 to 12000 on a 20000 ms clip
     * transcodes 4000 to 13000 ms.
     */
    private static final int PROXY_TRIM_REDUNDANCE = 1000;
    /**
     * Sections at speed 1 or below neither trigger a proxy nor change its file name.
     */
    private static final float PROXY_MIN_SPEED = 1;
    /**
     * 2 × 1024 × 1024 bits per second.
     */
    private static final int PROXY_BITRATE = 2097152;

    private IProxyParams mProxyParams;
    private IProxyDelegateCallback mProxyDelegateCallback;
    private BMGMediaTranscode mBMGMediaTranscode;
    /**
     * Id returned by start, used by cancelProxyFile; set to -1 once a transcode ends.
     */
    private long mTranscodeId;

    public void setProxyParams(IProxyParams params) {
        mProxyParams = params;
    }

    public void setProxyDelegateCallback(IProxyDelegateCallback callback) {
        mProxyDelegateCallback = callback;
    }

    public void reset() {
        mProxyParams = null;
        mProxyDelegateCallback = null;
        cancelProxyFile();
    }

    /**
     * Checks only that the proxy file exists, not the completion indicator.
     */
    public boolean supportProxy() {
        String proxyUrl = getProxyUrl();
        return !TextUtils.isEmpty(proxyUrl)
                && new File(proxyUrl).exists()
                && mProxyParams.isVideo()
                && needProxy();
    }

    public void prepareProxyFile() {
        if (!needProxy()) {
            sLogger.d("no need to generate proxy!");
            return;
        }

        String proxyUrl = getProxyUrl();
        if (TextUtils.isEmpty(proxyUrl)) {
            sLogger.e("use proxy url, but proxy url is null");
            return;
        }

        final File proxyFile = new File(proxyUrl);
        final File proxyTranscodeCompleteIndicatorFile = new File(getProxyTranscodeCompleteIndicatorFileUrl());

        // Both files are required; a proxy without its indicator came from a run that did not
        // complete and is regenerated.
        if (proxyFile.exists() && proxyTranscodeCompleteIndicatorFile.exists()) {
            sLogger.d("proxy url matched!");
            return;
        }

        FileUtils.fullDelete(proxyFile);
        FileUtils.fullDelete(proxyTranscodeCompleteIndicatorFile);

        TranscodeInfo transcodeInfo = new TranscodeInfo();
        // Only the first play URL is transcoded.
        transcodeInfo.setInputUrl(mProxyParams.getUrlsForPlay()[0]);
        transcodeInfo.setInputFps(mProxyParams.getFps());
        transcodeInfo.setOutputUrl(getProxyUrl());
        transcodeInfo.setOutputWidth(getWidth());
        transcodeInfo.setOutputHeight(getHeight());
        transcodeInfo.setOutputFps(getProxyFps());
        transcodeInfo.setVideoBitrate(PROXY_BITRATE);
        // Milliseconds become microseconds and the start is clamped at 0; the end is capped at the
        // clip duration.
        transcodeInfo.setStartTimeUs(Math.max((mProxyParams.getTrimStart() - PROXY_TRIM_REDUNDANCE) * 1000, 0));
        transcodeInfo.setEndTimeUs(Math.min((mProxyParams.getTrimEnd() + PROXY_TRIM_REDUNDANCE) * 1000, mProxyParams.getDurationInMs() * 1000));
        transcodeInfo.setNoAudio(!mProxyParams.hasAudio());
        transcodeInfo.setTimeScales(getTimeScales());

        // Each terminal callback (complete, fail, cancel) counts down once, releasing the await
        // below.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        mBMGMediaTranscode = new BMGMediaTranscode(new BMGMediaTranscode.TranscodeCallback() {

            @Override
            public void onTranscodeComplete(long transcodeId) {
                sLogger.d("proxy generating completed");
                try {
                    // If this fails the proxy stays on disk but, lacking its indicator, is rebuilt
                    // on the next prepare.
                    proxyTranscodeCompleteIndicatorFile.createNewFile();
                } catch (IOException e) {
                    sLogger.e("create proxy transcode complete indicator file failed!");
                    e.printStackTrace();
                }
                countDownLatch.countDown();
            }

            @Override
            public void onTranscodeFail(long transcodeId, TranscodeError transcodeError) {
                sLogger.e("proxy generating failed, " + (transcodeError != null ? transcodeError.getDomain() + "-" + transcodeError.getDesc() + "(" + transcodeError.getErrorCode() + ")"
                        : ""));
                proxyFile.delete();
                countDownLatch.countDown();
            }

            @Override
            public void onTranscodeCancel(long transcodeId) {
                sLogger.d("proxy generating canceled");
                proxyFile.delete();
                countDownLatch.countDown();
            }

            @Override
            public void onTranscodeProgress(long transcodeId, double progress) {
                sLogger.d("proxy generating progress: " + progress);
                if (mProxyDelegateCallback != null) {
                    mProxyDelegateCallback.onPrepareProxyFileProgress(progress);
                }
            }

        }, new Handler(Looper.getMainLooper()));
        mTranscodeId = mBMGMediaTranscode.start(transcodeInfo);

        boolean interrupted = false;
        try {
            // Blocks the caller until one of the terminal callbacks runs.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            interrupted = true;
        }

        // Runs on every outcome; on interruption the partial proxy is removed and the interrupt
        // flag restored so callers still see it.
        mBMGMediaTranscode.release();
        mBMGMediaTranscode = null;
        mTranscodeId = -1;
        if (interrupted) {
            proxyFile.delete();
            Thread.currentThread().interrupt();
        }
    }

    public void cancelProxyFile() {
        if (mBMGMediaTranscode != null) {
            mBMGMediaTranscode.cancel(mTranscodeId);
        }
    }

    /**
     * The directory comes from the clip name without extension and the file name from the MD5 of
     * getFileName, so a change in trim or fast sections gives a new path.
     */
    public String getProxyUrl() {
        return FrameworksPathUtils.getCacheVideoProxyPath(FileUtils.removeFileExtension(mProxyParams.getName())) + "/" + getFileName() + ".mp4";
    }

    private String getProxyTranscodeCompleteIndicatorFileUrl() {
        return FrameworksPathUtils.getCacheVideoProxyPath(FileUtils.removeFileExtension(mProxyParams.getName())) + "/" + getFileName() + ".indicator";
    }

    /**
     * Picks a rate that divides the source rate: 60 gives 30, 50 gives 25 (50 % 30 is 20), and 24
     * falls back to 30 with an error log.
     */
    public int getProxyFps() {
        if (mProxyParams.getFps() % 30 == 0) {
            return 30;
        } else if (mProxyParams.getFps() % 25 == 0) {
            return 25;
        } else {
            sLogger.e("source fps is " + mProxyParams.getFps() + ", not 30x or 25x, force proxy fps to 30");
            return 30;
        }
    }

    /**
     * Matches the transcode end: trim end 12000 gives 13000, capped at the clip duration.
     */
    public long getProxyDurationInMs() {
        return Math.min(mProxyParams.getTrimEnd() + PROXY_TRIM_REDUNDANCE, mProxyParams.getDurationInMs());
    }

    /**
     * MJPEG sources never get a proxy.
     */
    private boolean needProxy() {
        // MJPEG 不生成 proxy
        if (mProxyParams.isMJpeg()) {
            return false;
        }
        List<SpeedSection> sectionList = mProxyParams.getSpeedSectionList();
        for (int i = 0; i < sectionList.size(); i++) {
            if (sectionList.get(i).getSpeed() > PROXY_MIN_SPEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slow sections are skipped, so changing only them reuses the same proxy.
     */
    private String getFileName() {
        StringBuilder fileNameProducer = new StringBuilder();
        fileNameProducer.append(mProxyParams.getName());
        fileNameProducer.append(mProxyParams.getTrimStart());
        fileNameProducer.append(mProxyParams.getTrimEnd());
        List<SpeedSection> sectionList = mProxyParams.getSpeedSectionList();
        for (int i = 0; i < sectionList.size(); i++) {
            SpeedSection section = sectionList.get(i);
            if (section.getSpeed() > PROXY_MIN_SPEED) {
                fileNameProducer.append(section.getStartTime()).append(section.getEndTime()).append(section.getSpeed());
            }
        }
        return MD5Util.getMD5String(fileNameProducer.toString());
    }

    private int getWidth() {
        int[] videoSize = {mProxyParams.getWidth(), mProxyParams.getHeight()};
        // Keeps the source aspect ratio at height 720 with integer division: 1920 × 1080 gives
        // 1280, and 1001 × 1080 gives 667, rounded down to 666; a zero source height throws
        // ArithmeticException.
        int width = videoSize[0] * getHeight() / videoSize[1];
        if (width % 2 != 0) {
            sLogger.e("proxy width is not 2n");
            width = width / 2 * 2;
        }
        return width;
    }

    private int getHeight() {
        return 720;
    }

    private TranscodeInfo.TimeScale[] getTimeScales() {
        List<SpeedSection> speedSectionList = mProxyParams.getSpeedSectionList();
        List<SpeedSection> sectionsInUs = new ArrayList<>();
        for (int i = 0; i < speedSectionList.size(); i++) {
            SpeedSection section = speedSectionList.get(i);
            SpeedSection sectionInUs = new SpeedSection();
            sectionInUs.setStartTime(section.getStartTime() * 1000);
            sectionInUs.setEndTime(section.getEndTime() * 1000);
            // Sections at speed 1 or below run at normal speed in the proxy.
            sectionInUs.setSpeed(section.getSpeed() > 1 ? section.getSpeed() : 1);
            sectionsInUs.add(sectionInUs);
        }
        // The total length, trim start and trim end are all passed in microseconds. The scales
        // cover the whole clip, so the transcode range widened past the trim is covered too.
        List<Object> timeScaleList = BMGUtils.prepareTimeScales(mProxyParams.getDurationInMs() * 1000,
                sectionsInUs,
                mProxyParams.getSpeedFactor(),
                mProxyParams.getTrimStart() * 1000,
                mProxyParams.getTrimEnd() * 1000,
                false,
                new BMGUtils.ICallback() {

                    @Override
                    public Object createTimeScale(double startTimeInSrc, double endTimeInSrc, double scale) {
                        // Source times are truncated to whole microseconds.
                        return new TranscodeInfo.TimeScale((long) startTimeInSrc, (long) endTimeInSrc, scale);
                    }

                    @Override
                    public double getStartTimeInSrc(Object o) {
                        return ((TranscodeInfo.TimeScale) o).getStartTimeUs();
                    }

                    @Override
                    public double getEndTimeInSrc(Object o) {
                        return ((TranscodeInfo.TimeScale) o).getEndTimeUs();
                    }

                    @Override
                    public double getScale(Object o) {
                        return ((TranscodeInfo.TimeScale) o).getFactor();
                    }
                });
        // Copies into an array in list order, because TranscodeInfo takes an array of TimeScale.
        TranscodeInfo.TimeScale[] timeScales = new TranscodeInfo.TimeScale[timeScaleList.size()];
        for (int i = 0; i < timeScaleList.size(); i++) {
            timeScales[i] = (TranscodeInfo.TimeScale) timeScaleList.get(i);
        }
        return timeScales;
    }

    /**
     * Receives transcode progress forwarded from onTranscodeProgress, if a callback is set.
     */
    public interface IProxyDelegateCallback {
        void onPrepareProxyFileProgress(double progress);
    }

}
