/*
 * Feeds the camera preview into CapturePlayerView the way the shoot screen does. The test opens
 * the camera over AP, waits for it to be READY and starts the preview stream. The preview-status
 * listener then starts the player on OPENED and frees it on IDLE. Frames reach the view through a
 * shadow H.264 decoder registered with 1 MiB input and output buffers, and the test waits for
 * three decoded frames before closing the stream.
 */
package com.melsatra.sdk.ui.player.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaFormat;
import android.view.ViewGroup;

import com.melsatra.sdk.SDKApi;
import com.melsatra.sdk.camera.BaseCamera;
import com.melsatra.sdk.camera.CameraManager;
import com.melsatra.testing.MediaFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class CapturePlayerViewTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void playsCameraPreviewStreamAsTheShootScreenDoes() throws Exception {
        if (System.getProperty("vrcamera.insta.storage") == null) {
            // The property is set only when absent, so a storage folder chosen earlier in the same
            // JVM is kept.
            System.setProperty("vrcamera.insta.storage", mTmp.newFolder().getPath());
        }
        // The device's H.264 decoder: it takes whole frames and passes them on.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        SDKApi api = SDKApi.getInstance();
        api.setApplicationContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.setupActivity(Activity.class);
        CapturePlayerView view = new CapturePlayerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 200));
        api.closeCamera(SDKApi.ConnectBy.AP); // one an earlier test left open
        api.openCamera(SDKApi.ConnectBy.AP);
        // Preview is started only after this wait, which holds until the primary active camera
        // reports READY.
        MediaFiles.waitFor(() -> CameraManager.getInstance().getPrimaryActiveCamera() != null
                && CameraManager.getInstance().getPrimaryActiveCamera().getCameraStatus() == BaseCamera.CameraSyncStatus.READY);
        try {
            api.setPreviewStatusChangedListener(status -> {
                if (status == BaseCamera.PreviewStatus.OPENED) {
                    api.initPlayer(view);
                    view.play();
                } else if (status == BaseCamera.PreviewStatus.IDLE) {
                    view.destroyResources();
                }
            });
            api.startPreviewStream();
            MediaFiles.waitFor(() -> view.getDecodedFrameCount() >= 3);

            api.closePreviewStream();
            // Closing the stream moves preview to IDLE, whose branch above destroys the view's
            // resources. The count falling back to 0 and the view having no children show that
            // this happened.
            MediaFiles.waitFor(() -> view.getDecodedFrameCount() == 0);
            assertTrue(view.getChildCount() == 0);
        } finally {
            // The camera is closed even when an assert fails, because the manager is static and
            // would otherwise keep it open into the next test.
            api.closeCamera(SDKApi.ConnectBy.AP);
        }
        assertEquals(0, view.getDecodedFrameCount());
    }
}
