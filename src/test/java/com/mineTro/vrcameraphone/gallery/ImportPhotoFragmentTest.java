/*
 * Drives the import flow from 360 cameras reached at their network addresses. Pictures are taken
 * through HttpConnector, and the app's shoot screen is answered so that ImportPhotoFragment opens
 * in that camera's display type. Pictures are then ticked in its grid, downloaded on done and
 * uploaded once the user continues. Helpers find a tour by name in the server's firebase
 * buildings, read its panoramas' data and name a new tour in the naming dialog. The first test
 * imports two pictures into a new tour, and the second adds to an existing tour under a
 * one-panorama limit.
 */
package com.mineTro.vrcameraphone.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.Tours;
import com.mineTro.vrcameraphone.theta.network.HttpConnector;
import com.mineTro.vrcameraphone.theta.network.HttpEventListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Import from the THETA and the ONE X over their Wi-Fi: list, thumbnails, pick, download, upload. */
@RunWith(RobolectricTestRunner.class)
public class ImportPhotoFragmentTest {
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    /** The id of the tour with this name on the server. */
    static String tourNamed(String name) {
        JsonElement tours = Tours.firebase("buildings");
        // Goes through every building entry, or through none when the buildings node is not an
        // object. The first entry whose data name equals the name gives its key, and otherwise the
        // result is null.
        for (Map.Entry<String, JsonElement> e : tours.isJsonObject() ? tours.getAsJsonObject().entrySet() : new JsonObject().entrySet()) {
            JsonElement data = e.getValue().getAsJsonObject().get("data");
            if (data != null && name.equals(data.getAsJsonObject().get("name").getAsString())) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The data of the tour's panoramas on the server. */
    static List<JsonObject> panoramasOf(String tourId) {
        List<JsonObject> data = new ArrayList<>();
        // A null tour id, or a Panoramas node that is not an object, gives an empty list.
        // Otherwise each key is looked up under panoramas for its data.
        JsonElement ids = tourId == null ? null : Tours.firebase("buildings/" + tourId + "/Panoramas");
        if (ids != null && ids.isJsonObject()) {
            for (String id : ids.getAsJsonObject().keySet()) {
                data.add(Tours.firebase("panoramas/" + id + "/data").getAsJsonObject());
            }
        }
        return data;
    }

    /** Waits until the named tour holds n panoramas; answers their data. */
    static List<JsonObject> awaitTour(String name, int n) {
        // The tour is looked up by name again on every check, since it may not exist yet at first.
        AppDriver.await(() -> panoramasOf(tourNamed(name)).size() == n);
        return panoramasOf(tourNamed(name));
    }

    /** Names the new tour in the naming dialog that shows: the prefix and a random part; answers the name. */
    static String nameNewTour(String prefix) {
        Dialog naming = ShadowAlertDialog.getLatestDialog();
        // The 8-character slice of a random UUID keeps each name unique, so tourNamed finds only
        // this tour.
        String name = prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
        ((EditText) naming.findViewById(R.id.editText5)).setText(name);
        naming.findViewById(R.id.namingChange).performClick();
        return name;
    }

    /** Takes a picture on the camera at the address; answers its file id. */
    static String shoot(String address) {
        // A fixed location, against which the first test checks each uploaded panorama's
        // geoLatitude.
        Location here = new Location("test");
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        // A one-element array lets the anonymous listener set the result. It is read after
        // takePicture returns, so it holds an id only if onObjectChanged ran before then.
        String[] file = new String[1];
        new HttpConnector(address).takePicture(false, here, new HttpEventListener() {
            public void onCheckStatus(boolean newStatus) {
            }

            public void onObjectChanged(String latestObjectId) {
                file[0] = latestObjectId;
            }

            public void onCompleted() {
            }

            public void onError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        return file[0];
    }

    /** The shoot screen that the app started, left by its gallery button in a camera's mode. */
    static ImportPhotoFragment openImport(MainActivity activity, int displayType) {
        // Takes the intent the app started for the shoot screen and sets the display type on its
        // model. It then returns the intent as a result with code 318 and the model as an extra.
        Intent shoot = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddPanoramaModel model = (AddPanoramaModel) shoot.getSerializableExtra(AddPanoramaModel.class.getSimpleName());
        model.setDisplayType(displayType);
        shadowOf(activity).receiveResult(shoot, 318, new Intent().putExtra(AddPanoramaModel.class.getSimpleName(), model));
        AppDriver.awaitScreen(activity, ImportPhotoFragment.class.getSimpleName());
        return activity.getmMyFragmentManager().getmImportPhotoFragment();
    }

    static MainActivity signedInWithCamera() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The profile's plan must be loaded, since the second test changes its per-tour setting.
        AppDriver.await(() -> UserData.profile.getPlan() != null);
        // Drops intents started during sign-in, so openImport takes the one started by the camera
        // button or the add item.
        AppDriver.clearStarted(activity);
        return activity;
    }

    /** Ticks the grid's pictures with these file ids, as a tap on each one's check area does. */
    static void pick(ImportPhotoFragment screen, List<String> fileIds) {
        GridView grid = screen.gridView;
        // Waits until the adapter has at least as many items as ids to pick. It then ticks every
        // item whose file id is in the list by clicking its emptyCheckView.
        AppDriver.await(() -> screen.adapter != null && screen.adapter.getCount() >= fileIds.size());
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            if (fileIds.contains(screen.adapter.getItem(i).getFileId())) {
                screen.adapter.getView(i, null, grid).findViewById(R.id.emptyCheckView).performClick();
            }
        }
    }

    @Test
    public void thetaPicturesGoIntoANewTourOnceThePhoneIsOnline() throws Exception {
        MainActivity activity = signedInWithCamera();
        List<String> taken = new ArrayList<>();
        taken.add(shoot(Globals.THETA_ADDRESS));
        taken.add(shoot(Globals.THETA_ADDRESS));
        // The navigation camera button starts the shoot screen that openImport answers.
        activity.findViewById(R.id.navi_camera).performClick();
        ImportPhotoFragment screen = openImport(activity, AddPanoramaModel.DISPLAY_THETA);

        pick(screen, taken);
        assertEquals(2, screen.adapter.getSelectRows().size());
        assertTrue(screen.adapter.getItem(0).getThumbnail().length > 0);
        // Done downloads the picks, and the await requires the Wi-Fi switch frame to show. Each
        // file must then be in the .preview folder, named raw_ plus the part of its id after the
        // last slash.
        screen.getDone().performClick();
        AppDriver.await(() -> AppDriver.shown(screen.switchWifiConnectionFrameLayout));
        for (String fileId : taken) {
            assertTrue(new File(Globals.ROOT_FOLDER + "/.preview/raw_" + fileId.substring(fileId.lastIndexOf('/') + 1)).isFile());
        }

        // Continue leads to the naming dialog for a new tour.
        screen.getView().findViewById(R.id.importPhoto_continue).performClick();
        String name = nameNewTour("theta");

        AppDriver.awaitScreen(activity, "MainTabFragment");
        // Uploads go to the CDN temp folder and carry the shot's latitude and the Others category.
        // The two panoramas take indexes 0 and 1, which sum to 1.
        List<JsonObject> panoramas = awaitTour(name, 2);
        int indexes = 0;
        for (JsonObject p : panoramas) {
            assertTrue(p.get("rawUrl").getAsString().startsWith(Globals.CDN + "temp/"));
            assertEquals(25.0330, p.get("geoLatitude").getAsDouble(), 1e-4);
            assertEquals("Others", p.get("category").getAsString());
            indexes += p.get("index").getAsInt();
        }
        assertEquals(0 + 1, indexes);
    }

    @Test
    public void oneXPicturesAreAddedBelowTheTourAndThePlanLimitHolds() throws Exception {
        MainActivity activity = signedInWithCamera();
        // A Buildings object made locally for an existing server tour is passed in the bundle to
        // open its detail directly.
        BuildingsData data = new BuildingsData();
        data.setName("onex-" + UUID.randomUUID());
        data.setObjectId(Tours.tour(data.getName()));
        List<String> taken = new ArrayList<>();
        taken.add(shoot(Globals.INSTA_ADDRESS));
        taken.add(shoot(Globals.INSTA_ADDRESS));
        Buildings tour = new Buildings();
        tour.setData(data);
        Bundle bundle = new Bundle();
        bundle.putSerializable(Buildings.class.getSimpleName(), tour);
        activity.switchContent("MainTabFragment", "BuildingDetailFragment", false, bundle);
        AppDriver.awaitScreen(activity, "BuildingDetailFragment");
        // Lowers the per-tour limit to 1 before add is chosen, so the second pick is refused with
        // the limit toast.
        UserData.profile.getPlan().getCustomSetting().setPanoramasNumberPerLiveTour(1);
        activity.getmMyFragmentManager().getmBuildingDetailFragment().onOptionsItemSelected(new RoboMenuItem(R.id.add));
        ImportPhotoFragment screen = openImport(activity, AddPanoramaModel.DISPLAY_INSTA);

        pick(screen, taken);
        // Only one of the two picks stays selected.
        assertEquals(1, screen.adapter.getSelectRows().size());
        assertEquals(activity.getString(R.string.err_upload_panorama_limit), ShadowToast.getTextOfLatestToast());
        screen.getDone().performClick();
        AppDriver.await(() -> AppDriver.shown(screen.switchWifiConnectionFrameLayout));
        screen.getView().findViewById(R.id.importPhoto_continue).performClick();

        AppDriver.await(() -> panoramasOf(data.getObjectId()).size() == 1);
        // The one panorama added to the existing tour is stored with index -1.
        assertEquals(-1, panoramasOf(data.getObjectId()).get(0).get("index").getAsInt());
    }
}
