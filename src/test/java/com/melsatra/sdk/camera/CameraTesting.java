package com.melsatra.sdk.camera;

import static org.junit.Assert.fail;

import android.os.Looper;

import com.melsatra.sdk.util.ApplicationContextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Opens the stand-in camera through CameraManager and lets time pass until things happen.
 */
final class CameraTesting {

    private CameraTesting() {
    }

    static void setUpSdk() {
        if (System.getProperty("vrcamera.insta.storage") == null) {
            File storage = new File(System.getProperty("java.io.tmpdir"), "insta-test-" + ProcessHandle.current().pid());
            System.setProperty("vrcamera.insta.storage", storage.getPath());
        }
        ApplicationContextUtils.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    static File storage() {
        return new File(System.getProperty("vrcamera.insta.storage"));
    }

    /**
     * Lets the main looper run, 50 ms of clock at a time, until the condition holds.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    static BaseCamera openReady(BaseCamera.ConnectType connectType) {
        setUpSdk();
        // a camera that an earlier test left open (Robolectric keeps statics per sandbox) is closed first
        CameraManager.getInstance().destroyCamera(connectType);
        CameraManager.getInstance().tryOpenCamera(connectType);
        await(() -> CameraManager.getInstance().getPrimaryActiveCamera() != null
                && CameraManager.getInstance().getPrimaryActiveCamera().getCameraStatus() == BaseCamera.CameraSyncStatus.READY);
        return CameraManager.getInstance().getPrimaryActiveCamera();
    }
}
