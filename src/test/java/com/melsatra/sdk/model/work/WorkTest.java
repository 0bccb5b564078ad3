/*
 * Opens media files the way the SDK does, as a PairWork that wraps a LocalWork with no camera-side
 * work, and checks what the work reports. Pictures are real JPEGs written by MediaFiles. Videos
 * are empty files whose metadata and track are registered with Robolectric's retriever and
 * extractor shadows, and extra info is appended with MediaFiles.extraInfo. Later asserts cover
 * saving edits and reopening, HDR bracket groups, which URL gets played, and how PairWork names,
 * hashes and compares itself.
 */
package com.melsatra.sdk.model.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.testing.MediaFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Turns the files into path strings and wraps them as one local work, so several files form
     * one multi-file work, as the HDR group test needs.
     */
    private static IWork open(File... files) {
        String[] urls = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = files[i].getPath();
        }
        return new PairWork(new LocalWork(urls), null);
    }

    @Test
    public void opensPictureAndReadsItsMetadata() throws Exception {
        File file = MediaFiles.jpeg(mTmp.newFile("IMG_20200315_101530_00_001.jpg"), 400, 200);
        IWork work = open(file);

        assertTrue(work.isPhoto());
        assertEquals(400, work.getWidth());
        assertEquals(200, work.getHeight());
        assertEquals(FileType.VR360, work.getFileType());
        assertTrue(work.getAssetInfo().isPanoFormat);
        assertEquals(file.length(), work.getSize());
        // The expected value is the date and time in the file name, 20200315_101530, parsed in the
        // JVM's default time zone.
        assertEquals(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse("20200315_101530").getTime(), work.getCreationTime());
        assertFalse(work.hasGyroList());
        assertEquals(ClipRenderInfo.StabilizingType.NO, work.getStabilizingType(AntiShakeMode.DEFAULT));
        assertTrue(work.loadThumbnail().length > 0);
        assertTrue(work.isThumbnailExist());
    }

    @Test
    public void readsCameraExtraInfoAndSavesEdits() throws Exception {
        File file = MediaFiles.extraInfo(MediaFiles.jpeg(mTmp.newFile("a.insp"), 300, 200), "offset", "2_1.0_1.0", "cameraType", "ONE X");
        IWork work = open(file);
        assertTrue(work.isInstaMedia());
        AssetInfo assetInfo = work.getAssetInfo();
        assertTrue(assetInfo.isInsFormat);
        assertEquals("2_1.0_1.0", assetInfo.offset);
        assertEquals(FileType.VR360, work.getFileType());

        work.setCameraType("ONE R").setSerial("S1");
        // Save writes the edits into the file; the fresh open below reads them back, and the width
        // check shows the picture is still readable afterwards.
        work.save();
        IWork reopened = open(file);
        assertEquals("ONE R", reopened.getCameraType());
        assertEquals("S1", reopened.getSerial());
        assertEquals(300, reopened.getWidth());
    }

    @Test
    public void readsVideoMetadata() throws Exception {
        File file = mTmp.newFile("VID_1.mp4");
        // The video file itself is empty. Width, height, duration and audio come only from these
        // shadow entries keyed by path, and the 30 fps comes from the track format added below.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "960");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 960);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[16]);

        IWork work = open(file);
        assertTrue(work.isVideo());
        assertEquals(10000, work.getDurationInMs());
        assertEquals(30, work.getFps(), 0);
        assertTrue(work.hasAudio());
        assertEquals(FileType.VR360, work.getFileType());
    }

    @Test
    public void pairPrefersLocalWorkAndPlaysHdrOrSeamlessResultOfPhotos() throws Exception {
        File[] brackets = new File[3];
        for (int i = 0; i < 3; i++) {
            // Three files carrying the same subMediaType extra info are opened together as one
            // work, and they make up the HDR group.
            brackets[i] = MediaFiles.extraInfo(MediaFiles.jpeg(mTmp.newFile("b" + i + ".jpg"), 40, 20), "subMediaType", "1");
        }
        IWork hdr = open(brackets);
        assertTrue(hdr.isHDRPhoto());
        // Before any result URL is set, playing the HDR group uses only its first bracket.
        assertArrayEquals(new String[]{brackets[0].getPath()}, hdr.getUrlsForPlay());
        hdr.setHDRUrl("/x/hdr.jpg");
        hdr.setSeamlessUrl("/x/seamless.jpg");
        // With both result URLs set, the HDR photo plays the HDR one rather than the seamless one.
        assertArrayEquals(new String[]{"/x/hdr.jpg"}, hdr.getUrlsForPlay());

        IWork single = open(MediaFiles.jpeg(mTmp.newFile("IMG_20200101_000000.jpg"), 40, 20));
        single.setHDRUrl("/x/hdr.jpg");
        // A single picture is not HDR even after an HDR URL is set, so it plays the seamless URL
        // instead.
        assertFalse(single.isHDROn());
        single.setSeamlessUrl("/x/seamless.jpg");
        assertArrayEquals(new String[]{"/x/seamless.jpg"}, single.getUrlsForPlay());
        assertTrue(single.getAssetInfo().isPanoFormat);
        assertNull(single.getAssetInfo().offset);

        PairWork camera = new PairWork(null, new CameraWork("http://cam", "/DCIM/IMG_20190101_000000.insp"));
        // With only a camera work present, the name is the last segment of the camera-side path.
        assertEquals("IMG_20190101_000000.insp", camera.getName());
        PairWork both = new PairWork(new LocalWork(new String[]{brackets[0].getPath()}), new CameraWork("http://cam", "/DCIM/x.insp"));
        // When both sides are present, the local file's name wins over the camera one.
        assertEquals("b0.jpg", both.getName());
        // Equal pairs hash alike, so a set holds a pair once.
        assertEquals(1, new HashSet<>(List.of(both.getWrappedLocalWork(), both.getWrappedLocalWork())).size());
        // A new PairWork built from equal camera arguments is found in the set, so equality and
        // hashing follow the wrapped content, not object identity.
        assertTrue(new HashSet<>(List.of(camera)).contains(new PairWork(null, new CameraWork("http://cam", "/DCIM/IMG_20190101_000000.insp"))));
        assertEquals(1, camera.compareTo(single));
        PairWork empty = new PairWork(null, null);
        // A pair with neither side present still answers: one empty URL and a size of -1.
        assertArrayEquals(new String[]{""}, empty.getUrlsForPlay());
        assertEquals(-1, empty.getSize());
    }
}
