/*
 * Stand-in for the render engine's description of a source: its lens offset, whether it is a
 * camera's own dual-lens format or a stitched panorama, whether it is a video, the camera's name
 * and the window it was cropped from.
 */
package com.melsatra.graphicpath.render.source;

public class AssetInfo {
    public String offset;
    public boolean isInsFormat;
    public boolean isPanoFormat;
    public boolean isVideo;
    public String captureCameraName;
    public int cropWindowSrcWidth;
    public int cropWindowSrcHeight;
    public int cropWindowDstWidth;
    public int cropWindowDstHeight;
}
