/*
 * Runs the raw and hi-res panorama download jobs for a one-panorama tour and for an empty tour.
 * The first test uploads a small image with an XMP heading and builds the tour and panorama models
 * in memory pointing at it. It then schedules each job and runs it through Jobs.run by its tag,
 * the tour id plus the job's key. The checks cover the returned Result, the "true" result string
 * the job stores in the app database, the heading kept in the raw file, and the downloaded-status
 * helpers.
 */
package com.mineTro.vrcameraphone.helpers.JobManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.internal.xmp.XMPMeta;
import com.evernote.android.job.Job;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.helpers.XmpUtil;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.Jobs;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Background download of a tour's raw and hi-res panoramas through android-job, with the result stored. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void server() {
        // Starts the shared test server once for the class.
        AppDriver.server();
    }

    @Test
    public void rawAndHiResPanoramasComeDownBesideEachOther() throws Exception {
        AppDriver.signedInApp();
        File pano = folder.newFile("pano.jpg");
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "jpg", pano);
        XMPMeta meta = XmpUtil.extractOrCreateXMPMeta(pano.getPath());
        // Writes heading 77 into the XMP, so the downloaded raw copy can show that the metadata
        // survives the trip.
        meta.setPropertyDouble("http://ns.google.com/photos/1.0/panorama/", "PoseHeadingDegrees", 77);
        XmpUtil.writeXMPMeta(pano.getPath(), meta);
        // A random name under temp/ keeps runs from colliding on the shared server.
        String name = "temp/" + UUID.randomUUID() + ".jpg";
        // blockingGet waits until the upload finishes before the tour refers to the file.
        ApiRepoFactory.getVrMakerRepository().uploadPanoToGcs(name, pano).blockingGet();
        BuildingsData tour = new BuildingsData();
        tour.setObjectId("tour-" + UUID.randomUUID());
        tour.setName("Downloads");
        PanoramasData panorama = new PanoramasData();
        panorama.setObjectId("pano1");
        panorama.setCategory("Others");
        panorama.setIs720(true);
        // Raw and mobile URLs point at the same file, so both jobs fetch identical bytes.
        panorama.setRawUrl(Globals.CDN + name);
        panorama.setMobileUrl(Globals.CDN + name);
        List<PanoramasData> panoramas = Collections.singletonList(panorama);
        BaseApplication app = (BaseApplication) BaseApplication.getAppContext();

        DownloadRawPanoramaJob.scheduleJob(tour, panoramas, true);
        // The job tag is the tour id followed by the key constant; Jobs.run returns the job's
        // Result.
        assertEquals(Job.Result.SUCCESS, Jobs.run(tour.getObjectId() + DownloadRawPanoramaJob.DB_KEY_DOWNLOAD_RAWPANORAMA));
        assertEquals("true", app.getDataFromDb(tour.getObjectId() + DownloadRawPanoramaJob.DB_KEY_DOWNLOAD_RAWPANORAMA_RESULT));
        // The raw copy lands at SECOND_FOLDER/<tourId>/HighQuality/<panoramaId>_raw.jpg.
        File raw = new File(Globals.SECOND_FOLDER + tour.getObjectId() + "/HighQuality/pano1_raw.jpg");
        assertEquals(77f, FileUtils.readXmpHeadingDegree(raw), 0f);
        assertTrue(FileUtils.getBuildingRawDownloadedStatus(tour, panoramas));

        DownloadPanoramaJob.scheduleJob(tour, panoramas, true);
        // The tour is marked as downloading once the job is scheduled, and the mark is cleared
        // when the run ends.
        assertTrue(Utils.isDownloadState(tour.getObjectId()));
        assertEquals(Job.Result.SUCCESS, Jobs.run(tour.getObjectId() + DownloadPanoramaJob.DB_KEY_DOWNLOAD_PANORAMA));
        assertFalse(Utils.isDownloadState(tour.getObjectId()));
        assertEquals("true", app.getDataFromDb(tour.getObjectId() + DownloadPanoramaJob.DB_KEY_DOWNLOAD_PANORAMA_RESULT));
        assertTrue(FileUtils.getBuildingDownloadedStatus(tour, panoramas));
        // The raw file still counts as downloaded after the hi-res job, so the two downloads sit
        // side by side.
        assertTrue(FileUtils.getBuildingRawDownloadedStatus(tour, panoramas));
    }

    @Test
    public void aTourWithoutPanoramasFinishesItsRawDownload() throws Exception {
        AppDriver.signedInApp();
        BuildingsData tour = new BuildingsData();
        tour.setObjectId("tour-" + UUID.randomUUID());
        tour.setName("Empty");

        // An empty panorama list still returns SUCCESS.
        DownloadRawPanoramaJob.scheduleJob(tour, Collections.emptyList(), true);
        assertEquals(Job.Result.SUCCESS, Jobs.run(tour.getObjectId() + DownloadRawPanoramaJob.DB_KEY_DOWNLOAD_RAWPANORAMA));
    }
}
