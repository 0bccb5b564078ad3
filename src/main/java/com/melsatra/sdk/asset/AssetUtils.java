package com.melsatra.sdk.asset;

import com.melsatra.graphicpath.render.source.Asset;

import java.io.File;

/**
 * Reads and writes a parsed asset's extra info.
 */
public class AssetUtils {

    public static long getFileSize(Asset asset) {
        return new File(asset.getPath()).length();
    }

    /**
     * The creation time the extra info records, else the file's modification time (ms).
     */
    public static long getCreationTime(Asset asset) {
        String time = asset.getExtra(AssetConstants.KEY_CREATION_TIME);
        return time != null ? Long.parseLong(time) : new File(asset.getPath()).lastModified();
    }

    /**
     * Files shot together (the brackets of one HDR photo) share this identity. A file without one
     * stands alone, under its own path.
     */
    public static String getFileGroupIdentify(Asset asset) {
        String id = asset.getExtra(AssetConstants.KEY_FILE_GROUP_ID);
        return id != null ? id : asset.getPath();
    }

    /**
     * The SubMediaType value of the file, -1 if the extra info gives none.
     */
    public static int getSubMediaType(Asset asset) {
        String type = asset.getExtra(AssetConstants.KEY_SUB_MEDIA_TYPE);
        return type != null ? Integer.parseInt(type) : -1;
    }

    public static void setOffset(Asset asset, String offset) {
        asset.setExtra(AssetConstants.KEY_OFFSET, offset);
    }

    public static void setCameraType(Asset asset, String cameraType) {
        asset.setExtra(AssetConstants.KEY_CAMERA_TYPE, cameraType);
    }
}
