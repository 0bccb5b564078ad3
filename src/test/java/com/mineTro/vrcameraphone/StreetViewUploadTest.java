/*
 * Publishes one panorama of a new tour to Street View and reads it back from the service. The test
 * builds the panorama itself: a 600 by 300 JPEG whose XMP carries a position and a 135 degree
 * heading, uploaded to cloud storage and registered on a new tour through the repository.
 * GoogleAPIHelper.uploadToStreetView then opens PanoramaSelectFragment for that tour. Posting
 * needs the raw files on the device, so the download job runs after the first post, and a post
 * with an unreadable raw file is shown to fail before the real one. The Google account comes from
 * a system property holding a random access token, which also authorises reading the photos back.
 */
package com.mineTro.vrcameraphone;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.GoogleAPIHelper;
import com.mineTro.vrcameraphone.helpers.JobManager.DownloadRawPanoramaJob;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.Jobs;
import com.mineTro.vrcameraphone.testing.Tours;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Street View upload of a tour's panoramas: raw files fetched first, then each one with its heading and position. */
@RunWith(RobolectricTestRunner.class)
public class StreetViewUploadTest {
    /**
     * Gives each test a fresh folder for the JPEG and removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    @Test
    public void panoramasArePublishedWithTheirHeading() throws Exception {
        // A random token per run sets this run's account apart, and the same token authorises the
        // read at the end.
        String token = "sv-" + UUID.randomUUID();
        System.setProperty("vrcamera.google.account", "{\"email\":\"me@example.com\",\"accessToken\":\"" + token + "\"}");
        MainActivity activity = AppDriver.signedInApp();
        File shot = folder.newFile("shot.jpg");
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        Location where = new Location("test");
        where.setLatitude(24.1477);
        where.setLongitude(120.6736);
        // The heading and position go into the file's XMP and are also set on the panorama below,
        // with the same values: 135 degrees at one point.
        FileUtils.addXmpToFile(shot, where, 135f);
        // The random name under temp/ is the storage key; the CDN address plus this key becomes
        // the panorama's raw URL.
        String name = "temp/" + UUID.randomUUID() + ".jpg";
        ApiRepoFactory.getVrMakerRepository().uploadPanoToGcs(name, shot).blockingGet();
        BuildingsData data = new BuildingsData();
        data.setName("street-" + UUID.randomUUID());
        data.setObjectId(Tours.tour(data.getName()));
        PanoramasParameters panorama = new PanoramasParameters();
        panorama.setRawUrl(Globals.CDN + name);
        panorama.setCompassDegree(135f);
        panorama.setGeo_latitude(where.getLatitude());
        panorama.setGeo_longitude(where.getLongitude());
        ApiRepoFactory.getVrMakerRepository().createPanorama(data.getObjectId(), Collections.singletonList(panorama)).blockingGet();

        Buildings tour = new Buildings();
        tour.setData(data);
        Bundle bundle = new Bundle();
        bundle.putSerializable(Buildings.class.getSimpleName(), tour);
        // fromFragment names the screen the app returns to after posting, which the test waits for
        // later.
        bundle.putString("fromFragment", "MainTabFragment");
        bundle.putString("shareType", "googleStreetView");
        new GoogleAPIHelper(activity).uploadToStreetView(bundle);
        AppDriver.awaitScreen(activity, PanoramaSelectFragment.class.getSimpleName());
        PanoramaSelectFragment select = (PanoramaSelectFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PanoramaSelectFragment.class.getSimpleName());
        // The list fills in later; one entry is expected, the panorama created above.
        AppDriver.await(() -> select.listData.size() == 1);

        select.onOptionsItemSelected(new RoboMenuItem(R.id.selectAll));
        // Posting needs the raw files, so Jobs.run then runs the download job under its key, the
        // tour's objectId followed by the download key.
        select.onOptionsItemSelected(new RoboMenuItem(R.id.post));
        Jobs.run(data.getObjectId() + DownloadRawPanoramaJob.DB_KEY_DOWNLOAD_RAWPANORAMA);

        // a raw file that can't be read counts as failed: the post ends with its message
        File raw = new File(Utils.getLocalAbsolutePathFromFirebaseModel(tour, select.listData.get(0).getData()));
        // Replacing the file with a directory of the same name keeps its path but makes it
        // unreadable; the bytes are kept so that the file can be put back.
        byte[] bytes = Files.readAllBytes(raw.toPath());
        raw.delete();
        raw.mkdir();
        select.onOptionsItemSelected(new RoboMenuItem(R.id.post));
        AppDriver.await(() -> activity.getString(R.string.post_share_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The directory is removed before the saved bytes are written back, so the last post finds
        // the original file.
        raw.delete();
        Files.write(raw.toPath(), bytes);

        select.onOptionsItemSelected(new RoboMenuItem(R.id.post));
        AppDriver.awaitScreen(activity, "MainTabFragment");

        // Lists the photos published for the token's account, with the API key from Globals.
        HttpURLConnection photos = (HttpURLConnection) new URL(Globals.STREETVIEW_URL + "/v1/photos?key=" + Globals.GOOGLE_API_KEY).openConnection();
        photos.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = photos.getInputStream()) {
            JsonArray published = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("photos");
            JsonObject pose = published.get(0).getAsJsonObject().getAsJsonObject("pose");
            // The heading sent to Street View must be 135, and the latitude must match within
            // 1e-4.
            assertEquals(135, pose.get("heading").getAsInt());
            assertEquals(24.1477, pose.getAsJsonObject("latLngPair").get("latitude").getAsDouble(), 1e-4);
        }
        // Clears the account property so that later starts in the same JVM do not use it.
        System.clearProperty("vrcamera.google.account");
    }
}
