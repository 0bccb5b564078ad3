/*
 * Runs gyro calibration, storage formatting and the Bluetooth remote calls on a ready WIFI camera
 * and records each callback as a string in mResults. Each step waits on the size of mResults, so
 * the order of the list is the order the answers arrived.
 */
package com.melsatra.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melsatra.onecamera.cameranotification.BTPeripheral;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraMaintenanceTest {

    private final List<String> mResults = new ArrayList<>();
    /**
     * Set by the scan callback; the test waits for it to become non-null.
     */
    private BTPeripheral[] mFound;

    @After
    public void tearDown() {
        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
    }

    @Test
    public void calibrateFormatAndBluetoothRemote() {
        BaseCameraController camera = CameraTesting.openReady(BaseCamera.ConnectType.WIFI).getController();
        camera.calibrateGyro(errorCode -> mResults.add("gyro " + errorCode));
        camera.startNormalCapture(1, null);
        // The calibration runs while a photo is taken. The wait needs both the gyro answer and the
        // capture going idle.
        CameraTesting.await(() -> mResults.size() == 1 && camera.getCaptureStatus() == BaseCamera.CaptureStatus.IDLE);
        camera.formatStorage(errorCode -> mResults.add("format " + errorCode));
        CameraTesting.await(() -> mResults.size() == 2);
        assertEquals(List.of("gyro 0", "format 0"), mResults);
        // After formatting, the DCIM folder is gone from storage.
        assertFalse(new File(CameraTesting.storage(), "DCIM").exists());

        camera.setBleRemoteControllerListener(new BaseCameraController.IBleRemoteControllerListener() {
            @Override
            public void onScanResult(int errorCode, BTPeripheral[] peripherals) {
                mResults.add("scan " + errorCode);
                mFound = peripherals;
            }

            @Override
            public void onConnect(int errorCode, BTPeripheral peripheral) {
                mResults.add("connect " + errorCode);
            }

            @Override
            public void onDisconnect(int errorCode, BTPeripheral peripheral) {
                mResults.add("disconnect " + errorCode);
            }
        });
        camera.scanBleRemoteController();
        CameraTesting.await(() -> mFound != null);
        // Connects to the first remote the scan found. The remote type then matches that
        // peripheral's type.
        camera.connectBleRemoteControl(mFound[0]);
        CameraTesting.await(() -> mResults.size() == 4);
        assertEquals(mFound[0].peripheral_type, camera.getBleRemoteType());
        camera.disconnectBle(mFound[0]);
        CameraTesting.await(() -> mResults.size() == 5);
        // Entries 2 to 4 are the remote steps, after the gyro and format entries.
        assertEquals(List.of("scan 0", "connect 0", "disconnect 0"), mResults.subList(2, 5));

        // no answer for an unknown remote: the connect times out after 19 s
        camera.connectBleRemoteControl(new BTPeripheral());
        CameraTesting.await(() -> mResults.size() == 6);
        assertEquals("connect -14049", mResults.get(5));
    }
}
