/*
 * Exercises the group screens against the test server with a signed-in app. Tours are created
 * through the Tours helpers, and results are checked both in the UI and in the stored data that
 * Tours.firebase reads back. group looks a group up by object id in the static listGroups list,
 * and openGroup taps that group's row and returns the detail fragment. The tests cover the group
 * tutorial and creating a group; renaming, reordering, editing members, sharing and deleting from
 * the detail screen; recreating the main tab's view; and tapping a filtered search result.
 */
package com.mineTro.vrcameraphone.group;

import static com.mineTro.vrcameraphone.testing.AppDriver.await;
import static com.mineTro.vrcameraphone.testing.AppDriver.awaitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonElement;
import com.mineTro.vrcameraphone.AddToGroupFragment;
import com.mineTro.vrcameraphone.FirebaseUIFragmentGroupBase;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.NewGroupFragment;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.mainpage.GroupFragment;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.firebase.Properties;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.Tours;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The groups tab and screens, reached from the tour list after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {
    @BeforeClass
    public static void server() {
        // Starts the shared test server once for the class.
        AppDriver.server();
    }

    static Properties group(String id) {
        // Returns null when no group has the id. Callers use this both as "not loaded yet" and as
        // "deleted".
        return FirebaseUIFragmentGroupBase.listGroups.stream().filter(g -> g.getData().getObjectId().equals(id)).findFirst().orElse(null);
    }

    static GroupDetailFragment openGroup(MainActivity activity, String id) {
        GroupFragment groups = activity.getmMyFragmentManager().getMainTabFragment().getGroupFragment();
        // Waits for the group to load before its row position is computed.
        await(() -> group(id) != null);
        ListView list = groups.getView().findViewById(R.id.listView);
        // The ListView counts header rows in its positions, so the row is the group's index in
        // listGroups plus the header count. For example, with one header the third group is row 3.
        list.performItemClick(null, FirebaseUIFragmentGroupBase.listGroups.indexOf(group(id)) + list.getHeaderViewsCount(), 0);
        awaitScreen(activity, GroupDetailFragment.class.getSimpleName());
        return activity.getmMyFragmentManager().getGroupDetailFragment();
    }

    @Test
    public void groupTabShowsItsTutorialOnceAndCreatesAGroupOfThePickedTours() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        String a = Tours.tour("Tour A");
        String b = Tours.tour("Tour B");
        Tours.tour("Tour C");
        MainTabFragment tab = activity.getmMyFragmentManager().getMainTabFragment();
        // All three tours must be listed before the tab switch, so later screens see them.
        await(() -> tab.getBuildingFragment().mAdapter.getCount() == 3);

        // Page 1 is the group tab; its first visit shows a tutorial dialog.
        tab.viewPager.setCurrentItem(1);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.dismiss();
        tab.viewPager.setCurrentItem(0);
        tab.viewPager.setCurrentItem(1);
        // Leaving the tab and coming back shows no new dialog: the latest dialog is still the
        // dismissed tutorial.
        assertSame(tutorial, ShadowDialog.getLatestDialog());

        tab.getGroupFragment().onAddClick();
        awaitScreen(activity, NewGroupFragment.class.getSimpleName());
        shadowOf(activity).clickMenuItem(R.id.done);
        // Pressing done with an empty name only shows the err_add_empty toast, and no screen
        // change follows.
        assertEquals(activity.getString(R.string.err_add_empty), ShadowToast.getTextOfLatestToast());
        AppDriver.type(activity, R.id.newGroupName, "Old town");
        shadowOf(activity).clickMenuItem(R.id.done);
        awaitScreen(activity, AddToGroupFragment.class.getSimpleName());
        AddToGroupFragment pick = activity.getmMyFragmentManager().getAddToGroupFragment();
        ListView tours = AppDriver.view(activity, R.id.listView);
        // Adapter order need not match creation order, so ids are compared and only tours A and B
        // are toggled.
        for (int i = 0; i < 3; i++) {
            String id = pick.mAdapter.getItem(i).getData().getObjectId();
            if (id.equals(a) || id.equals(b)) tours.performItemClick(null, i, i);
        }
        shadowOf(activity).clickMenuItem(R.id.done);
        awaitScreen(activity, MainTabFragment.class.getSimpleName());
        // The group list holds exactly one group once the new group is stored.
        await(() -> FirebaseUIFragmentGroupBase.listGroups.size() == 1);
        Properties created = FirebaseUIFragmentGroupBase.listGroups.get(0);
        assertEquals("Old town", created.getData().getName());
        // The new group holds only the two picked tours, not tour C.
        assertEquals(2, created.getBuildings().size());

        GroupDetailFragment detail = openGroup(activity, created.getData().getObjectId());
        Tours.awaitTicking(() -> detail.mAdapter.getCount() == 2);
    }

    @Test
    public void groupIsRenamedReorderedEditedAndDeletedFromItsDetail() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        String a = Tours.tour("First");
        String b = Tours.tour("Second");
        String c = Tours.tour("Third");
        // Creates the group directly through the API. The buildings field is a JSON string with an
        // add list of a and b, and buildingIndex is a JSON string mapping a to 0 and b to 1.
        String id = Tours.call("POST", "api/v2/properties", "{\"name\":\"Block\",\"buildings\":\"{\\\"add\\\":[\\\"" + a + "\\\",\\\"" + b
                + "\\\"]}\",\"buildingIndex\":\"{\\\"" + a + "\\\":0,\\\"" + b + "\\\":1}\"}").getAsJsonObject().get("objectId").getAsString();
        await(() -> activity.getmMyFragmentManager().getMainTabFragment().getBuildingFragment().mAdapter.getCount() == 3);
        GroupDetailFragment detail = openGroup(activity, id);
        Tours.awaitTicking(() -> detail.mAdapter.getCount() == 2);

        shadowOf(activity).clickMenuItem(R.id.more);
        Tours.pickSheetItem(R.menu.edit_group, R.id.edit_group_info);
        awaitScreen(activity, GroupEditInfoFragment.class.getSimpleName());
        GroupEditInfoFragment info = activity.getmMyFragmentManager().getGroupEditInfoFragment();
        // The sorting adapter is created asynchronously, so the test waits for it and for both
        // tours.
        await(() -> info.sortingBuildingAdapter != null && info.sortingBuildingAdapter.getCount() == 2);
        ((EditText) AppDriver.view(activity, R.id.groupEditName)).setText("Block B");
        // Dropping position 1 onto 0 moves b to the front, so the saved index becomes b→0 and a→1.
        info.onDrop.drop(1, 0);
        shadowOf(activity).clickMenuItem(R.id.save);
        await(() -> "Block B".equals(Tours.firebase("properties/" + id + "/data/name").getAsString()));
        // buildingIndex is stored as a string, so it is parsed a second time to read the
        // positions.
        JsonElement index = com.google.gson.JsonParser.parseString(Tours.firebase("properties/" + id + "/data/buildingIndex").getAsString());
        assertEquals(0, index.getAsJsonObject().get(b).getAsInt());
        assertEquals(1, index.getAsJsonObject().get(a).getAsInt());

        awaitScreen(activity, GroupDetailFragment.class.getSimpleName());
        shadowOf(activity).clickMenuItem(R.id.more);
        Tours.pickSheetItem(R.menu.edit_group, R.id.edit_livetours);
        awaitScreen(activity, GroupEditBuildingFragment.class.getSimpleName());
        GroupEditBuildingFragment members = activity.getmMyFragmentManager().getGroupEditBuildingFragment();
        ListView tours = AppDriver.view(activity, R.id.listView);
        // Toggles a, which is a member and is removed, and c, which is not a member and is added.
        // This leaves b and c, as the next check expects.
        for (int i = 0; i < 3; i++) {
            String tour = members.mAdapter.getItem(i).getData().getObjectId();
            if (tour.equals(a) || tour.equals(c)) tours.performItemClick(null, i, i);
        }
        shadowOf(activity).clickMenuItem(R.id.done);
        awaitScreen(activity, GroupDetailFragment.class.getSimpleName());
        await(() -> Tours.firebase("properties/" + id + "/Buildings").getAsJsonObject().keySet().equals(java.util.Set.of(b, c)));
        // The tour-side link from a to the group is no longer stored as a primitive value.
        assertFalse(Tours.firebase("buildings/" + a + "/Properties/" + id).isJsonPrimitive());

        // Clears earlier started activities, so the next one read is the share intent.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.share);
        Tours.pickSheetItem(R.menu.share_option_without_facebook, R.id.share_link);
        // The share starts a chooser whose EXTRA_INTENT carries the link, VIEWER_URL?group=<id>,
        // as EXTRA_TEXT.
        android.content.Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(com.mineTro.vrcameraphone.Globals.VIEWER_URL + "?group=" + id, link.getStringExtra(android.content.Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.more);
        Tours.pickSheetItem(R.menu.edit_group, R.id.delete);
        // Confirms the delete dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitScreen(activity, MainTabFragment.class.getSimpleName());
        await(() -> group(id) == null);
        // The deleted group's path reads back as JSON null.
        assertTrue(Tours.firebase("properties/" + id).isJsonNull());
    }

    @Test
    public void theTourListWorksAfterItsViewIsRecreated() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        MainTabFragment tab = activity.getmMyFragmentManager().getMainTabFragment();
        // Detaching and attaching destroys and recreates the tab's view but keeps the fragment.
        // commitNow applies each change at once.
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        // Runs work posted by the reattach before the menu click.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.edit);
        // The edit menu still reaches the tab after its view is recreated, which shows up in the
        // static isEditMode.
        assertTrue(MainTabFragment.isEditMode);
    }

    @Test
    public void aTapWhileSearchingOpensTheGroupThatShows() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        String harbour = Tours.call("POST", "api/v2/properties", "{\"name\":\"Harbour\"}").getAsJsonObject().get("objectId").getAsString();
        // Separates the two creations in time.
        Thread.sleep(5);
        Tours.call("POST", "api/v2/properties", "{\"name\":\"Hill\"}");
        GroupFragment groups = activity.getmMyFragmentManager().getMainTabFragment().getGroupFragment();
        await(() -> groups.mAdapter.getCount() == 2);
        activity.getToolBar().getMenu().findItem(R.id.search).expandActionView();
        ((SearchView) activity.getToolBar().getMenu().findItem(R.id.search).getActionView()).setQuery("harb", false);
        await(() -> groups.mAdapter.getCount() == 1);
        ListView list = groups.getView().findViewById(R.id.listView);
        // The first row after the headers is the only filtered row, so it must open Harbour.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        awaitScreen(activity, GroupDetailFragment.class.getSimpleName());
        assertEquals(harbour, activity.getmMyFragmentManager().getGroupDetailFragment().properties.getData().getObjectId());

        activity.switchContent(GroupDetailFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
        // Leaving the detail screen and coming back must keep the same group in it.
        activity.switchContent(MainTabFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false);
        awaitScreen(activity, GroupDetailFragment.class.getSimpleName());
        assertEquals(harbour, activity.getmMyFragmentManager().getGroupDetailFragment().properties.getData().getObjectId());
    }
}
