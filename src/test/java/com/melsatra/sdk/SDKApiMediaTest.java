/*
 * Drives SDKApi's resolvePathList, getWorkByUrl, generate, exportImage and exportVideo on small
 * files created in a temporary folder. Robolectric runs in native graphics mode, so Bitmap
 * encoding and decoding yield real pixels that the tests compare with a tolerance. The
 * asynchronous calls report through Result, and await hands its done check to MediaFiles.waitFor
 * before the events are asserted. ImageToImageTask is built directly to check cancellation.
 */
package com.melsatra.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.melsatra.arvbmg.hdr.HdrResult;
import com.melsatra.sdk.export.SimpleExportImageParams;
import com.melsatra.sdk.export.task.toimage.ImageToImageTask;
import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.ui.player.image.SimpleImageParams;
import com.melsatra.sdk.ui.player.video.VideoPlayerViewTest;
import com.melsatra.testing.MediaFiles;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDKApiMediaTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * SDKApi is a shared singleton; setUp gives it the application context before each test.
     */
    private final SDKApi mApi = SDKApi.getInstance();

    @Before
    public void setUp() {
        mApi.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Records what a generate or an export reports: "ok", "fail <code>" and the last progress.
     */
    static class Result implements SDKApi.IGenerateResult, SDKApi.IOperationResult {
        /**
         * Tests compare the whole list, so ["ok"] also fails if success is reported twice or a
         * failure follows it.
         */
        final List<String> mEvents = new ArrayList<>();
        float mProgress;
        HdrResult mHdrResult;

        /**
         * Only the HDR generate path delivers an HdrResult; it is kept for the HDR_RGB checks.
         */
        public synchronized void onSuccess(HdrResult hdrResult) {
            mHdrResult = hdrResult;
            mEvents.add("ok");
        }

        public synchronized void onSuccess() {
            mEvents.add("ok");
        }

        public synchronized void onProgress(float progress) {
            mProgress = progress;
        }

        public synchronized void onFail(int errorCode) {
            mEvents.add("fail " + errorCode);
        }

        /**
         * Progress alone never ends the wait; only a success or failure event does.
         */
        synchronized boolean done() {
            return !mEvents.isEmpty();
        }
    }

    private static Result await(Result result) throws InterruptedException {
        // Returns the same Result so calls can be chained into assertions.
        MediaFiles.waitFor(result::done);
        return result;
    }

    @Test
    public void resolvesHdrBracketsIntoOneWork() throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three 40x20 .insp JPEGs carry subMediaType "1" and the same fileGroupId "g1", and
            // are expected to resolve into one HDR work.
            paths.add(MediaFiles.extraInfo(MediaFiles.jpeg(mTmp.newFile("IMG_" + i + ".insp"), 40, 20), "subMediaType", "1", "fileGroupId", "g1").getPath());
        }
        String single = MediaFiles.jpeg(mTmp.newFile("one.jpg"), 40, 20).getPath();
        String text = mTmp.newFile("notes.txt").getPath();
        paths.add(single);
        paths.add(text);

        Map<String, IWork> works = mApi.resolvePathList(paths);
        // Keys keep the input order, including the text file, which maps to null.
        assertEquals(paths, new ArrayList<>(works.keySet()));
        IWork hdr = works.get(paths.get(0));
        assertArrayEquals(paths.subList(0, 3).toArray(), hdr.getUrls());
        // The first and third paths map to the very same work object, not to equal copies.
        assertSame(hdr, works.get(paths.get(2)));
        assertArrayEquals(new String[]{single}, works.get(single).getUrls());
        assertNull(works.get(text));

        // a group of two is no HDR work: each file gets a work of its own
        List<String> pair = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            pair.add(MediaFiles.extraInfo(MediaFiles.jpeg(mTmp.newFile("PAIR_" + i + ".insp"), 40, 20), "subMediaType", "1", "fileGroupId", "g2").getPath());
        }
        Map<String, IWork> pairWorks = mApi.resolvePathList(pair);
        assertArrayEquals(new String[]{pair.get(0)}, pairWorks.get(pair.get(0)).getUrls());
        assertArrayEquals(new String[]{pair.get(1)}, pairWorks.get(pair.get(1)).getUrls());
    }

    @Test
    public void generatesCopyAndSeamlessPanorama() throws Exception {
        File picture = MediaFiles.jpeg(mTmp.newFile("pano.jpg"), 360, 180);
        IWork work = mApi.getWorkByUrl(new String[]{picture.getPath()});
        File copy = new File(mTmp.getRoot(), "copy.jpg");
        // With HDRType.NONE and seamless off, the output is a byte-for-byte copy of the source.
        assertEquals(Arrays.asList("ok"), await(generate(work, SDKApi.HDRType.NONE, false, copy)).mEvents);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(copy.toPath()));

        File seamless = new File(mTmp.getRoot(), "seamless.jpg");
        assertEquals(Arrays.asList("ok"), await(generate(work, SDKApi.HDRType.NONE, true, seamless)).mEvents);
        assertTrue(work.isSeamlessOn());
        Bitmap result = BitmapFactory.decodeFile(seamless.getPath());
        // With seamless on, the red of column 0 and column 359 on the middle row (y 90) must agree
        // within 30, so the left and right edges meet.
        assertEquals(Color.red(result.getPixel(0, 90)), Color.red(result.getPixel(359, 90)), 30);
    }

    @Test
    public void mergesHdrBracketsIntoFileAndRgb() throws Exception {
        String[] paths = new String[3];
        int[] greys = {20, 128, 240};
        // Three flat grey 64x32 brackets (20, 128 and 240) are saved as quality-95 JPEGs and
        // tagged subMediaType "1" with no group id; getWorkByUrl then binds them into one work
        // explicitly.
        for (int i = 0; i < 3; i++) {
            Bitmap bracket = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            bracket.eraseColor(Color.rgb(greys[i], greys[i], greys[i]));
            File file = mTmp.newFile("IMG_" + i + ".jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bracket.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            paths[i] = MediaFiles.extraInfo(file, "subMediaType", "1").getPath();
        }
        IWork work = mApi.getWorkByUrl(paths);
        File hdr = new File(mTmp.getRoot(), "hdr.jpg");
        assertEquals(Arrays.asList("ok"), await(generate(work, SDKApi.HDRType.HDR, false, hdr)).mEvents);
        // After the merge, the work plays the merged file instead of the brackets.
        assertArrayEquals(new String[]{hdr.getPath()}, work.getUrlsForPlay());
        // The merged grey is expected near the middle bracket, 128 within 10.
        assertEquals(128, Color.red(BitmapFactory.decodeFile(hdr.getPath()).getPixel(10, 10)), 10);

        // HDR_RGB reports pixels in the HdrResult: its width matches the 64-pixel brackets, and
        // the first rgb byte, read unsigned, is about 128.
        Result rgb = await(generate(work, SDKApi.HDRType.HDR_RGB, false, hdr));
        assertEquals(64, rgb.mHdrResult.width);
        assertEquals(128, rgb.mHdrResult.rgb[0] & 0xff, 10);
    }

    /**
     * Returns before the work finishes; callers wrap the result in await.
     */
    private Result generate(IWork work, SDKApi.HDRType type, boolean seamless, File out) {
        Result result = new Result();
        mApi.generate(work, type, seamless, out.getPath(), result);
        return result;
    }

    @Test
    public void exportsPictureFlatAndAsView() throws Exception {
        IWork work = mApi.getWorkByUrl(new String[]{MediaFiles.jpeg(mTmp.newFile("pano.jpg"), 360, 180).getPath()});
        File flat = new File(mTmp.getRoot(), "flat.jpg");
        Result result = new Result();
        mApi.exportImage(work, flat.getPath(), SDKApi.ExportMode.PANORAMA, 200, 100, 90, 0, 0, 0, result);
        assertEquals(Arrays.asList("ok"), await(result).mEvents);
        // Progress must end at exactly 1.
        assertEquals(1f, result.mProgress, 0);
        Bitmap bitmap = BitmapFactory.decodeFile(flat.getPath());
        assertEquals(200, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // Red is expected near 255 / 4 = 63 (integer division), within 12.
        assertEquals(255 / 4, Color.red(bitmap.getPixel(50, 50)), 12);

        File view = new File(mTmp.getRoot(), "view.jpg");
        result = new Result();
        mApi.exportImage(work, view.getPath(), SDKApi.ExportMode.SPHERE, 160, 90, 60, 0, Math.PI / 2, 0, result);
        assertEquals(Arrays.asList("ok"), await(result).mEvents);
        bitmap = BitmapFactory.decodeFile(view.getPath());
        assertEquals(160, bitmap.getWidth());
        // The SPHERE view's centre pixel (80, 45) is expected to have the same red as the flat
        // export's pixel (50, 50).
        assertEquals(255 / 4, Color.red(bitmap.getPixel(80, 45)), 12);

        result = new Result();
        // gone.jpg is never created, so the export must fail with code -1.
        mApi.exportImage(mApi.getWorkByUrl(new String[]{new File(mTmp.getRoot(), "gone.jpg").getPath()}), view.getPath(),
                SDKApi.ExportMode.PANORAMA, 20, 10, 90, 0, 0, 0, result);
        assertEquals(Arrays.asList("fail -1"), await(result).mEvents);
        // view.jpg had been written by the SPHERE export just before, so this shows that the
        // failing export also removes an existing file at its output path.
        assertTrue(!view.exists());
    }

    @Test
    public void cancelledPictureExportReportsCancel() throws Exception {
        IWork work = mApi.getWorkByUrl(new String[]{MediaFiles.jpeg(mTmp.newFile("pano.jpg"), 36, 18).getPath()});
        SimpleExportImageParams params = new SimpleExportImageParams();
        params.setPath(new File(mTmp.getRoot(), "out.jpg").getPath());
        List<String> events = new ArrayList<>();
        ImageToImageTask task = new ImageToImageTask(1, new SimpleImageParams(work), params, new com.melsatra.sdk.export.IExportListener() {
            public void onProgress(int taskId, float progress) {
            }

            public void onFileSizeChanged(int taskId, String localPath, long size) {
            }

            public void onComplete(int taskId) {
                events.add("complete");
            }

            public void onError(int taskId, int errorType, String errorMessage) {
                events.add("error");
            }

            public void onCancel(int taskId) {
                events.add("cancel");
            }
        });
        // The task is stopped before it starts, so startExport reports only onCancel. The list is
        // checked without waiting, which relies on that call reaching the listener before
        // startExport returns.
        task.stopExport();
        task.startExport();
        assertEquals(Arrays.asList("cancel"), events);
    }

    @Test
    public void exportsVideo() throws Exception {
        IWork work = mApi.getWorkByUrl(new String[]{VideoPlayerViewTest.video(mTmp.newFile("VID_1.mp4")).getPath()});
        File out = new File(mTmp.getRoot(), "out.mp4");
        Result result = new Result();
        // Asks for a 720x360 PANORAMA video; the output must be non-empty and progress must end at
        // exactly 1.
        mApi.exportVideo(work, out.getPath(), SDKApi.ExportMode.PANORAMA, 720, 360, 4000000, 30, result);
        assertEquals(Arrays.asList("ok"), await(result).mEvents);
        assertTrue(out.length() > 0);
        assertEquals(1f, result.mProgress, 0);

        result = new Result();
        mApi.exportVideo(mApi.getWorkByUrl(new String[]{new File(mTmp.getRoot(), "gone.mp4").getPath()}), out.getPath(),
                SDKApi.ExportMode.PANORAMA, 720, 360, 4000000, 30, result);
        assertEquals(Arrays.asList("fail -1"), await(result).mEvents);
        // out.mp4 was written by the successful export above, so its absence shows that the
        // failing export deletes it.
        assertTrue(!out.exists());
    }
}
