/*
 * Uploads a small file through UploadFileUtil right after starting and stopping an earlier upload.
 * It then waits for the listener's callback and checks that the reported index and CDN URL are
 * right and that the bytes can be read back. The listener writes its last callback into a
 * one-element array that the wait polls.
 */
package com.mineTro.vrcameraphone.helpers;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.testing.AppDriver;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

/** A file goes up through the signed URL, also after the user cancelled an earlier upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadFileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void server() {
        // Starts the shared test server once for the class.
        AppDriver.server();
    }

    @Test
    public void anUploadAfterACancelRunsAndLandsOnTheCdn() throws Exception {
        AppDriver.signedInApp();
        File file = folder.newFile("pano.jpg");
        // Seven bytes are written, which is the length checked when the file is read back from the
        // CDN.
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        String[] answer = new String[1];
        UploadFileUtil.UploadStatusListener listener = new UploadFileUtil.UploadStatusListener() {
            public void onSuccessListener(int index, String cdnUrl) {
                // Both callbacks write the same slot, so the assertion sees whichever arrived
                // last, together with its index.
                answer[0] = index + " " + cdnUrl;
            }

            public void onFailureListener(int index, String errorMsg) {
                answer[0] = index + " failed: " + errorMsg;
            }
        };
        UploadFileUtil.start(0, "temp/" + UUID.randomUUID() + ".jpg", Uri.fromFile(file), listener);
        // Stops the first upload at once, so the second start below must run despite the cancel.
        UploadFileUtil.stop();

        String name = "temp/" + UUID.randomUUID() + ".jpg";
        UploadFileUtil.start(1, name, Uri.fromFile(file), listener);
        AppDriver.await(() -> answer[0] != null);
        // Success must report index 1 and the CDN prefix followed by the object name.
        assertEquals("1 " + Globals.CDN + name, answer[0]);
        // Reads the file back over HTTP to show it really landed on the CDN.
        try (InputStream in = new URL(Globals.CDN + name).openStream()) {
            assertEquals(7, in.readAllBytes().length);
        }
    }
}
