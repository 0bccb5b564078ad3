/*
 * Takes one photo and then goes through the file calls on it: listing, file info, extra metadata
 * written and read back, thumbnail, and delete. Every call reports through a callback, and
 * awaitResult polls until mErrorCode leaves the value 1. The test resets mErrorCode to 1 before
 * each call, so every wait ends only on that call's answer.
 */
package com.melsatra.sdk.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsatra.onecamera.cameraresponse.FileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {

    private Object mResult;
    /**
     * The value 1 marks no answer yet.
     */
    private int mErrorCode = 1;

    @After
    public void tearDown() {
        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
    }

    private void awaitResult() {
        CameraTesting.await(() -> mErrorCode != 1);
    }

    @Test
    public void filesAreListedInspectedAndDeleted() throws Exception {
        BaseCameraController camera = CameraTesting.openReady(BaseCamera.ConnectType.WIFI).getController();
        camera.startNormalCapture(1, null);
        CameraTesting.await(() -> camera.getCaptureStatus() == BaseCamera.CaptureStatus.IDLE);
        File folder = new File(CameraTesting.storage(), "DCIM/Camera01");
        // Starts from any IMG file, and the loop keeps each IMG file whose modification time is at
        // least as late, which ends on the newest picture.
        File last = folder.listFiles((dir, name) -> name.startsWith("IMG"))[0];
        for (File f : folder.listFiles()) {
            last = f.getName().startsWith("IMG") && f.lastModified() >= last.lastModified() ? f : last;
        }
        // The camera lists files as absolute uris with a leading slash.
        String uri = "/DCIM/Camera01/" + last.getName();

        camera.getFileList(1, (errorCode, uris) -> { mErrorCode = errorCode; mResult = uris; });
        awaitResult();
        assertTrue(((List<?>) mResult).contains(uri));

        mErrorCode = 1;
        camera.getFileInfoList((errorCode, infos) -> { mErrorCode = errorCode; mResult = infos; });
        awaitResult();
        // The info entry for the new picture reports the same size as the local file.
        FileInfo info = ((List<FileInfo>) mResult).stream().filter(i -> i.uri.equals(uri)).findFirst().get();
        assertEquals(last.length(), info.file_size);

        mErrorCode = 1;
        // Metadata written here is read back byte for byte below.
        camera.setFileExtraMetaData(uri, new byte[]{7, 8}, errorCode -> mErrorCode = errorCode);
        awaitResult();
        mErrorCode = 1;
        camera.getFileExtraMetaData(uri, (errorCode, data) -> { mErrorCode = errorCode; mResult = data; });
        awaitResult();
        assertArrayEquals(new byte[]{7, 8}, (byte[]) mResult);
        mErrorCode = 1;
        camera.getFileThumbnail(uri, (errorCode, data) -> { mErrorCode = errorCode; mResult = data; });
        awaitResult();
        // On this camera the thumbnail bytes equal the whole file.
        assertArrayEquals(Files.readAllBytes(last.toPath()), (byte[]) mResult);

        assertEquals(System.getProperty("vrcamera.insta.address", "192.168.42.1:80").replaceAll("^([^:]*)$", "$1:80"),
                (camera.getCameraHost() + camera.getPort()).substring("http://".length()));

        mErrorCode = 1;
        camera.deleteFileList(errorCode -> mErrorCode = errorCode, List.of(uri));
        awaitResult();
        assertEquals(0, mErrorCode);
        assertFalse(last.exists());
        mErrorCode = 1;
        // Deleting the same uri a second time reports a nonzero code.
        camera.deleteFileList(errorCode -> mErrorCode = errorCode, List.of(uri));
        awaitResult();
        assertTrue(mErrorCode != 0);
    }
}
