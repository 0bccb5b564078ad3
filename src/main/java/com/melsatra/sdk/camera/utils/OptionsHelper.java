/*
 * Builds lists of option key strings by reflecting over the String constants of two OneDriverInfo
 * nested classes, and copies one named setting at a time from a source options object into a
 * target. mergeOptions writes into a plain key-to-value HashMap, while mergePhotoOptions changes a
 * PhotoOptions object through its setters. Both choose their work by switching on a key string and
 * ignore keys they don't list. No state is kept between calls, so the static methods can be called
 * in any order.
 */
package com.melsatra.sdk.camera.utils;

import com.melsatra.onecamera.OneDriverInfo;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * option字段管理工具类
 */
public class OptionsHelper {

    /**
     * Returns the value of each String-typed field declared on OneDriverInfo.Options, read with a
     * null receiver as a static field; fields of other types are skipped. The order follows
     * getDeclaredFields, which Java leaves unspecified, so callers should not rely on it. A new
     * list is built on each call.
     */
    public static ArrayList<String> getAllOptions() {
        ArrayList<String> keyList = new ArrayList<>();
        Field[] fields = OneDriverInfo.Options.class.getDeclaredFields();
        for(Field field : fields) {
            // The match is on the exact type, so a field declared as Object or CharSequence is not
            // collected even if it holds a string.
            if (field.getType().equals(String.class)) {
                try {
                    // Private fields are not made accessible first, so reading one throws here.
                    // Its stack trace is printed and the field is left out, and the loop goes on,
                    // so the list can come back shorter instead of the call failing.
                    keyList.add((String) field.get(null));
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return keyList;
    }

    /**
     * Same reflection and skip rules as getAllOptions, applied to OneDriverInfo.PhotographyOptions
     * instead, again returning a fresh list.
     */
    public static ArrayList<String> getAllPhotoOptions() {
        ArrayList<String> keyList = new ArrayList<>();
        Field[] fields = OneDriverInfo.PhotographyOptions.class.getDeclaredFields();
        for(Field field : fields) {
            if (field.getType().equals(String.class)) {
                try {
                    keyList.add((String) field.get(null));
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return keyList;
    }

    /**
     * Copies the single value named by key from constructOption into targetOption, under that same
     * key; put replaces any value already stored there. Matching is on exact, case-sensitive
     * strings, so an unlisted or misspelled key leaves the map unchanged, and a null key makes the
     * switch throw NullPointerException. Keys with a hyphen, such as video_resolution-width, name
     * one part of a grouped setting and map to one flat getter. Call it once per key to merge
     * several settings.
     */
    public static void mergeOptions(HashMap<String, Object> targetOption, Options constructOption, String key) {
        switch (key) {
            // Each case stores the getter's result as returned, with no conversion or null check;
            // primitives are boxed, so readers of the map must cast back to the getter's type.
            case "uuid":
                targetOption.put(key, constructOption.getUUID());
                break;
            case "serial_number":
                targetOption.put(key, constructOption.getSN());
                break;
            case "firmwarerevision":
                targetOption.put(key, constructOption.getFWVersion());
                break;
            // The next four keys all go through getWifiInfo(), each taking one field of the
            // returned object. The channel country and Wi-Fi status keys further down use direct
            // getters on Options instead.
            case "wifi_ssid":
                targetOption.put(key, constructOption.getWifiInfo().getSsid());
                break;
            case "wifi_password":
                targetOption.put(key, constructOption.getWifiInfo().getPwd());
                break;
            case "wifi_mode":
                targetOption.put(key, constructOption.getWifiInfo().getMode());
                break;
            case "wifi_channel":
                targetOption.put(key, constructOption.getWifiInfo().getChannel());
                break;
            case "wifi_channel_country":
                targetOption.put(key, constructOption.getWifiChannelCounty());
                break;
            case "wifi_status":
                targetOption.put(key, constructOption.getWifiStatus());
                break;
            case "log_mode":
                targetOption.put(key, constructOption.getLogMode());
                break;
            case "authorization_id":
                targetOption.put(key, constructOption.getAuthorizationID());
                break;
            case "activate_time":
                targetOption.put(key, constructOption.getActiveTime());
                break;
            case "capture_time_limit":
                targetOption.put(key, constructOption.getCaptureLimitTime());
                break;
            case "acc_range":
                targetOption.put(key, constructOption.getAccFullRange());
                break;
            case "gyro_range":
                targetOption.put(key, constructOption.getGyroFullRange());
                break;
            case "gyro_sample_rate":
                targetOption.put(key, constructOption.getGyroSampleRate());
                break;
            case "cpu_type":
                targetOption.put(key, constructOption.getCPUType());
                break;
            case "remaining_capture_time":
                targetOption.put(key, constructOption.getRemainCaptureTime());
                break;
            case "gps_timeout":
                targetOption.put(key, constructOption.getGPSTimeout());
                break;
            case "evo_status_mode":
                targetOption.put(key, constructOption.getEVOStatusMode());
                break;
            // Local time and the timezone offset in seconds from GMT are kept as two separate
            // entries; nothing here combines them.
            case "local_time":
                targetOption.put(key, constructOption.getLocalTime());
                break;
            case "time_zone_seconds_from_gmt":
                targetOption.put(key, constructOption.getTimezoneSecodeFromGMT());
                break;
            case "photo_sub_mode":
                targetOption.put(key, constructOption.getSubPhotoMode());
                break;
            case "video_sub_mode":
                targetOption.put(key, constructOption.getSubVideoMode());
                break;
            // The six pressoptions- keys each store one button-press setting as its own entry, so
            // a caller wanting all of them must merge each key separately.
            case "pressoptions-shutdown_click":
                targetOption.put(key, constructOption.getShutdownClickint());
                break;
            case "pressoptions-click":
                targetOption.put(key, constructOption.getClickint());
                break;
            case "pressoptions-doubleclick":
                targetOption.put(key, constructOption.getDoubelClickint());
                break;
            case "pressoptions-tripleclick":
                targetOption.put(key, constructOption.getTripleClickint());
                break;
            case "pressoptions-longpress":
                targetOption.put(key, constructOption.getLongPressint());
                break;
            case "pressoptions-shutdown_short_press":
                targetOption.put(key, constructOption.getShutdownShortPressint());
                break;
            case "bt_remote_version":
                targetOption.put(key, constructOption.getRemoteVersion());
                break;
            case "bt_remote_type":
                targetOption.put(key, constructOption.getRemoteType());
                break;
            case "remaining_pictures":
                targetOption.put(key, constructOption.getRemainPictures());
                break;
            case "self_timer":
                targetOption.put(key, constructOption.getSelfTimer());
                break;
            // Offsets come in plain and _3d pairs with separate getters, so merging one key of a
            // pair does not bring the other along.
            case "media_offset":
                targetOption.put(key, constructOption.getMediaOffset());
                break;
            case "media_offset_3d":
                targetOption.put(key, constructOption.getMediaOffset3D());
                break;
            case "calibration_offset":
                targetOption.put(key, constructOption.getCalibrationOffset());
                break;
            case "calibration_offset_3d":
                targetOption.put(key, constructOption.getCalibrateOffset3D());
                break;
            case "origin_offset":
                targetOption.put(key, constructOption.getOriginOffset());
                break;
            case "origin_offset_3d":
                targetOption.put(key, constructOption.getOriginOffset3D());
                break;
            // One resolution is split into separate width, height and fps entries, one key each.
            case "video_resolution-width":
                targetOption.put(key, constructOption.getVideoWidth());
                break;
            case "video_resolution-height":
                targetOption.put(key, constructOption.getVideoHeight());
                break;
            case "video_resolution-fps":
                targetOption.put(key, constructOption.getVideoFPS());
                break;
            case "video_bitrate":
                targetOption.put(key, constructOption.getVideoBitrate());
                break;
            case "audio_bitrate":
                targetOption.put(key, constructOption.getAudioBitrate());
                break;
            case "audio_samplerate":
                targetOption.put(key, constructOption.getAudioSampleRate());
                break;
            // Photo size is split the same way, into separate width and height entries.
            case "photo_size-width":
                targetOption.put(key, constructOption.getPhotoWidth());
                break;
            case "photo_size-height":
                targetOption.put(key, constructOption.getPhotoHeight());
                break;
            case "take_raw_picture":
                targetOption.put(key, constructOption.getTakeRawPicture());
                break;
            case "quality_setting":
                targetOption.put(key, constructOption.getQualitySetting());
                break;
            case "mute":
                targetOption.put(key, constructOption.getMute());
                break;
            case "second_stream_res":
                targetOption.put(key, constructOption.getSecodStreamRes());
                break;
            case "sys_adoption":
                targetOption.put(key, constructOption.getAdoptionSystem());
                break;
            case "mctf_enable":
                targetOption.put(key, constructOption.getMCTFEnable());
                break;
            case "camera_type":
                targetOption.put(key, constructOption.getCameraType());
                break;
            case "sport_mode_enable":
                targetOption.put(key, constructOption.getSportModeEnable());
                break;
            case "media_time":
                targetOption.put(key, constructOption.getMediaTime());
                break;
            case "lens_index":
                targetOption.put(key, constructOption.getLensIndex());
                break;
            // Storage and battery follow the same hyphenated pattern: each part is its own key and
            // its own map entry.
            case "storage_state-card_state":
                targetOption.put(key, constructOption.getStorageCardState());
                break;
            case "storage_state-free_space":
                targetOption.put(key, constructOption.getStorageFreeSpace());
                break;
            case "storage_state-total_space":
                targetOption.put(key, constructOption.getStorageTotalSpace());
                break;
            case "battery_status-battery_level":
                targetOption.put(key, constructOption.getBatteryStatusBatteryLevel());
                break;
            case "battery_status-battery_scale":
                targetOption.put(key, constructOption.getBatteryStatusBatteryScale());
                break;
            case "battery_status-power_type":
                targetOption.put(key, constructOption.getBatteryStatusPowerType());
                break;
        }
    }


    /**
     * Copies the one photo setting named by key from constructOption into targetOption through the
     * matching setter, so the target is changed in place and not replaced. As in mergeOptions,
     * matching is exact, an unlisted key does nothing, and a null key throws NullPointerException.
     */
    public static void mergePhotoOptions(PhotoOptions targetOption, PhotoOptions constructOption, String key) {
        switch (key) {
            case "still_exposure_options-program":
                // This one key copies three values: the still exposure program, ISO and shutter
                // are read from the source and set together in a single call.
                targetOption.setStillExposureOption(constructOption.getStillExposureOptionProgram(), constructOption.getStillExposureOptionISO(), constructOption.getStillExposureOptionShutter());
                break;
            case "video_exposure_options-program":
                // Video exposure works like the still case, carrying program, ISO and shutter
                // together under the single -program key.
                targetOption.setVideoExposureOption(constructOption.getVideoExposureOptionProgram(), constructOption.getVideoExposureOptionISO(), constructOption.getVideoExposureOptionShutter());
                break;
            case "video_iso_top_limit":
                // Each case from here on copies one getter into its matching setter, one value per
                // key.
                targetOption.setVideoISOTopLimit(constructOption.getVideoISOTopLimit());
                break;
            case "exposure_bias":
                targetOption.setExposureBias(constructOption.getExposureBias());
                break;
            case "white_balance":
                targetOption.setWhiteBalance(constructOption.getWhiteBalance());
                break;
            case "sharpness":
                targetOption.setSharpness(constructOption.getSharpness());
                break;
            case "contrast":
                targetOption.setContrast(constructOption.getContrast());
                break;
            case "saturation":
                targetOption.setSaturation(constructOption.getSaturation());
                break;
            case "brightness":
                targetOption.setBrightness(constructOption.getBrightness());
                break;
            case "hue":
                targetOption.setHue(constructOption.getHue());
                break;
            case "flicker":
                targetOption.setFlicker(constructOption.getFlicker());
                break;
            case "meter_mode":
                // Key names and accessor names differ in places, such as meter_mode with the
                // AEMeterMode pair and manual_meter_weights with the AEManualMeterWeight pair, so
                // search by key string, not by accessor name, when adding or changing a case.
                targetOption.setAEMeterMode(constructOption.getAEMeterMode());
                break;
            case "manual_meter_weights":
                targetOption.setAEManualMeterWeight(constructOption.getAEManualMeterWeight());
                break;
            // No range check happens here, so whatever value the source holds reaches the setter
            // unchanged.
            case "aeb_capture_num":
                targetOption.setAEBCaptureNum(constructOption.getAEBCaptureNum());
                break;
            case "photo_self_timer":
                targetOption.setPhotoSelfTimer(constructOption.getPhotoSelfTimer());
                break;
            case "raw_capture_type":
                targetOption.setRawCaptureType(constructOption.getRawCaptureType());
                break;
            case "log_mode_enable":
                targetOption.setLogModeEnable(constructOption.getLogModeEnable());
                break;
            case "preview_sport_mode_enable":
                targetOption.setPreviewSportModeModeEnable(constructOption.getPreviewSportModeModeEnable());
                break;
            case "preview_sport_level":
                targetOption.setPreviewSportLevel(constructOption.getPreviewSportLevel());
                break;
            case "record_duration":
                targetOption.setRecordDuration(constructOption.getRecordDuration());
                break;
            case "preview_mctf_enable":
                targetOption.setPreviewMctfEnable(constructOption.getPreviewMctfEnable());
                break;
            // Being last, this case ends where the switch closes. A case added after it must have
            // a break placed before it, or control would fall through into the new case.
            case "channel":
                targetOption.setChannel(constructOption.getChannel());
        }
    }

}
