/*
 * Keeps one function mode's photography options in a single string-keyed map, which serves as a
 * set request's payload and is filled for a get response. Each setter boxes its argument under a
 * fixed key. Each getter reads that key back through one of four typed helpers, which supply the
 * defaults and do the casts. Values go into the map as given, with no range checks.
 */
package com.melsatra.onecamera;

import java.util.HashMap;
import java.util.Map;

/**
 * The photography options of one function mode, keyed like {@link OneDriverInfo.PhotographyOptions}
 * (an exposure option is stored as its program, ISO and shutter). A request carries only the
 * options that were set on it; a getter of an absent option gives 0, false or null.
 */
public class PhotoOptions {

    /**
     * The only state. The boxed type a key holds follows from its setter: Integer for most keys,
     * Double for the two shutter keys, Boolean for the three enable flags and String for
     * manual_meter_weights.
     */
    private final HashMap<String, Object> mValues = new HashMap<>();

    public PhotoOptions() {
    }

    /**
     * The options present, by key; the camera reads a set request and fills a get response
     * through it.
     */
    public Map<String, Object> getValues() {
        // Returns the live map, not a copy, so puts and removals through it change what the
        // getters below return.
        return mValues;
    }

    /**
     * Missing key gives 0; otherwise the value is cast to Integer, so anything else stored under
     * the key throws ClassCastException.
     */
    private int i(String key) { Object v = mValues.get(key); return v == null ? 0 : (Integer) v; }
    /**
     * Same for doubles. Putting the Integer 1 under a shutter key through getValues makes the
     * shutter getter throw on the Double cast.
     */
    private double d(String key) { Object v = mValues.get(key); return v == null ? 0 : (Double) v; }
    /**
     * True only for a stored Boolean.TRUE; absent, false or non-Boolean values all give false, so
     * this helper never throws.
     */
    private boolean b(String key) { return Boolean.TRUE.equals(mValues.get(key)); }
    /**
     * Absent key gives null; a non-String value throws ClassCastException.
     */
    private String s(String key) { return (String) mValues.get(key); }

    public int getStillExposureOptionProgram() { return i("still_exposure_options-program"); }
    public int getStillExposureOptionISO() { return i("still_exposure_options-iso"); }
    public double getStillExposureOptionShutter() { return d("still_exposure_options-shutter"); }

    /**
     * Writes all three still keys together. For example, setStillExposureOption(1, 100, 0.01)
     * stores Integer 1, Integer 100 and Double 0.01, matching the casts in i and d.
     */
    public void setStillExposureOption(int program, int iso, double shutter) {
        mValues.put("still_exposure_options-program", program);
        mValues.put("still_exposure_options-iso", iso);
        mValues.put("still_exposure_options-shutter", shutter);
    }

    public int getVideoExposureOptionProgram() { return i("video_exposure_options-program"); }
    public int getVideoExposureOptionISO() { return i("video_exposure_options-iso"); }
    public double getVideoExposureOptionShutter() { return d("video_exposure_options-shutter"); }

    /**
     * The video keys are separate from the still keys, so setting one exposure leaves the other
     * untouched.
     */
    public void setVideoExposureOption(int program, int iso, double shutter) {
        mValues.put("video_exposure_options-program", program);
        mValues.put("video_exposure_options-iso", iso);
        mValues.put("video_exposure_options-shutter", shutter);
    }

    /**
     * Each pair below shares one key. An unset int reads as 0 and an unset boolean as false, so
     * only getValues().containsKey tells unset from a stored default.
     */
    public int getVideoISOTopLimit() { return i("video_iso_top_limit"); }
    public void setVideoISOTopLimit(int value) { mValues.put("video_iso_top_limit", value); }
    public int getWhiteBalance() { return i("white_balance"); }
    public void setWhiteBalance(int value) { mValues.put("white_balance", value); }
    public int getSharpness() { return i("sharpness"); }
    public void setSharpness(int value) { mValues.put("sharpness", value); }
    public int getContrast() { return i("contrast"); }
    public void setContrast(int value) { mValues.put("contrast", value); }
    public int getSaturation() { return i("saturation"); }
    public void setSaturation(int value) { mValues.put("saturation", value); }
    public int getBrightness() { return i("brightness"); }
    public void setBrightness(int value) { mValues.put("brightness", value); }
    public int getHue() { return i("hue"); }
    public void setHue(int value) { mValues.put("hue", value); }
    public int getFlicker() { return i("flicker"); }
    public void setFlicker(int value) { mValues.put("flicker", value); }
    public int getAEMeterMode() { return i("meter_mode"); }
    public void setAEMeterMode(int value) { mValues.put("meter_mode", value); }
    public String getAEManualMeterWeight() { return s("manual_meter_weights"); }
    public void setAEManualMeterWeight(String value) { mValues.put("manual_meter_weights", value); }
    public int getAEBCaptureNum() { return i("aeb_capture_num"); }
    public void setAEBCaptureNum(int value) { mValues.put("aeb_capture_num", value); }
    public int getPhotoSelfTimer() { return i("photo_self_timer"); }
    public void setPhotoSelfTimer(int value) { mValues.put("photo_self_timer", value); }
    public int getRawCaptureType() { return i("raw_capture_type"); }
    public void setRawCaptureType(int value) { mValues.put("raw_capture_type", value); }
    public boolean getLogModeEnable() { return b("log_mode_enable"); }
    public void setLogModeEnable(boolean value) { mValues.put("log_mode_enable", value); }
    public boolean getPreviewSportModeModeEnable() { return b("preview_sport_mode_enable"); }
    public void setPreviewSportModeModeEnable(boolean value) { mValues.put("preview_sport_mode_enable", value); }
    public int getPreviewSportLevel() { return i("preview_sport_level"); }
    public void setPreviewSportLevel(int value) { mValues.put("preview_sport_level", value); }
    public int getRecordDuration() { return i("record_duration"); }
    public void setRecordDuration(int value) { mValues.put("record_duration", value); }
    public boolean getPreviewMctfEnable() { return b("preview_mctf_enable"); }
    public void setPreviewMctfEnable(boolean value) { mValues.put("preview_mctf_enable", value); }
    public int getChannel() { return i("channel"); }
    public void setChannel(int value) { mValues.put("channel", value); }
    public int getExposureBias() { return i("exposure_bias"); }
    public void setExposureBias(int value) { mValues.put("exposure_bias", value); }
}
