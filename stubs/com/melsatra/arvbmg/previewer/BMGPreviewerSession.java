/*
 * Stand-in for the render engine's previewer session types: what happens at the end of the play
 * range, the play range (media ms) and the playback progress.
 */
package com.melsatra.arvbmg.previewer;

public class BMGPreviewerSession {

    public enum EndBehaviour {
        LOOP,
        PAUSE_ON_LAST_FRAME
    }

    public static class PlayRange {
        public final long start;
        public final long end;

        public PlayRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class PlaybackProgress {
        private final double mClockTime;

        public PlaybackProgress(double clockTime) {
            mClockTime = clockTime;
        }

        /**
         * The media time played (ms).
         */
        public double getClockTime() {
            return mClockTime;
        }
    }
}
