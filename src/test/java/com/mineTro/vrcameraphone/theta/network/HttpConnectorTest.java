package com.mineTro.vrcameraphone.theta.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;

import com.mineTro.vrcameraphone.theta.view.MJpegInputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import standin.server.StandInServer;

/** The camera client against the stand-in THETA: a picture's whole life, the live preview, the error answers. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {
    /**
     * Each test gets its own empty folder for the downloaded image, so nothing carries over
     * between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        StandInServer.ensureStarted();
    }

    /**
     * Keeps what the callbacks reported. The assertions right after each call rely on the
     * callbacks having run before that call returned.
     */
    static class Events implements HttpEventListener {
        String newFile, error;
        boolean completed;

        @Override
        public void onCheckStatus(boolean newStatus) {
        }

        @Override
        public void onObjectChanged(String latestObjectId) {
            newFile = latestObjectId;
        }

        @Override
        public void onCompleted() {
            completed = true;
        }

        @Override
        public void onError(String errorMessage) {
            error = errorMessage;
        }
    }

    private static HttpConnector theta() {
        return new HttpConnector(System.getProperty("vrcamera.theta.address"));
    }

    /**
     * Scans the camera's whole list for the id. A null result means the file is absent, which the
     * deletion check depends on.
     */
    private static ImageInfo find(HttpConnector camera, String fileId) throws Exception {
        for (ImageInfo info : camera.getList()) {
            if (info.getFileId().equals(fileId)) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void takesListsDownloadsAndDeletesAPicture() throws Exception {
        HttpConnector camera = theta();
        Location here = new Location("test");
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        Events shot = new Events();

        assertEquals(HttpConnector.ShootResult.SUCCESS, camera.takePicture(true, here, shot));
        assertTrue(shot.completed);
        assertNull(shot.error);

        ImageInfo taken = find(camera, shot.newFile);
        assertEquals(ImageInfo.FILE_FORMAT_CODE_EXIF_JPEG, taken.getFileFormat());
        assertTrue(taken.getFileSize() > 0);
        assertNotNull(camera.getThumb(taken.getFileId()));
        // The size from the list must match the bytes written, so a download cut short fails the
        // assertion below.
        File file = camera.getImageForInsta(taken.getFileId(), folder.getRoot().getPath(), "raw_" + taken.getFileName());
        assertEquals(taken.getFileSize(), file.length());
        float[] position = new float[2];
        // getLatLong fills position with latitude and then longitude. The 1e-4 degree tolerance
        // allows for rounding once the position is stored in EXIF.
        assertTrue(new ExifInterface(file.getPath()).getLatLong(position));
        assertEquals(25.0330, position[0], 1e-4);
        assertEquals(121.5654, position[1], 1e-4);

        Events deleted = new Events();
        camera.deleteFile(taken.getFileId(), deleted);
        assertTrue(deleted.completed);
        assertNull(find(camera, taken.getFileId()));
    }

    @Test
    public void livePreviewIsReadFrameByFrame() throws Exception {
        try (MJpegInputStream stream = new MJpegInputStream(theta().getLivePreview())) {
            Bitmap first = stream.readMJpegFrame();
            Bitmap second = stream.readMJpegFrame();
            // A 640 by 320 frame is expected. Checking the width of one frame and the height of
            // the other confirms that both were decoded.
            assertEquals(640, first.getWidth());
            assertEquals(320, second.getHeight());
        }
    }

    @Test
    public void errorAnswersReachTheListener() throws Exception {
        Events missing = new Events();
        // The error text is expected to begin with the camera's error code for a file id it does
        // not hold.
        theta().deleteFile("http://" + System.getProperty("vrcamera.theta.address") + "/files/R9999999.JPG", missing);
        assertFalse(missing.completed);
        assertTrue(missing.error, missing.error.startsWith("invalidParameterValue"));

        // No camera answers at this loopback port. takePicture is expected to report a
        // disconnected camera, while getList and getLivePreview throw.
        HttpConnector away = new HttpConnector("127.0.0.1:1");
        Events shot = new Events();
        assertEquals(HttpConnector.ShootResult.FAIL_CAMERA_DISCONNECTED, away.takePicture(false, null, shot));
        assertNotNull(shot.error);
        assertFalse(shot.completed);
        assertThrows(IOException.class, away::getList);
        assertThrows(IOException.class, away::getLivePreview);
    }
}
