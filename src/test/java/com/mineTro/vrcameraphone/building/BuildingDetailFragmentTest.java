/*
 * Drives the signed-in app through a tour's detail screen and its copy, delete, group, edit, add
 * and preview flows under Robolectric. Tours and panoramas are created on the test server with
 * Tours, and the results are read back from its firebase data. openDetail finds a tour's row by id
 * and opens its detail, while listOf and longPress reach into a fragment's list and its long-press
 * menu. Each test signs in fresh and creates its own tours, so the tour counts passed to
 * openDetail are those made in that test.
 */
package com.mineTro.vrcameraphone.building;

import static com.mineTro.vrcameraphone.testing.AppDriver.await;
import static com.mineTro.vrcameraphone.testing.AppDriver.awaitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mineTro.vrcameraphone.FirebaseUIFragmentBuildingBase;
import com.mineTro.vrcameraphone.FirebaseUIFragmentGroupBase;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.CustomCategoryUtil;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.model.firebase.Panoramas;
import com.mineTro.vrcameraphone.shoot.ShootActivity;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.Tours;
import com.unity3d.player.UnityPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/** A tour's detail and edit screens, reached from the tour list after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class BuildingDetailFragmentTest {
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    /** Signs in with the tours ready and opens the detail of the tour with the id. */
    static BuildingDetailFragment openDetail(MainActivity activity, String id, int tours) {
        MainTabFragment tab = activity.getmMyFragmentManager().getMainTabFragment();
        // The await condition requires the adapter to hold exactly this many tours, so the caller
        // must pass the count of every tour it created.
        await(() -> tab.getBuildingFragment().mAdapter.getCount() == tours);
        ListView list = tab.getBuildingFragment().getListView();
        int position = 0;
        while (!tab.getBuildingFragment().mAdapter.getItem(position).getData().getObjectId().equals(id)) position++;
        // Adapter positions leave out header views while the list's item positions include them,
        // so the header count is added.
        list.performItemClick(null, position + list.getHeaderViewsCount(), 0);
        awaitScreen(activity, BuildingDetailFragment.class.getSimpleName());
        return activity.getmMyFragmentManager().getmBuildingDetailFragment();
    }

    /**
     * Looks the id up in the fragment's root view, so the fragment's view must already be created.
     */
    static ListView listOf(androidx.fragment.app.Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    static void longPress(BuildingDetailFragment detail, int position, int choice) {
        ListView list = listOf(detail, R.id.listView);
        // Calls the long-click listener directly with position as both the position and the id,
        // then clicks item number choice in the alert it opened. In these tests 0 leads to the
        // copy screen and 1 to a delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void detailListsPanoramasCopiesAndDeletesThemAssignsGroupsAndDeletesTheTour() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        String source = Tours.tour("Source");
        String target = Tours.tour("Target");
        // Tours.panoramas takes a start index and a count, so these three get indexes 0, 1 and 2.
        String[] panos = Tours.panoramas(source, 0, 3);
        JsonObject group = Tours.call("POST", "api/v2/properties", "{\"name\":\"Street\"}").getAsJsonObject();
        // Two tours exist now, so openDetail waits for both to be listed.
        BuildingDetailFragment detail = openDetail(activity, source, 2);
        await(() -> detail.getPanoramaListData().size() == 3);
        // The detail list must follow index order: panos[0] first and panos[2] last.
        assertEquals(panos[0], detail.getPanoramaListData().get(0).getObjectId());
        assertEquals(panos[2], detail.getPanoramaListData().get(2).getObjectId());
        assertEquals(source, detail.building.getData().getObjectId());

        longPress(detail, 1, 0);
        awaitScreen(activity, BuildingDetailCopyPanoFragment.class.getSimpleName());
        BuildingDetailCopyPanoFragment copy = (BuildingDetailCopyPanoFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BuildingDetailCopyPanoFragment.class.getSimpleName());
        ListView tours = listOf(copy, R.id.listView);
        // Picks row 0 when the copy list's first item is the target tour, and row 1 otherwise.
        tours.performItemClick(null, target.equals(copy.mAdapter.getItem(0).getData().getObjectId()) ? 0 : 1, 0);
        awaitScreen(activity, BuildingDetailFragment.class.getSimpleName());
        // The copy is done once the shared building list shows the target with exactly one
        // panorama.
        await(() -> FirebaseUIFragmentBuildingBase.listBuildings.stream()
                .anyMatch(b -> b.getData().getObjectId().equals(target) && b.getPanoramas().size() == 1));

        // Long-presses the same row and chooses delete, then confirms, after which panos[1] must
        // be gone from the list.
        longPress(detail, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> detail.getPanoramaListData().size() == 2);
        assertFalse(detail.getPanoramaListData().stream().anyMatch(p -> p.getObjectId().equals(panos[1])));

        shadowOf(activity).clickMenuItem(R.id.group);
        awaitScreen(activity, BuildingDetailGroupFragment.class.getSimpleName());
        BuildingDetailGroupFragment groups = activity.getmMyFragmentManager().getBuildingDetailGroupFragment();
        // The POST above made the only group. Clicking it assigns the source tour, which then
        // appears as a key in the group's Buildings map.
        await(() -> groups.mAdapter.getCount() == 1);
        listOf(groups, R.id.listView).performItemClick(null, 0, 0);
        await(() -> FirebaseUIFragmentGroupBase.listGroups.get(0).getBuildings() != null
                && FirebaseUIFragmentGroupBase.listGroups.get(0).getBuildings().containsKey(source));
        // The group's row shows its check view once the tour belongs to the group.
        assertEquals(android.view.View.VISIBLE, groups.mAdapter.getView(0, null, null).findViewById(R.id.check).getVisibility());
        activity.onBackPressed();
        awaitScreen(activity, BuildingDetailFragment.class.getSimpleName());

        // Deleting the tour returns to the main tab. The server must then drop the building node
        // and the tour's entry under the group's Buildings.
        shadowOf(activity).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitScreen(activity, MainTabFragment.class.getSimpleName());
        assertTrue(Tours.firebase("buildings/" + source).isJsonNull());
        assertFalse(Tours.firebase("properties/" + group.get("objectId").getAsString() + "/Buildings/" + source).isJsonPrimitive());
    }

    @Test
    public void editRenamesReordersSetsCategoriesAndDeletesThroughTheServer() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        String id = Tours.tour("Old name");
        String[] panos = Tours.panoramas(id, 0, 3);
        BuildingDetailFragment detail = openDetail(activity, id, 1);
        await(() -> detail.getPanoramaListData().size() == 3);
        shadowOf(activity).clickMenuItem(R.id.edit);
        awaitScreen(activity, BuildingEditInfoFragment.class.getSimpleName());
        BuildingEditInfoFragment edit = activity.getmMyFragmentManager().getBuildingEditInfoFragment();
        await(() -> edit.panoramaEditAdapter != null && edit.panoramaEditAdapter.getCount() == 3);

        ((EditText) edit.getView().findViewById(R.id.panoEditName)).setText("New name");
        // Moves the item at position 2 to position 0, giving panos[2], panos[0], panos[1].
        edit.onDrop.drop(2, 0);
        // Clicking row 1's name opens the category field. The text set there is confirmed by the
        // ok menu item.
        edit.panoramaEditAdapter.getView(1, null, null).findViewById(R.id.name).performClick();
        ((EditText) edit.getView().findViewById(R.id.editText6)).setText("Garage");
        shadowOf(activity).clickMenuItem(R.id.ok);
        // Marks row 2, which is panos[1], for deletion.
        edit.panoramaEditAdapter.getView(2, null, null).findViewById(R.id.delete_now).performClick();
        // Shown now: panos[2], panos[0] (Garage); panos[1] is to be deleted.
        shadowOf(activity).clickMenuItem(R.id.save);
        // After save returns to the detail screen, the server must show panos[1] deleted and
        // panos[0] at index 1, with panos[2] at index 0.
        Tours.awaitTicking(() -> BuildingDetailFragment.class.getSimpleName().equals(activity.getCurrentFragment()));
        await(() -> Tours.firebase("panoramas/" + panos[1]).isJsonNull()
                && Tours.firebase("panoramas/" + panos[0] + "/data/index").getAsInt() == 1);
        assertEquals("New name", Tours.firebase("buildings/" + id + "/data/name").getAsString());
        assertEquals(0, Tours.firebase("panoramas/" + panos[2] + "/data/index").getAsInt());
        assertEquals("Garage", Tours.firebase("panoramas/" + panos[0] + "/data/category").getAsString());
        // After a reload, the new category must also be in the custom category list.
        CustomCategoryUtil.reload(activity);
        assertTrue(CustomCategoryUtil.customCategoryList.contains("Garage"));
    }

    @Test
    public void saveSendsExactlyThePanoramasWhoseIndexOrCategoryChanges() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        String id = Tours.tour("Renumbered");
        // Indexes 5..8, as after the first panoramas of a tour were deleted.
        String[] panos = Tours.panoramas(id, 5, 4);
        openDetail(activity, id, 1);
        shadowOf(activity).clickMenuItem(R.id.edit);
        BuildingEditInfoFragment edit = activity.getmMyFragmentManager().getBuildingEditInfoFragment();
        await(() -> edit.panoramaEditAdapter != null && edit.panoramaEditAdapter.getCount() == 4);
        // With indexes 5 to 8 the change map already holds all four panoramas before any drag.
        assertTrue(edit.getPanoramaInfo().size() == 4);

        // Moves position 3 to position 1, giving panos[0], panos[3], panos[1], panos[2].
        edit.onDrop.drop(3, 1);
        Map<String, PanoramasParameters> changes = edit.getPanoramaInfo();
        List<Panoramas> shown = edit.panoramaEditAdapter.getItems();
        // For each shown panorama, the index to be saved is its entry in the change map or else
        // its current index, and these must rise strictly down the list. For example, saved
        // indexes 0, 1, 2, 3 pass, but panos[0] left at 5 above panos[3] at 1 would fail.
        int last = Integer.MIN_VALUE;
        for (Panoramas p : shown) {
            String pid = p.getData().getObjectId();
            int index = changes.containsKey(pid) ? changes.get(pid).getIndex() : p.getData().getIndex();
            assertTrue("the saved order must be the shown order", index > last);
            last = index;
        }

        shadowOf(activity).clickMenuItem(R.id.save);
        Tours.awaitTicking(() -> BuildingDetailFragment.class.getSimpleName().equals(activity.getCurrentFragment()));
        // Reopens edit after the save, and the await requires panos[3] at row 1 as saved.
        shadowOf(activity).clickMenuItem(R.id.edit);
        await(() -> edit.panoramaEditAdapter.getCount() == 4
                && edit.panoramaEditAdapter.getItems().get(1).getData().getObjectId().equals(panos[3]));
        // After the save nothing differs, so the map is empty. Setting a category on row 2, which
        // is panos[1], adds exactly that one panorama.
        assertEquals(0, edit.getPanoramaInfo().size());
        edit.panoramaEditAdapter.getItems().get(2).getData().setCategory("Hall");
        assertEquals(1, edit.getPanoramaInfo().size());
        assertTrue(edit.getPanoramaInfo().containsKey(panos[1]));
    }

    @Test
    public void addingStopsAtThePlansPanoramasPerTourAndOtherwiseOpensTheCamera() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Full gets 20 panoramas and Roomy 19, so adding to Full must stop with a toast and start
        // nothing.
        String full = Tours.tour("Full");
        String roomy = Tours.tour("Roomy");
        Tours.panoramas(full, 0, 20);
        Tours.panoramas(roomy, 0, 19);
        BuildingDetailFragment detail = openDetail(activity, full, 2);
        await(() -> detail.getPanoramaListData().size() == 20);
        // Clears the started activities so that the null check below sees only what the add item
        // started.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.add);
        assertEquals(activity.getString(R.string.alertDes_hitPano_basicAdmin), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        awaitScreen(activity, MainTabFragment.class.getSimpleName());
        openDetail(activity, roomy, 2);
        await(() -> detail.getPanoramaListData().size() == 19);
        shadowOf(activity).clickMenuItem(R.id.add);
        // With 19 panoramas in Roomy, the camera intent carries an AddPanoramaModel whose limit is
        // 1 and whose building id is Roomy.
        android.content.Intent shoot = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShootActivity.class.getName(), shoot.getComponent().getClassName());
        AddPanoramaModel model = (AddPanoramaModel) shoot.getSerializableExtra(AddPanoramaModel.class.getSimpleName());
        assertEquals(1, model.getPanoLimit());
        assertEquals(roomy, model.getBuildingId());
    }

    @Test
    public void previewSendsTheTourWithItsMarkersToUnity() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = Tours.tour("Preview");
        String pano = Tours.panoramas(id, 0, 1)[0];
        BuildingDetailFragment detail = openDetail(activity, id, 1);
        await(() -> detail.getPanoramaListData().size() == 1);
        // Creates an empty local high-quality file for the panorama. It also stores the panorama's
        // mobile URL under its _hiResPanoUrl key before the preview opens.
        File local = new File(Globals.SECOND_FOLDER + id + "/HighQuality/" + pano + ".jpg");
        local.getParentFile().mkdirs();
        local.createNewFile();
        ((BaseApplication) BaseApplication.getAppContext()).setDataToDb(pano + "_hiResPanoUrl", detail.getPanoramaListData().get(0).getMobileUrl());
        // Clears the messages recorded so far, so the search below finds the OnPhotoPick sent by
        // this preview.
        UnityPlayer.sentMessages().clear();

        listOf(detail, R.id.listView).performItemClick(null, 0, 0);
        awaitScreen(activity, UnityFragment.class.getSimpleName());
        // Each recorded message is an array with the method name at index 1 and the payload at
        // index 2. The OnPhotoPick payload is parsed as JSON.
        String[] pick = UnityPlayer.sentMessages().stream().filter(m -> m[1].equals("OnPhotoPick")).findFirst().get();
        JsonObject model = JsonParser.parseString(pick[2]).getAsJsonObject();
        assertEquals(pano, model.get("currentPanoId").getAsString());
        assertEquals("preview", model.get("flow").getAsString());
        assertTrue(model.get("markersData").isJsonArray());
        assertEquals(Globals.BASE_URL, model.getAsJsonObject("serverInfo").get("url").getAsString());
        // The server URL travels in the payload's serverInfo, and the shared header map must hold
        // no url key.
        assertFalse(Globals.headerMap.containsKey("url"));
        // A SavePreFrag message must also name the detail screen.
        assertTrue(UnityPlayer.sentMessages().stream().anyMatch(m -> m[1].equals("SavePreFrag") && m[2].equals("BuildingDetailFragment")));
    }
}
