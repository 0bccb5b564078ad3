/*
 * Drives the one-press import screen against the test server. openWithShots writes blank JPEGs
 * stamped with a location and a heading into the temp folder. It then hands the camera tab's
 * pending result back to MainActivity so the gallery opens, and recentGrid waits until the recent
 * grid holds an exact number of tiles. One test uploads the shots into a newly named tour and
 * checks the stored panorama fields and the move from .temp to .history. The other previews one
 * shot in the Unity screen, returns to the gallery and deletes the other shot after confirming.
 */
package com.mineTro.vrcameraphone.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.google.gson.JsonObject;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.testing.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** One-press import of the phone's own shots: recent tab, preview in Unity, delete, upload into a new tour. */
@RunWith(RobolectricTestRunner.class)
public class OnePressPhotoFragmentTest {
    @BeforeClass
    public static void server() {
        // Runs once before any test in the class, so the signed-in helpers below have a server to
        // talk to.
        AppDriver.server();
    }

    /** Two shots waiting in ROOT_FOLDER/.temp, stamped as the shoot screen stamps them, then the gallery. */
    static OnePressPhotoFragment openWithShots(MainActivity activity, String... names) throws Exception {
        // The latitude, longitude and 90 degree heading stamped here are what the upload test
        // later reads back as geoLongitude and poseHeadingDegrees.
        Location where = new Location("test");
        where.setLatitude(22.6273);
        where.setLongitude(120.3014);
        for (String name : names) {
            // ROOT_FOLDER/.temp is the folder the gallery lists; mkdirs covers a run where that
            // folder does not exist yet.
            File shot = new File(Globals.ROOT_FOLDER + "/.temp/", name);
            shot.getParentFile().mkdirs();
            // A blank 800x400 image has the 2:1 width-to-height ratio of an equirectangular
            // panorama.
            ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "jpg", shot);
            FileUtils.addXmpToFile(shot, where, 90f);
        }
        // The camera tab click that precedes this helper started an activity for result. Its
        // intent is passed back as the result data, so MainActivity reacts as if the shoot screen
        // had returned.
        Intent shoot = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(shoot, 318, shoot);
        // The fragment is fetched only after its screen is shown, so the caller gets the live
        // instance.
        AppDriver.awaitScreen(activity, OnePressPhotoFragment.class.getSimpleName());
        return activity.getmMyFragmentManager().getOnePressPhotoFragment();
    }

    static GridView recentGrid(OnePressPhotoFragment screen, int rows) {
        // Takes the first child fragment of the screen as the one holding the recent grid.
        GridView grid = screen.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.mGridView);
        // The listing fills in asynchronously, so this waits on the adapter instead of reading it
        // at once. Because rows must match exactly, a shot left over in .temp keeps the wait from
        // succeeding.
        AppDriver.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == rows);
        return grid;
    }

    @Test
    public void recentShotsAreSelectedAndUploadedIntoANewTour() throws Exception {
        MainActivity activity = ImportPhotoFragmentTest.signedInWithCamera();
        activity.findViewById(R.id.navi_camera).performClick();
        OnePressPhotoFragment screen = openWithShots(activity, "1_topLogo.jpg", "2_topLogo.jpg");
        recentGrid(screen, 2);
        // Nothing is clicked before this point, so the enabled flag shows that both shots arrive
        // already selected.
        AppDriver.await(() -> screen.viewModel.isEnabledUploadBtn.getValue() == Boolean.TRUE);

        screen.uploadBtn.performClick();
        // Enters the tour name in the dialog that the upload click opens.
        String name = ImportPhotoFragmentTest.nameNewTour("shots");

        List<JsonObject> panoramas = ImportPhotoFragmentTest.awaitTour(name, 2);
        for (JsonObject p : panoramas) {
            assertEquals(90, p.get("poseHeadingDegrees").getAsInt());
            assertEquals(120.3014, p.get("geoLongitude").getAsDouble(), 1e-4);
            assertTrue(p.get("isTopLogo").getAsBoolean());
        }
        // With indices 0 and 1 in either order the sum is 1, so the two panoramas got distinct
        // slots whatever order the server returns them in.
        assertEquals(1, panoramas.get(0).get("index").getAsInt() + panoramas.get(1).get("index").getAsInt());
        // After the upload a shot moves out of .temp and into .history.
        AppDriver.await(() -> new File(Globals.ROOT_FOLDER + "/.history/1_topLogo.jpg").isFile());
        assertFalse(new File(Globals.ROOT_FOLDER + "/.temp/1_topLogo.jpg").exists());
    }

    @Test
    public void aShotIsPreviewedInUnityAndAnotherDeleted() throws Exception {
        MainActivity activity = ImportPhotoFragmentTest.signedInWithCamera();
        activity.findViewById(R.id.navi_camera).performClick();
        OnePressPhotoFragment screen = openWithShots(activity, "keep.jpg", "drop.jpg");
        GridView grid = recentGrid(screen, 2);
        // Clears the preselection, so the later checkbox click selects only the shot to delete.
        screen.deselect.performClick();
        ListAdapter adapter = grid.getAdapter();
        // Grid order is not fixed, so this finds keep.jpg's position. For example, if item 0 is
        // drop.jpg then keep is 1 and the delete below targets position 0.
        int keep = ((ImageListArrayAdapter) adapter).getItem(0).getFileName().equals("keep.jpg") ? 0 : 1;

        // A tap on the tile itself, not its checkbox, opens the Unity preview.
        grid.performItemClick(null, keep, keep);
        AppDriver.awaitScreen(activity, UnityFragment.class.getSimpleName());
        // UnityFragment keeps the raw source path, a separate preview file and the flow name in
        // statics, which is what is checked here.
        assertTrue(UnityFragment.previewRawPath.endsWith("/.temp/keep.jpg"));
        assertTrue(new File(UnityFragment.previewPath).isFile());
        assertEquals("create", UnityFragment.unityDataModel.getFlow());

        // Switches back to the existing gallery screen, so the adapter captured above is still the
        // one in use.
        activity.switchContent(UnityFragment.class.getSimpleName(), OnePressPhotoFragment.class.getSimpleName(), false);
        AppDriver.awaitScreen(activity, OnePressPhotoFragment.class.getSimpleName());
        // Position 1 - keep is the other shot; its checkbox view selects it for deletion.
        adapter.getView(1 - keep, null, grid).findViewById(R.id.emptyCheckView).performClick();
        screen.delete.performClick();
        // Deletion happens only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> !new File(Globals.ROOT_FOLDER + "/.temp/drop.jpg").exists());
        assertTrue(new File(Globals.ROOT_FOLDER + "/.temp/keep.jpg").isFile());
    }
}
