/*
 * Stand-in for the render engine's video export settings: output and cut scene paths, size,
 * bitrate, frame rate, stream switches, MP4 type and metadata, codecs and x264 settings, frame
 * padding edges and the watermark. The stand-in uses the output path and the cut scene path.
 */
package com.melsatra.arvbmg.exporter;

public class BMGExportInfo {
    final String mPath;
    final String mCutScenePath;

    public BMGExportInfo(String path, String cutScenePath, int width, int height, int bitrate, int fps,
                         boolean hdr, boolean log, boolean withAudio, boolean spherical, int mp4Type, String make, String model,
                         String lensInfo, int priorityFpsNum, int priorityFpsDen, boolean useSoftwareDecoder, boolean useSoftwareEncoder,
                         String x264Preset, String x264Profile, String x264Tune, int gopSeconds, int bFrames,
                         boolean fastStart, boolean keepExtraInfo, boolean withVideo, boolean writeMetadata) {
        mPath = path;
        mCutScenePath = cutScenePath;
    }

    public void setEdgeInfo(int left, int top, int right, int bottom) {
    }

    public void setWaterMark(int x, int y, int width, int height, String path, int rotation) {
    }
}
