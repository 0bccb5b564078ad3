/*
 * Stores camera options as a map from key string to a boxed value and exposes typed getters and
 * setters over it. Most setters put one entry, setVideoResolution puts three, and getWifiInfo
 * gathers four entries into one object. A getter casts the stored object to the type its key is
 * read as, so a value must be boxed to that type: Integer for int keys, Long for long keys,
 * Boolean for mute, String for text keys.
 */
package com.melsatra.onecamera;

import java.util.HashMap;
import java.util.Map;

/**
 * The camera's general options, keyed by the names in {@link OneDriverInfo.Options}. A request
 * carries only the options that were set on it; a getter of an option that is absent gives 0,
 * false or null.
 */
public class Options {

    /**
     * Holds only keys that were put; a HashMap has no set order, and one key holds one value, so a
     * second put replaces the first.
     */
    private final HashMap<String, Object> mValues = new HashMap<>();

    public Options() {
    }

    /**
     * The options present, by key; the camera reads a set request and fills a get response
     * through it.
     */
    public Map<String, Object> getValues() {
        // Returns the map itself rather than a copy, so entries put or removed through it are seen
        // by every getter here.
        return mValues;
    }

    /**
     * An absent key gives 0; a present value must be an Integer, so a Long stored under an int key
     * through getValues makes the cast throw ClassCastException.
     */
    private int i(String key) { Object v = mValues.get(key); return v == null ? 0 : (Integer) v; }
    /**
     * Same as i but casts to Long: setLocalTime(1000L) stores Long 1000 and getLocalTime gives
     * 1000, while an Integer under the key would throw.
     */
    private long l(String key) { Object v = mValues.get(key); return v == null ? 0 : (Long) v; }
    /**
     * Never throws: an absent key, a non-Boolean value or Boolean.FALSE all give false.
     */
    private boolean b(String key) { return Boolean.TRUE.equals(mValues.get(key)); }
    /**
     * Absent gives null; a non-String value throws ClassCastException.
     */
    private String s(String key) { return (String) mValues.get(key); }

    public String getUUID() { return s("uuid"); }
    public String getSN() { return s("serial_number"); }
    public String getFWVersion() { return s("firmwarerevision"); }
    public String getWifiChannelCounty() { return s("wifi_channel_country"); }
    public int getWifiStatus() { return i("wifi_status"); }
    public int getLogMode() { return i("log_mode"); }
    public String getAuthorizationID() { return s("authorization_id"); }
    /**
     * Read as long because setActiveTime stores a Long; the int cast would not accept it.
     */
    public long getActiveTime() { return l("activate_time"); }
    public int getCaptureLimitTime() { return i("capture_time_limit"); }
    public int getAccFullRange() { return i("acc_range"); }
    public int getGyroFullRange() { return i("gyro_range"); }
    public int getGyroSampleRate() { return i("gyro_sample_rate"); }
    public int getCPUType() { return i("cpu_type"); }
    public int getRemainCaptureTime() { return i("remaining_capture_time"); }
    public int getGPSTimeout() { return i("gps_timeout"); }
    public int getEVOStatusMode() { return i("evo_status_mode"); }
    public long getLocalTime() { return l("local_time"); }
    /**
     * Stored by setTimezoneSecodeFromGMT as an Integer, so it reads back through the int cast.
     */
    public int getTimezoneSecodeFromGMT() { return i("time_zone_seconds_from_gmt"); }
    public int getSubPhotoMode() { return i("photo_sub_mode"); }
    public int getSubVideoMode() { return i("video_sub_mode"); }
    public int getShutdownClickint() { return i("pressoptions-shutdown_click"); }
    public int getClickint() { return i("pressoptions-click"); }
    public int getDoubelClickint() { return i("pressoptions-doubleclick"); }
    public int getTripleClickint() { return i("pressoptions-tripleclick"); }
    public int getLongPressint() { return i("pressoptions-longpress"); }
    public int getShutdownShortPressint() { return i("pressoptions-shutdown_short_press"); }
    public String getRemoteVersion() { return s("bt_remote_version"); }
    public int getRemoteType() { return i("bt_remote_type"); }
    public int getRemainPictures() { return i("remaining_pictures"); }
    public int getSelfTimer() { return i("self_timer"); }
    public String getMediaOffset() { return s("media_offset"); }
    public String getMediaOffset3D() { return s("media_offset_3d"); }
    public String getCalibrationOffset() { return s("calibration_offset"); }
    public String getCalibrateOffset3D() { return s("calibration_offset_3d"); }
    public String getOriginOffset() { return s("origin_offset"); }
    public String getOriginOffset3D() { return s("origin_offset_3d"); }
    public int getVideoWidth() { return i("video_resolution-width"); }
    public int getVideoHeight() { return i("video_resolution-height"); }
    public int getVideoFPS() { return i("video_resolution-fps"); }
    public int getVideoBitrate() { return i("video_bitrate"); }
    public int getAudioBitrate() { return i("audio_bitrate"); }
    public int getAudioSampleRate() { return i("audio_samplerate"); }
    public int getPhotoWidth() { return i("photo_size-width"); }
    public int getPhotoHeight() { return i("photo_size-height"); }
    public int getTakeRawPicture() { return i("take_raw_picture"); }
    public int getQualitySetting() { return i("quality_setting"); }
    public boolean getMute() { return b("mute"); }
    public int getSecodStreamRes() { return i("second_stream_res"); }
    public int getAdoptionSystem() { return i("sys_adoption"); }
    public int getMCTFEnable() { return i("mctf_enable"); }
    public String getCameraType() { return s("camera_type"); }
    public int getSportModeEnable() { return i("sport_mode_enable"); }
    public int getMediaTime() { return i("media_time"); }
    public int getLensIndex() { return i("lens_index"); }
    public int getStorageCardState() { return i("storage_state-card_state"); }
    /**
     * Free and total space read as long, unlike the int card state under the same storage_state
     * prefix.
     */
    public long getStorageFreeSpace() { return l("storage_state-free_space"); }
    public long getStorageTotalSpace() { return l("storage_state-total_space"); }
    public int getBatteryStatusBatteryLevel() { return i("battery_status-battery_level"); }
    public int getBatteryStatusBatteryScale() { return i("battery_status-battery_scale"); }
    public int getBatteryStatusPowerType() { return i("battery_status-power_type"); }
    /**
     * Builds a new WifiInfo on each call from four keys; with none set it holds null ssid and
     * password and mode and channel 0.
     */
    public WifiInfo getWifiInfo() {
        return new WifiInfo(s("wifi_ssid"), s("wifi_password"), i("wifi_mode"), i("wifi_channel"));
    }

    /**
     * The long parameter is boxed to Long, matching the cast in getLocalTime.
     */
    public void setLocalTime(long localTime) { mValues.put("local_time", localTime); }
    public void setTimezoneSecodeFromGMT(int seconds) { mValues.put("time_zone_seconds_from_gmt", seconds); }
    public void setActiveTime(long activeTime) { mValues.put("activate_time", activeTime); }
    public void setAdoptionSystem(int system) { mValues.put("sys_adoption", system); }
    /**
     * Writes the same key that getTripleClickint reads.
     */
    public void setTripleint(int mode) { mValues.put("pressoptions-tripleclick", mode); }
    public void setMute(boolean mute) { mValues.put("mute", mute); }
    public void setMediaOffset(String offset) { mValues.put("media_offset", offset); }
    public void setOriginOffset(String offset) { mValues.put("origin_offset", offset); }
    public void setWifiChannelCounty(String country) { mValues.put("wifi_channel_country", country); }
    public void setAuthorizationID(String id) { mValues.put("authorization_id", id); }
    public void setRemoteVersion(String version) { mValues.put("bt_remote_version", version); }
    public void setSubVideoMode(int mode) { mValues.put("video_sub_mode", mode); }
    public void setSubPhotoMode(int mode) { mValues.put("photo_sub_mode", mode); }

    /**
     * Parameters come as fps, width, height; each lands under its own key, e.g.
     * setVideoResolution(30, 1920, 1080) gives getVideoWidth() 1920 and getVideoFPS() 30.
     */
    public void setVideoResolution(int fps, int width, int height) {
        mValues.put("video_resolution-fps", fps);
        mValues.put("video_resolution-width", width);
        mValues.put("video_resolution-height", height);
    }

    /**
     * A read-only snapshot taken by getWifiInfo; later changes to the map do not reach an existing
     * WifiInfo.
     */
    public static class WifiInfo {
        private final String mSsid;
        private final String mPwd;
        private final int mMode;
        private final int mChannel;

        public WifiInfo(String ssid, String pwd, int mode, int channel) {
            mSsid = ssid;
            mPwd = pwd;
            mMode = mode;
            mChannel = channel;
        }

        public String getSsid() { return mSsid; }
        public int getMode() { return mMode; }
        public String getPwd() { return mPwd; }
        public int getChannel() { return mChannel; }
    }
}
