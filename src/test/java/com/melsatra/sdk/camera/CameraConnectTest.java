/*
 * Connects a camera over WIFI and USB through CameraTesting and CameraManager and checks what the
 * controller reports once it is ready. The first test registers on the default EventBus, so each
 * CameraStatusChangedEvent appends the camera's sync status in order. tearDown unregisters and
 * destroys both connection types so no camera outlives its test.
 */
package com.melsatra.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsatra.sdk.event.CameraStatusChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraConnectTest {

    private final List<BaseCamera.CameraSyncStatus> mStatuses = new ArrayList<>();

    @Subscribe
    public void onCameraStatusChanged(CameraStatusChangedEvent event) {
        mStatuses.add(event.getBaseCamera().getCameraStatus());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.USB);
    }

    @Test
    public void wifiConnectSyncsOptionsToReadyAndDisconnects() {
        EventBus.getDefault().register(this);
        BaseCamera camera = CameraTesting.openReady(BaseCamera.ConnectType.WIFI);

        // Connecting passes through GET_SN and SYNCING_OPTIONS before READY, and each step is
        // posted once.
        assertEquals(List.of(BaseCamera.CameraSyncStatus.GET_SN, BaseCamera.CameraSyncStatus.SYNCING_OPTIONS,
                BaseCamera.CameraSyncStatus.READY), mStatuses);
        assertTrue(camera.getController() instanceof OneXCameraController);
        assertEquals("Insta360 One2", camera.getCameraType());
        assertTrue(camera.getController().getSerial().startsWith("IXE"));
        assertEquals(100, camera.getController().getBatteryLevel());
        assertTrue(camera.getController().getStorageFreeSpace() > 0);
        // Timelapse parameters for mode 2 come from the options synced at connect time.
        assertEquals(1000, camera.getController().getTimelapseParams(2).mIntervalMs);

        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
        // Destroying the camera posts a last IDLE and removes it as the primary active camera.
        assertEquals(BaseCamera.CameraSyncStatus.IDLE, mStatuses.get(mStatuses.size() - 1));
        assertNull(CameraManager.getInstance().getPrimaryActiveCamera());
    }

    @Test
    public void usbConnectUsesTheForwardedLocalPort() {
        BaseCamera camera = CameraTesting.openReady(BaseCamera.ConnectType.USB);

        assertEquals(BaseCamera.ConnectType.USB, camera.getController().getConnectType());
        // The host ends in a colon with no port; the port is kept separately.
        assertEquals("http://127.0.0.1:", camera.getCameraHost());
        String address = System.getProperty("vrcamera.insta.address", "");
        assertEquals(address.matches(".*:\\d+") ? Integer.parseInt(address.replaceAll(".*:", "")) : 80, camera.getPort());
    }
}
