/*
 * Walks the cloud import that runs inside ShootActivity. The stored last shoot mode sends the
 * camera tab's shoot intent to the launch screen, and the connect screen then takes credentials.
 * ImportPanonoFragment then lists the account's panoramas: a first page of ten, and two more after
 * a scroll to the end. The first and last items are picked, downloaded and uploaded into a new
 * tour. The test checks the first raw file's width in .processing, the panoramas stored on the
 * server, and that the shoot activity finishes.
 */
package com.mineTro.vrcameraphone.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.ImageProcessUtil;
import com.mineTro.vrcameraphone.shoot.ShootActivity;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.ShootDevice;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Import from the Panono cloud: sign in, page through the panoramas, pick, download the 8192-wide image, upload. */
@RunWith(RobolectricTestRunner.class)
public class PanonoImportTest {
    @BeforeClass
    public static void server() {
        // Starts the shared test server once for the class.
        AppDriver.server();
    }

    @Test
    public void pickedPanoramasAreDownloadedFullSizeAndUploaded() throws Exception {
        MainActivity main = ImportPhotoFragmentTest.signedInWithCamera();
        ((BaseApplication) BaseApplication.getAppContext()).setDataToDb("DB_KEY_LAST_SHOOT_MODE", "panono");
        main.findViewById(R.id.navi_camera).performClick();
        // Robolectric does not launch started activities itself, so the intent MainActivity
        // started for result is taken and ShootActivity is built from it by hand.
        Intent shoot = shadowOf(main).getNextStartedActivityForResult().intent;
        new ShootDevice(RuntimeEnvironment.getApplication());
        ActivityController<ShootActivity> controller = Robolectric.buildActivity(ShootActivity.class, shoot).setup();
        ShootActivity activity = controller.get();
        // Each screen of the flow is awaited before its views are touched, because fragment
        // transactions complete asynchronously.
        AppDriver.await(() -> activity.getmMyFragmentManager().getPanonoLaunchFragment().isVisible());
        activity.getmMyFragmentManager().getPanonoLaunchFragment().getView().findViewById(R.id.next).performClick();
        AppDriver.await(() -> activity.getmMyFragmentManager().getPanonoConnectFragment().isVisible());
        View connect = activity.getmMyFragmentManager().getPanonoConnectFragment().getView();
        ((EditText) connect.findViewById(R.id.editText)).setText("panono@example.com");
        ((EditText) connect.findViewById(R.id.editText2)).setText("panono-secret");
        connect.findViewById(R.id.next).performClick();

        ImportPanonoFragment panono = activity.getmMyFragmentManager().getImportPanonoFragment();
        // Waits for both the adapter and the full first page of ten items.
        AppDriver.await(() -> panono.panoImageListArrayAdapter != null && panono.mPanonoPhotoItemList.size() == 10);
        GridView grid = panono.mGridView;
        // AbsListView keeps its scroll listener in a private field; it is read by reflection so
        // the test can call it directly.
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(grid, "mOnScrollListener");
        // The first visible item is 4 and six items are visible, so 4 + 6 reaches the total of 10
        // and the end is on screen. Going idle then loads the next page, which brings the list to
        // 12.
        scrolling.onScroll(grid, 4, 6, 10);
        scrolling.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppDriver.await(() -> panono.mPanonoPhotoItemList.size() == 12);

        // Positions 0 and 11 take one item from each page.
        for (int i : new int[]{0, 11}) {
            panono.panoImageListArrayAdapter.getView(i, null, grid).findViewById(R.id.emptyCheckView).performClick();
        }
        panono.done.performClick();
        // The naming dialog with editText5 appears only after the downloads, so the file check
        // below runs after the download has finished.
        AppDriver.await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().findViewById(R.id.editText5) != null);
        String first = panono.mPanonoPhotoItemList.get(0).getId();
        // The raw_<id>.jpg file in .processing is 8192 pixels wide, which is the full-size image.
        assertEquals(8192, ImageProcessUtil.getImgWidth(Globals.ROOT_FOLDER + "/.processing/raw_" + first + ".jpg"));
        String name = ImportPhotoFragmentTest.nameNewTour("panono");

        List<JsonObject> panoramas = ImportPhotoFragmentTest.awaitTour(name, 2);
        assertTrue(panoramas.get(0).get("is720").getAsBoolean());
        // Indices 0 and 1 in either order sum to 1, so the two picks got distinct slots.
        assertEquals(1, panoramas.get(0).get("index").getAsInt() + panoramas.get(1).get("index").getAsInt());
        // After the upload the shoot activity finishes; the controller then takes it through the
        // rest of its lifecycle.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
