package com.melsatra.sdk.ui.player.utils;

import com.melsatra.arvbmg.exporter.ExporterClip;
import com.melsatra.arvbmg.previewer.BMGSourceClip;
import com.melsatra.sdk.ui.player.params.SpeedSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the renderer's and the exporter's clips from a clip's params.
 */
public class BMGUtils {

    /**
     * Builds and reads the caller's time scale objects.
     */
    public interface ICallback {
        Object createTimeScale(double startTimeInSrc, double endTimeInSrc, double scale);

        double getStartTimeInSrc(Object timeScale);

        double getEndTimeInSrc(Object timeScale);

        double getScale(Object timeScale);
    }

    /**
     * The playback speed of each stretch of source time, in order and without gaps: a speed
     * section plays at its speed, the rest at the clip's speed factor. They cover [trimStart,
     * trimEnd] when inTrimOnly is set, else [0, duration]; sections are cut to that range, and
     * neighbours of equal speed are joined. Example: sections 2000-4000 at 2x and 4000-5000 at 2x
     * in 0-10000 at 1x give 0-2000 at 1, 2000-5000 at 2, 5000-10000 at 1.
     */
    public static List<Object> prepareTimeScales(long duration, List<SpeedSection> sectionList, float speedFactor,
                                                 long trimStart, long trimEnd, boolean inTrimOnly, ICallback callback) {
        long start = inTrimOnly ? trimStart : 0;
        long end = inTrimOnly ? trimEnd : duration;
        List<SpeedSection> sections = new ArrayList<>(sectionList != null ? sectionList : Collections.emptyList());
        Collections.sort(sections);
        List<Object> scales = new ArrayList<>();
        long position = start;
        for (SpeedSection section : sections) {
            long sectionStart = Math.max(section.getStartTime(), position);
            long sectionEnd = Math.min(section.getEndTime(), end);
            if (sectionEnd <= sectionStart) {
                continue;
            }
            add(scales, position, sectionStart, speedFactor, callback);
            add(scales, sectionStart, sectionEnd, section.getSpeed(), callback);
            position = sectionEnd;
        }
        add(scales, position, end, speedFactor, callback);
        return scales;
    }

    private static void add(List<Object> scales, double start, double end, double scale, ICallback callback) {
        if (end <= start) {
            return;
        }
        if (!scales.isEmpty()) {
            Object last = scales.get(scales.size() - 1);
            if (callback.getScale(last) == scale && callback.getEndTimeInSrc(last) == start) {
                scales.set(scales.size() - 1, callback.createTimeScale(callback.getStartTimeInSrc(last), end, scale));
                return;
            }
        }
        scales.add(callback.createTimeScale(start, end, scale));
    }

    private static double[][] getSpeedScales(long durationMs, List<SpeedSection> sectionList, float speedFactor, long trimStart, long trimEnd, boolean trimmed) {
        List<Object> scales = prepareTimeScales(durationMs, sectionList, speedFactor, trimStart, trimEnd, trimmed, new ICallback() {
            @Override
            public Object createTimeScale(double startTimeInSrc, double endTimeInSrc, double scale) {
                return new double[]{startTimeInSrc, endTimeInSrc, scale};
            }

            @Override
            public double getStartTimeInSrc(Object timeScale) {
                return ((double[]) timeScale)[0];
            }

            @Override
            public double getEndTimeInSrc(Object timeScale) {
                return ((double[]) timeScale)[1];
            }

            @Override
            public double getScale(Object timeScale) {
                return ((double[]) timeScale)[2];
            }
        });
        return scales.toArray(new double[0][]);
    }

    /**
     * A clip for the previewer: its files and media, the trim in source time (ms), the speed of
     * each stretch, the length of the cut scene after it and its motion blur limit. A trimmed
     * clip plays its trim only; an untrimmed one plays all its source, and the player keeps to
     * the trim with a play range.
     */
    public static BMGSourceClip prepareBMGSourceClip(String[] urls, boolean isVideo, double fps, long durationMs, boolean hasAudio,
                                                     float volume, List<SpeedSection> sectionList, float speedFactor,
                                                     long trimStart, long trimEnd, long cutSceneDuration, float maxMotionBlurSpeed,
                                                     long extraInfoPos, boolean trimmed) {
        return new BMGSourceClip(urls, isVideo, fps, durationMs, hasAudio, volume, trimStart, trimEnd,
                getSpeedScales(durationMs, sectionList, speedFactor, trimStart, trimEnd, trimmed), cutSceneDuration,
                maxMotionBlurSpeed, extraInfoPos);
    }

    /**
     * Background music played from offset (ms) for the whole media.
     */
    public static BMGSourceClip prepareEntireBgmSourceClip(String url, long durationMs, long offset) {
        return new BMGSourceClip(new String[]{url}, false, 0, durationMs, true, 1, offset, durationMs,
                new double[][]{{0, durationMs, 1}}, 0, 1, 0);
    }

    /**
     * A clip for the exporter, as prepareBMGSourceClip, with its frame count.
     */
    public static ExporterClip prepareExporterClip(String[] urls, boolean isVideo, long durationMs, boolean hasAudio, float volume,
                                                   List<SpeedSection> sectionList, float speedFactor, long trimStart, long trimEnd,
                                                   long cutSceneDuration, long extraInfoPos, long frameCount, boolean trimmed) {
        return new ExporterClip(urls, isVideo, durationMs, hasAudio, volume, trimStart, trimEnd,
                getSpeedScales(durationMs, sectionList, speedFactor, trimStart, trimEnd, trimmed), cutSceneDuration,
                Float.MAX_VALUE, extraInfoPos, frameCount);
    }

    public static ExporterClip prepareBgmExporterClip(String url, long durationMs, long offset) {
        return new ExporterClip(new String[]{url}, false, durationMs, true, 1, offset, durationMs,
                new double[][]{{0, durationMs, 1}}, 0, 1, 0, 0);
    }
}
