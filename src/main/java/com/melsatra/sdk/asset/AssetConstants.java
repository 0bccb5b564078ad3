package com.melsatra.sdk.asset;

/**
 * Values and keys of a media file's extra info (the metadata block a camera writes into its
 * files).
 */
public class AssetConstants {

    public static final String KEY_OFFSET = "offset";
    public static final String KEY_ORIGINAL_OFFSET = "originalOffset";
    public static final String KEY_MEDIA_OFFSET = "mediaOffset";
    public static final String KEY_CAMERA_TYPE = "cameraType";
    public static final String KEY_SERIAL = "serial";
    public static final String KEY_FW_VERSION = "fwVersion";
    public static final String KEY_CREATION_TIME = "creationTime";
    public static final String KEY_SUB_MEDIA_TYPE = "subMediaType";
    public static final String KEY_FILE_GROUP_ID = "fileGroupId";
    public static final String KEY_FILE_GROUP_INDEX = "fileGroupIndex";
    public static final String KEY_EULER = "euler";
    public static final String KEY_GPS = "gps";
    public static final String KEY_AAA = "aaa";

    /**
     * Steps an offset went through when converted between camera models.
     */
    public enum OffsetConvertState {
        ORIGINAL,
        CONVERTED
    }

    /**
     * What kind of shot a file belongs to.
     */
    public enum SubMediaType {
        PHOTO(0),
        PHOTO_HDR(1),
        PHOTO_INTERVAL(2),
        VIDEO(10),
        VIDEO_HDR(11),
        VIDEO_TIMELAPSE(12),
        VIDEO_STATIC_TIMELAPSE(13),
        VIDEO_BULLET_TIME(14),
        VIDEO_SLOW_MOTION(15);

        private final int mValue;

        SubMediaType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
