/*
 * Checks the helpers that carry option values from a camera's reply into a cached copy. Each merge
 * call copies only the key it names, and a key the source lacks adds nothing. The cache keeps its
 * own values for keys that are never merged. The last test pins the size of the full option key
 * list and spot-checks two of its keys.
 */
package com.melsatra.sdk.camera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;

import org.junit.Test;

import java.util.HashMap;

public class OptionsHelperTest {

    @Test
    public void mergeCopiesOnlyTheGivenKey() {
        Options camera = new Options();
        camera.getValues().put("wifi_ssid", "ONE X 123");
        camera.getValues().put("storage_state-free_space", 5L);
        camera.setMute(true);
        HashMap<String, Object> cache = new HashMap<>();

        OptionsHelper.mergeOptions(cache, camera, "wifi_ssid");
        OptionsHelper.mergeOptions(cache, camera, "storage_state-free_space");
        // The source has no "no_such_key", so this call leaves the map as it was; the size of 2
        // below counts only the two real keys.
        OptionsHelper.mergeOptions(cache, camera, "no_such_key");

        assertEquals("ONE X 123", cache.get("wifi_ssid"));
        assertEquals(5L, cache.get("storage_state-free_space"));
        // Mute was set through its setter but never named in a merge, so it must not turn up in
        // the cache.
        assertFalse(cache.containsKey("mute"));
        assertEquals(2, cache.size());
    }

    @Test
    public void photoMergeCopiesWholeExposureAndTheBias() {
        PhotoOptions camera = new PhotoOptions();
        camera.setStillExposureOption(2, 800, 0.5);
        camera.setExposureBias(-1);
        PhotoOptions cache = new PhotoOptions();
        cache.setWhiteBalance(3);

        // Naming this one sub-key of the still exposure group brings across both its ISO and its
        // shutter, as the first two asserts below check.
        OptionsHelper.mergePhotoOptions(cache, camera, "still_exposure_options-program");
        OptionsHelper.mergePhotoOptions(cache, camera, "exposure_bias");

        assertEquals(800, cache.getStillExposureOptionISO());
        assertEquals(0.5, cache.getStillExposureOptionShutter(), 0);
        assertEquals(-1, cache.getExposureBias());
        // White balance was set on the cache only, and it must survive both merges untouched.
        assertEquals(3, cache.getWhiteBalance());
    }

    @Test
    public void everyKeyOfTheDriverInfoIsRequested() {
        assertEquals(64, OptionsHelper.getAllOptions().size());
        assertTrue(OptionsHelper.getAllOptions().contains("storage_state-card_state"));
        assertTrue(OptionsHelper.getAllPhotoOptions().contains("exposure_bias"));
    }
}
