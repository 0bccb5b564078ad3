package com.melsatra.sdk.ui.player.delegate;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.graphicpath.render.source.ImageAsset;
import com.melsatra.sdk.ui.player.delegate.params.IWatermarkParams;

import java.io.File;
import java.util.HashMap;

/**
 * Places the watermark picture of the params: in the bottom right corner of a frame, its width a
 * fifth of the frame's shorter side, its height in the picture's ratio, one fiftieth of that side
 * from the edges.
 */
public class WatermarkDelegate {

    private final IWatermarkParams mWatermarkParams;

    public WatermarkDelegate(IWatermarkParams watermarkParams) {
        mWatermarkParams = watermarkParams;
    }

    /**
     * On when asked for, switched on in the params and its picture exists.
     */
    public boolean isWatermarkEnabled(boolean apply) {
        String path = mWatermarkParams.getWatermarkResourcesPath();
        return apply && mWatermarkParams.isWatermarkEnabled() && path != null && new File(path).isFile();
    }

    /**
     * The "watermark" filter for a frame of the given size: the picture's path and its rectangle;
     * null when the watermark is not applied.
     */
    public ClipRenderInfo.FilterInfo getWatermarkFilterInfo(int frameWidth, int frameHeight, boolean apply) {
        if (!isWatermarkEnabled(apply)) {
            return null;
        }
        ImageAsset picture = new ImageAsset(mWatermarkParams.getWatermarkResourcesPath());
        picture.parse(256);
        HashMap<String, Object> params = new HashMap<>();
        params.put("watermark_path", picture.getPath());
        params.put("watermark_rect", getWatermarkRect(frameWidth, frameHeight, picture.getWidth(), picture.getHeight(), true));
        ClipRenderInfo.FilterInfo filterInfo = new ClipRenderInfo.FilterInfo();
        filterInfo.setFilterName("watermark");
        filterInfo.setFilterParams(params);
        return filterInfo;
    }

    /**
     * {left, top, width, height} in the frame's pixels; all 0 when not applied or the picture is
     * empty. Example: 1920x1080 and a 400x100 picture give width 216, height 54, at (1682.4,
     * 1004.4).
     */
    public float[] getWatermarkRect(int frameWidth, int frameHeight, int pictureWidth, int pictureHeight, boolean apply) {
        if (!apply || pictureWidth <= 0 || pictureHeight <= 0) {
            return new float[4];
        }
        float side = Math.min(frameWidth, frameHeight);
        float width = side / 5;
        float height = width * pictureHeight / pictureWidth;
        float margin = side / 50;
        return new float[]{frameWidth - margin - width, frameHeight - margin - height, width, height};
    }
}
