/*
 * Groups option key strings into two nested holders of public constants, general camera options
 * and photography options. The general keys are the ones Options stores its map entries under, and
 * each Options getter reads its key as a literal string, so changing a value here without changing
 * that literal splits the two apart.
 */
package com.melsatra.onecamera;

/**
 * The keys of the camera's options and photography options. OptionsHelper reads every String
 * constant here by reflection: the options to request are exactly these.
 */
public class OneDriverInfo {

    /**
     * Every key in this holder has a getter in the Options class, whose literals must stay equal
     * to these values; most read as int, the rest as long, boolean or String as noted below.
     */
    public static class Options {
        /**
         * Read as a String, as are the serial number, firmware revision, authorization id, remote
         * version, camera type, offset and wifi text keys.
         */
        public static final String UUID = "uuid";
        public static final String SERIAL_NUMBER = "serial_number";
        public static final String FIRMWAREREVISION = "firmwarerevision";
        /**
         * WIFI_SSID, WIFI_PASSWORD, WIFI_MODE and WIFI_CHANNEL are not read one by one:
         * Options.getWifiInfo reads all four into a new WifiInfo.
         */
        public static final String WIFI_SSID = "wifi_ssid";
        public static final String WIFI_PASSWORD = "wifi_password";
        public static final String WIFI_MODE = "wifi_mode";
        public static final String WIFI_CHANNEL = "wifi_channel";
        public static final String WIFI_CHANNEL_COUNTRY = "wifi_channel_country";
        public static final String WIFI_STATUS = "wifi_status";
        public static final String LOG_MODE = "log_mode";
        public static final String AUTHORIZATION_ID = "authorization_id";
        /**
         * Read and written as a long, like LOCAL_TIME and the two storage space keys; storing an
         * Integer under it would make the getter's Long cast fail.
         */
        public static final String ACTIVATE_TIME = "activate_time";
        public static final String CAPTURE_TIME_LIMIT = "capture_time_limit";
        public static final String ACC_RANGE = "acc_range";
        public static final String GYRO_RANGE = "gyro_range";
        public static final String GYRO_SAMPLE_RATE = "gyro_sample_rate";
        public static final String CPU_TYPE = "cpu_type";
        public static final String REMAINING_CAPTURE_TIME = "remaining_capture_time";
        public static final String GPS_TIMEOUT = "gps_timeout";
        public static final String EVO_STATUS_MODE = "evo_status_mode";
        public static final String LOCAL_TIME = "local_time";
        public static final String TIME_ZONE_SECONDS_FROM_GMT = "time_zone_seconds_from_gmt";
        public static final String PHOTO_SUB_MODE = "photo_sub_mode";
        public static final String VIDEO_SUB_MODE = "video_sub_mode";
        /**
         * The six pressoptions keys are read as ints; only the triple-click one has a setter,
         * Options.setTripleint.
         */
        public static final String PRESSOPTIONS_SHUTDOWN_CLICK = "pressoptions-shutdown_click";
        public static final String PRESSOPTIONS_CLICK = "pressoptions-click";
        public static final String PRESSOPTIONS_DOUBLECLICK = "pressoptions-doubleclick";
        public static final String PRESSOPTIONS_TRIPLECLICK = "pressoptions-tripleclick";
        public static final String PRESSOPTIONS_LONGPRESS = "pressoptions-longpress";
        public static final String PRESSOPTIONS_SHUTDOWN_SHORT_PRESS = "pressoptions-shutdown_short_press";
        public static final String BT_REMOTE_VERSION = "bt_remote_version";
        public static final String BT_REMOTE_TYPE = "bt_remote_type";
        public static final String REMAINING_PICTURES = "remaining_pictures";
        public static final String SELF_TIMER = "self_timer";
        /**
         * The six offset keys are Strings; Options can set only MEDIA_OFFSET and ORIGIN_OFFSET,
         * and the 3D and calibration ones are read-only there.
         */
        public static final String MEDIA_OFFSET = "media_offset";
        public static final String MEDIA_OFFSET_3D = "media_offset_3d";
        public static final String CALIBRATION_OFFSET = "calibration_offset";
        public static final String CALIBRATION_OFFSET_3D = "calibration_offset_3d";
        public static final String ORIGIN_OFFSET = "origin_offset";
        public static final String ORIGIN_OFFSET_3D = "origin_offset_3d";
        /**
         * The three video_resolution keys are written together by Options.setVideoResolution,
         * whose parameter order is fps, width, height.
         */
        public static final String VIDEO_RESOLUTION_WIDTH = "video_resolution-width";
        public static final String VIDEO_RESOLUTION_HEIGHT = "video_resolution-height";
        public static final String VIDEO_RESOLUTION_FPS = "video_resolution-fps";
        public static final String VIDEO_BITRATE = "video_bitrate";
        public static final String AUDIO_BITRATE = "audio_bitrate";
        public static final String AUDIO_SAMPLERATE = "audio_samplerate";
        public static final String PHOTO_SIZE_WIDTH = "photo_size-width";
        public static final String PHOTO_SIZE_HEIGHT = "photo_size-height";
        public static final String TAKE_RAW_PICTURE = "take_raw_picture";
        public static final String QUALITY_SETTING = "quality_setting";
        /**
         * The only boolean key: Options.getMute is true only when the stored value equals
         * Boolean.TRUE.
         */
        public static final String MUTE = "mute";
        public static final String SECOND_STREAM_RES = "second_stream_res";
        public static final String SYS_ADOPTION = "sys_adoption";
        public static final String MCTF_ENABLE = "mctf_enable";
        public static final String CAMERA_TYPE = "camera_type";
        public static final String SPORT_MODE_ENABLE = "sport_mode_enable";
        public static final String MEDIA_TIME = "media_time";
        public static final String LENS_INDEX = "lens_index";
        /**
         * Keys sharing a prefix before the hyphen, such as storage_state, are separate map
         * entries; card state reads as int, free and total space as long.
         */
        public static final String STORAGE_STATE_CARD_STATE = "storage_state-card_state";
        public static final String STORAGE_STATE_FREE_SPACE = "storage_state-free_space";
        public static final String STORAGE_STATE_TOTAL_SPACE = "storage_state-total_space";
        public static final String BATTERY_STATUS_BATTERY_LEVEL = "battery_status-battery_level";
        public static final String BATTERY_STATUS_BATTERY_SCALE = "battery_status-battery_scale";
        public static final String BATTERY_STATUS_POWER_TYPE = "battery_status-power_type";
    }

    /**
     * Options has no getter or setter for any key here. Several differ from a general key by a
     * prefix or suffix, for example PHOTO_SELF_TIMER against SELF_TIMER and PREVIEW_MCTF_ENABLE
     * against MCTF_ENABLE, so they name separate entries.
     */
    public static class PhotographyOptions {
        public static final String STILL_EXPOSURE_OPTIONS_PROGRAM = "still_exposure_options-program";
        public static final String VIDEO_EXPOSURE_OPTIONS_PROGRAM = "video_exposure_options-program";
        public static final String VIDEO_ISO_TOP_LIMIT = "video_iso_top_limit";
        public static final String WHITE_BALANCE = "white_balance";
        public static final String SHARPNESS = "sharpness";
        public static final String CONTRAST = "contrast";
        public static final String SATURATION = "saturation";
        public static final String BRIGHTNESS = "brightness";
        public static final String HUE = "hue";
        public static final String FLICKER = "flicker";
        public static final String METER_MODE = "meter_mode";
        public static final String MANUAL_METER_WEIGHTS = "manual_meter_weights";
        public static final String AEB_CAPTURE_NUM = "aeb_capture_num";
        public static final String PHOTO_SELF_TIMER = "photo_self_timer";
        public static final String RAW_CAPTURE_TYPE = "raw_capture_type";
        /**
         * LOG_MODE_ENABLE is a separate string from the general LOG_MODE key.
         */
        public static final String LOG_MODE_ENABLE = "log_mode_enable";
        public static final String PREVIEW_SPORT_MODE_ENABLE = "preview_sport_mode_enable";
        public static final String PREVIEW_SPORT_LEVEL = "preview_sport_level";
        public static final String RECORD_DURATION = "record_duration";
        public static final String PREVIEW_MCTF_ENABLE = "preview_mctf_enable";
        public static final String CHANNEL = "channel";
        public static final String EXPOSURE_BIAS = "exposure_bias";
    }
}
