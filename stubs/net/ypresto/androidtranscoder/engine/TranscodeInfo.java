/*
 * Stand-in for the transcode settings of the engine's fork of android-transcoder (the fork is not
 * served): input and output files, output size, frame rates and video bitrate, the times (us) to
 * transcode, whether audio is dropped, and the speed of stretches of source time.
 */
package net.ypresto.androidtranscoder.engine;

public class TranscodeInfo {

    /**
     * A stretch of source time (us) and the factor its playback speed is scaled by.
     */
    public static class TimeScale {
        private final long mStartTimeUs;
        private final long mEndTimeUs;
        private final double mFactor;

        public TimeScale(long startTimeUs, long endTimeUs, double factor) {
            mStartTimeUs = startTimeUs;
            mEndTimeUs = endTimeUs;
            mFactor = factor;
        }

        public long getStartTimeUs() {
            return mStartTimeUs;
        }

        public long getEndTimeUs() {
            return mEndTimeUs;
        }

        public double getFactor() {
            return mFactor;
        }
    }

    private String mInputUrl;
    private double mInputFps;
    private String mOutputUrl;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mOutputFps;
    private int mVideoBitrate;
    private long mStartTimeUs;
    private long mEndTimeUs;
    private boolean mNoAudio;
    private TimeScale[] mTimeScales;

    public String getInputUrl() {
        return mInputUrl;
    }

    public void setInputUrl(String inputUrl) {
        mInputUrl = inputUrl;
    }

    public void setInputFps(double inputFps) {
        mInputFps = inputFps;
    }

    public String getOutputUrl() {
        return mOutputUrl;
    }

    public void setOutputUrl(String outputUrl) {
        mOutputUrl = outputUrl;
    }

    public void setOutputWidth(int outputWidth) {
        mOutputWidth = outputWidth;
    }

    public void setOutputHeight(int outputHeight) {
        mOutputHeight = outputHeight;
    }

    public void setOutputFps(int outputFps) {
        mOutputFps = outputFps;
    }

    public void setVideoBitrate(int videoBitrate) {
        mVideoBitrate = videoBitrate;
    }

    public long getStartTimeUs() {
        return mStartTimeUs;
    }

    public void setStartTimeUs(long startTimeUs) {
        mStartTimeUs = startTimeUs;
    }

    public long getEndTimeUs() {
        return mEndTimeUs;
    }

    public void setEndTimeUs(long endTimeUs) {
        mEndTimeUs = endTimeUs;
    }

    public boolean isNoAudio() {
        return mNoAudio;
    }

    public void setNoAudio(boolean noAudio) {
        mNoAudio = noAudio;
    }

    public void setTimeScales(TimeScale[] timeScales) {
        mTimeScales = timeScales;
    }
}
