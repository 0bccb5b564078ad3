/*
 * Changes video and photo options on a ready WIFI camera and reads them back from the camera. The
 * setters update the cached values at once, and syncOptions and syncPhotoOptions ask the camera
 * again and refresh that cache.
 */
package com.melsatra.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.sdk.camera.setting.VideoResolution;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraOptionsTest {

    @After
    public void tearDown() {
        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
    }

    @Test
    public void optionsAndPhotoOptionsChangeOnTheCamera() {
        BaseCameraController camera = CameraTesting.openReady(BaseCamera.ConnectType.WIFI).getController();
        // The synced default video width is 3840.
        assertEquals(3840, camera.getVideoResolution().mWidth);

        camera.setMute(true);
        camera.setVideoResolution(new VideoResolution(24, 5760, 2880));
        camera.setExposureEV(1, 2);
        // The cache already shows the new value before any read-back.
        assertTrue(camera.isMute());
        // read back from the camera into the cache
        boolean[] done = new boolean[2];
        // A key such as "video_resolution-width" names one field inside an option.
        camera.syncOptions(Arrays.asList("mute", "video_resolution-width"), (errorCode, options) -> done[0] = errorCode == 0);
        CameraTesting.await(() -> done[0]);
        assertTrue(camera.isMute());
        assertEquals(5760, camera.getVideoResolution().mWidth);

        // The white-balance and exposure changes are grouped between begin and commit and sent on
        // commit.
        camera.beginOptionsTransaction();
        camera.setWhiteBalance(1, 4);
        camera.setExposureOptions(1, 1, 400, 0.01, false);
        camera.commitOptionsTransaction();
        PhotoOptions[] read = new PhotoOptions[1];
        // The exposure bias of 2 read here was set through setExposureEV before the transaction,
        // so it was not lost by it.
        camera.syncPhotoOptions(1, Arrays.asList("white_balance", "still_exposure_options-program", "exposure_bias"),
                (errorCode, photoOptions) -> read[0] = photoOptions);
        CameraTesting.await(() -> read[0] != null);
        assertEquals(4, read[0].getWhiteBalance());
        assertEquals(400, read[0].getStillExposureOptionISO());
        assertEquals(2, read[0].getExposureBias());
        // The 400 given to setExposureOptions comes back as the still ISO, both from the camera
        // and from the cache.
        assertEquals(400, camera.getISO(1, false));
        assertEquals(2, camera.getExposureEV(1));
    }
}
