/*
 * Writes a heading and a location into a blank JPEG through FileUtils and reads them back through
 * both the EXIF and XMP readers. The test also checks the panorama fields that the stamp adds. A
 * second test checks that a heading present only in XMP survives the extra stamping calls, and
 * that a file without metadata reads as heading 0.
 */
package com.mineTro.vrcameraphone.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.adobe.internal.xmp.XMPMeta;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The heading and position that a panorama carries in EXIF and XMP, as the uploads read them. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaMetadataTest {
    /**
     * XMP namespace of the panorama properties read and written below.
     */
    private static final String PANO = "http://ns.google.com/photos/1.0/panorama/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File panorama() throws Exception {
        File file = folder.newFile("pano.jpg");
        // Each call makes a fresh blank 400x200 JPEG with no metadata.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void headingAndPositionGoIntoExifAndXmp() throws Exception {
        File file = panorama();
        Location where = new Location("test");
        where.setLatitude(-33.86882);
        where.setLongitude(-70.12345);

        FileUtils.addXmpToFile(file, where, 123.5f);

        Location read = FileUtils.getLocationFromFile(file);
        assertEquals(-33.86882, read.getLatitude(), 1e-5);
        assertEquals(-70.12345, read.getLongitude(), 1e-5);
        assertEquals(123.5f, FileUtils.getHeadingFromFile(file), 0f);
        // The same 123.5 comes back from both the EXIF reader and the XMP reader.
        assertEquals(123.5f, FileUtils.readXmpHeadingDegree(file), 0f);
        XMPMeta meta = XmpUtil.extractOrCreateXMPMeta(file.getPath());
        assertEquals("equirectangular", meta.getPropertyString(PANO, "ProjectionType"));
        // FullPanoWidthPixels equals the image's 400 pixel width.
        assertEquals(400, (int) meta.getPropertyInteger(PANO, "FullPanoWidthPixels"));
        assertTrue(ImageProcessUtil.is720FromFilePath(file.getPath()));
    }

    @Test
    public void anXmpOnlyHeadingSurvivesTheStreetViewStamp() throws Exception {
        File file = panorama();
        XMPMeta meta = XmpUtil.extractOrCreateXMPMeta(file.getPath());
        // Only the XMP carries heading 42; there is no EXIF heading.
        meta.setPropertyDouble(PANO, "PoseHeadingDegrees", 42);
        assertTrue(XmpUtil.writeXMPMeta(file.getPath(), meta));

        FileUtils.addXmpToFile(file);
        // Neither stamping call may replace the XMP heading with a default, so 42 must remain.
        FileUtils.addExifHeadingToXMP(file);

        assertEquals(42f, FileUtils.getHeadingFromFile(file), 0f);
        assertEquals(42f, FileUtils.readXmpHeadingDegree(file), 0f);
        // An empty file reads as heading 0 instead of failing.
        assertEquals(0f, FileUtils.getHeadingFromFile(folder.newFile("empty.jpg")), 0f);
    }
}
