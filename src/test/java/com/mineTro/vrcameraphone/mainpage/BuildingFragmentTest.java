/*
 * Drives the tour list of a signed-in app through its real widgets and checks the outcome in the
 * adapter, in toasts and on the server. Each test starts the app with AppDriver and reaches the
 * BuildingFragment through the main tab fragment. It then acts through the helpers nameTour,
 * status and rowAction, which open the naming dialog, read a row's status label and pick an entry
 * from a row's action sheet. Server data reaches the list asynchronously, so checks that depend on
 * it first poll with await. Tours seeded with Tours.tour show up in the list without any UI step.
 * BuildingFragment.selectMap and MainTabFragment.isEditMode are static, so their values are shared
 * across the app rather than held per fragment.
 */
package com.mineTro.vrcameraphone.mainpage;

import static com.mineTro.vrcameraphone.testing.AppDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.mineTro.vrcameraphone.FirebaseUIFragmentBuildingBase;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.PanoramaSelectFragment;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.Tours;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The tour list from the app's start: create, list, search, publish or hide, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class BuildingFragmentTest {
    /**
     * Runs once before any test in the class, because the tests create accounts and tours on the
     * server through AppDriver.
     */
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    static BuildingFragment tourList(MainActivity activity) {
        // Goes through the activity's fragment manager wrapper, so it returns the instance that is
        // on screen; it needs the main tab to have been created already.
        return activity.getmMyFragmentManager().getMainTabFragment().getBuildingFragment();
    }

    /** The naming dialog of the add card, filled and confirmed. */
    static AlertDialog nameTour(BuildingFragment list, String name, boolean publish) {
        list.onAddClick();
        // The dialog is taken as the latest shadow alert dialog right after onAddClick, so nothing
        // else may open a dialog in between.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText5)).setText(name);
        ((Switch) dialog.findViewById(R.id.namingSwitch)).setChecked(publish);
        // The confirm click runs the dialog's own checks. The dialog is returned so callers can
        // see whether it stayed open after a refused name or a reached plan limit.
        dialog.findViewById(R.id.namingChange).performClick();
        return dialog;
    }

    static String status(BuildingFragment list, int position) {
        // Builds a fresh row view from the adapter and reads its status text, so the result
        // reflects the adapter's current data and not a view on screen.
        return ((TextView) list.mAdapter.getView(position, null, list.getListView()).findViewById(R.id.panoStatusText)).getText().toString();
    }

    /** Opens the row's action sheet and picks the action at the position (0 share, 1 publish). */
    static void rowAction(MainActivity activity, View row, int position) {
        // The sheet is a fragment found by the simple name of ActionBottomSheetFragment; idling
        // the main looper lets the show transaction commit before the lookup.
        row.findViewById(R.id.moreAction).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView actions = activity.getSupportFragmentManager()
                .findFragmentByTag(ActionBottomSheetFragment.class.getSimpleName()).getView().findViewById(R.id.list);
        // Robolectric lays nothing out by itself, so the RecyclerView is measured and laid out at
        // 1000 by 1000. Without this, findViewHolderForAdapterPosition has no holders and returns
        // null.
        actions.measure(0, 0);
        actions.layout(0, 0, 1000, 1000);
        actions.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.actionItemTextView).performClick();
        // A second idle lets the chosen action show its dialog or sheet before the caller looks
        // for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void createdToursListNewestFirstWithStatusAndSearch() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        BuildingFragment list = tourList(activity);
        nameTour(list, "Alpha house", true);
        // Each add waits for the count to grow before the next one starts, which fixes the order
        // of creation.
        await(() -> list.mAdapter.getCount() == 1);
        nameTour(list, "Beta flat", false);
        await(() -> list.mAdapter.getCount() == 2);
        // Newest first: Beta flat, created second, is at position 0 and shows the hidden label
        // because its switch was off; Alpha house, published, is at position 1.
        assertEquals("Beta flat", list.mAdapter.getItem(0).getData().getName());
        assertEquals(activity.getString(R.string.hidden), status(list, 0));
        assertEquals(activity.getString(R.string.public_str), status(list, 1));

        // The search item's action view is expanded before the query is set. The query "ALPHA"
        // still keeps "Alpha house", so the filter matches regardless of case for this input.
        activity.getToolBar().getMenu().findItem(R.id.search).expandActionView();
        ((SearchView) activity.getToolBar().getMenu().findItem(R.id.search).getActionView()).setQuery("ALPHA", false);
        await(() -> list.mAdapter.getCount() == 1);
        assertEquals("Alpha house", list.mAdapter.getItem(0).getData().getName());
    }

    @Test
    public void namingDialogRefusesEmptyOrIllegalNamesAndToursPastThePlan() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        BuildingFragment list = tourList(activity);
        list.onAddClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.editText5);
        // The dialog prefills a name that starts with the current time in yyyyMMddHHmm. Only the
        // first 10 characters, down to the hour, are compared, so a minute change between opening
        // and checking does not matter.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()).substring(0, 10), name.getText().toString().substring(0, 10));
        name.setText("");
        dialog.findViewById(R.id.namingChange).performClick();
        // An empty name is refused with the err_add_empty toast.
        assertEquals(activity.getString(R.string.err_add_empty), ShadowToast.getTextOfLatestToast());
        name.setText("a/b");
        dialog.findViewById(R.id.namingChange).performClick();
        // A name containing a slash is refused with the special-character toast, and the dialog
        // stays open.
        assertEquals(activity.getString(R.string.err_add_special_character), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.namingCancel).performClick();

        // The new account's Basic plan allows 3 tours.
        for (int i = 1; i <= 3; i++) {
            // Seeded tours bypass the dialog, so the plan limit is reached without going through
            // the UI.
            Tours.tour("Tour " + i);
        }
        await(() -> list.mAdapter.getCount() == 3);
        AlertDialog fourth = nameTour(list, "Tour 4", true);
        // The fourth tour, named through the dialog, gets the building-limit toast and the dialog
        // is left open.
        assertEquals(activity.getString(R.string.err_upload_building_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(fourth.isShowing());
        fourth.findViewById(R.id.namingCancel).performClick();
    }

    @Test
    public void enterpriseAccountCreatesToursOnItsOwnRouteOnlyForAnEnterpriseTourAndCannotDelete() throws Exception {
        // The account is seeded as one of the "yung-ching" headquarter (src/test/resources/standin-server.properties);
        // it signs in through the enterprise deep link, which opens the tour of its product number.
        String[] session = com.mineTro.vrcameraphone.testing.ServerAccounts.signIn("enterprise@example.com");
        // A random product number keeps repeated runs from colliding with a tour that already
        // exists on the server.
        String product = "P-" + java.util.UUID.randomUUID();
        AppDriver.post(session[0], "api/v2/buildings", "name", "Showroom", "productNumber", product);
        MainActivity activity = AppDriver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("vrcameraphone://login?sessionToken=" + session[0] + "&action=enterprise&buildingId=" + product)));
        // Closing the guide lets the deep link continue to the tour of that product number.
        AppDriver.click(activity, R.id.guideStart);
        AppDriver.awaitScreen(activity, "BuildingDetailFragment");
        activity.onBackPressed();
        AppDriver.awaitScreen(activity, MainTabFragment.class.getSimpleName());
        BuildingFragment list = tourList(activity);
        await(() -> list.mAdapter.getCount() > 0);
        int before = list.mAdapter.getCount();
        list.onAddClick();
        // Without a pending new product number, this account gets the ycCreate toast instead of
        // the naming dialog.
        assertEquals(activity.getString(R.string.ycCreate), ShadowToast.getTextOfLatestToast());

        // A link of a product number that no tour has yet lets the account create that tour, once.
        String branch = "P-" + java.util.UUID.randomUUID();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the recorded started activities lets the await below see only what the new link
        // starts.
        AppDriver.clearStarted(activity);
        AppDriver.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("vrcameraphone://login?sessionToken=" + session[0] + "&action=enterprise&buildingId=" + branch)));
        // The link's product number has no tour yet, so the app starts an activity for a result;
        // the add dialog is expected to work after that.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        nameTour(list, "Branch office", true);
        await(() -> list.mAdapter.getCount() == before + 1);
        assertEquals("Branch office", list.mAdapter.getItem(0).getData().getName());
        // Looking the tour up on the server by productNumber shows it was created under the branch
        // number.
        assertTrue(AppDriver.get(session[0], "api/v2/buildings/" + branch + "?type=productNumber").contains("Branch office"));
        list.onAddClick();
        // A second add is refused again, so the link allows only one creation.
        assertEquals(activity.getString(R.string.ycCreate), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.edit);
        list.getListView().performItemClick(null, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals(activity.getString(R.string.ycDelete), ShadowToast.getTextOfLatestToast());
        // After the ycDelete toast, the selected tour is still listed, so the count stays at
        // before + 1.
        assertEquals(before + 1, list.mAdapter.getCount());
    }

    @Test
    public void publishSwitchHidesATourAndEditModeDeletesTheSelected() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        BuildingFragment list = tourList(activity);
        Tours.tour("Kept");
        String hidden = Tours.tour("Hidden");
        String gone = Tours.tour("Gone");
        await(() -> list.mAdapter.getCount() == 3);

        // Newest first gives the order Gone, Hidden, Kept, so Hidden is at row 1.
        int row = 1;
        assertEquals(hidden, list.mAdapter.getItem(row).getData().getObjectId());
        rowAction(activity, list.mAdapter.getView(row, null, list.getListView()), 1);
        // A one-element array lets the polling lambda store the dialog it found, since lambdas can
        // only capture effectively final locals.
        AlertDialog[] publish = new AlertDialog[1];
        // The latest dialog may still be an older one, so the wait lasts until a dialog that
        // contains publishSwitch appears.
        await(() -> (publish[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && publish[0].findViewById(R.id.publishSwitch) != null);
        Switch publishSwitch = publish[0].findViewById(R.id.publishSwitch);
        // Seeded tours start out published.
        assertTrue(publishSwitch.isChecked());
        publishSwitch.setChecked(false);
        publish[0].findViewById(R.id.publishChange).performClick();
        // The hide takes effect asynchronously, so the wait is on the adapter item's unavailable
        // flag before the row label is read.
        await(() -> list.mAdapter.getItem(1).getData().getUnavailable());
        assertEquals(activity.getString(R.string.hidden), status(list, 1));

        shadowOf(activity).clickMenuItem(R.id.edit);
        assertTrue(MainTabFragment.isEditMode);
        // Row 0 selects Gone. Row 1 clicked twice selects and then deselects Hidden, leaving only
        // Gone's id in selectMap.
        list.getListView().performItemClick(null, 0, 0);
        list.getListView().performItemClick(null, 1, 1);
        list.getListView().performItemClick(null, 1, 1);
        assertEquals(1, BuildingFragment.selectMap.size());
        assertTrue(BuildingFragment.selectMap.containsKey(gone));
        shadowOf(activity).clickMenuItem(R.id.delete);
        // Deletion runs only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.mAdapter.getCount() == 2);
        assertFalse(MainTabFragment.isEditMode);
        // Once the tour is deleted, reading its buildings path returns JSON null.
        assertTrue(Tours.firebase("buildings/" + gone).isJsonNull());
    }

    @Test
    public void shareOffersLinkQrCodeAndHandsFacebookAndStreetViewToThePanoramaPicker() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        BuildingFragment list = tourList(activity);
        String id = Tours.tour("Shared");
        Tours.panoramas(id, 0, 1);
        // The wait covers the panorama as well as the tour, so the row view built next already
        // carries the panorama.
        await(() -> list.mAdapter.getCount() == 1 && list.mAdapter.getItem(0).getPanoramas().size() == 1);
        View row = list.mAdapter.getView(0, null, list.getListView());

        // The share sheet is reached through the row's sheet ("share it").
        Runnable openShare = () -> rowAction(activity, row, 0);
        openShare.run();
        Tours.pickSheetItem(R.menu.share_option, R.id.share_link);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The link is shared through a chooser, and the wrapped intent in EXTRA_INTENT carries
        // VIEWER_URL followed by the tour id.
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Globals.VIEWER_URL + id, link.getStringExtra(Intent.EXTRA_TEXT));

        openShare.run();
        Tours.pickSheetItem(R.menu.share_option, R.id.share_qrcode);
        Intent qr = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = qr.getParcelableExtra(Intent.EXTRA_STREAM);
        // The QR image is shared as a content URI of the app's FileProvider authority.
        assertEquals("com.mineTro.vrcameraphone.fileprovider", image.getAuthority());
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(image)) {
            // Reading one byte through the content resolver shows that the URI resolves to a
            // readable file.
            assertTrue(in.read() >= 0);
        }

        openShare.run();
        Tours.pickSheetItem(R.menu.share_option, R.id.share_facebook);
        AppDriver.awaitScreen(activity, PanoramaSelectFragment.class.getSimpleName());
        PanoramaSelectFragment picker = (PanoramaSelectFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PanoramaSelectFragment.class.getSimpleName());
        // The picker learns the share target from its shareType argument.
        assertEquals("facebook", picker.getArguments().getString("shareType"));
        // Going back to the main tab lets the next share choice open a fresh picker.
        activity.onBackPressed();
        AppDriver.awaitScreen(activity, MainTabFragment.class.getSimpleName());

        // This property supplies the Google account that the street view dialog signs in with, and
        // it is cleared at the end.
        System.setProperty("vrcamera.google.account", "{\"email\":\"shared@example.com\"}");
        openShare.run();
        Tours.pickSheetItem(R.menu.share_option, R.id.share_streetview);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.share).performClick();
        AppDriver.awaitScreen(activity, PanoramaSelectFragment.class.getSimpleName());
        assertTrue(picker.getArguments().getString("accessToken").length() > 0);
        System.clearProperty("vrcamera.google.account");
    }
}
