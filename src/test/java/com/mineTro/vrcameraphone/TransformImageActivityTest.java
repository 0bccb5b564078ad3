/*
 * Drives the signed-in app under Robolectric through two image flows and checks what they leave on
 * the test server. The first test picks a local JPEG as a tour's floor plan and passes it through
 * TransformImageActivity and the photo editor. It then reads the building back over the API and
 * downloads the stored file to check its size, and finally discards the plan. The second test
 * registers a panorama on the server and fires an edit event the way the Unity bridge would. It
 * then checks the adjusted image URL stored for that panorama and the local copy the editor worked
 * on.
 */
package com.mineTro.vrcameraphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melsatra.testing.MediaFiles;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.Tours;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import ly.img.android.ui.activities.PhotoEditorActivity;
import minetro.minetro_felix.library.BridgeActivity;

/** Floor plans of a tour, and photos edited for a tour: through the photo editor and the storage. */
@RunWith(RobolectricTestRunner.class)
public class TransformImageActivityTest {
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    @Test
    public void aFloorPlanIsImportedTurnedUploadedAndDiscarded() throws Exception {
        MainActivity main = AppDriver.signedInApp();
        // The session token is read from the shared request headers after sign-in, and building()
        // sends it on its API calls later.
        String token = Globals.headerMap.get("mineTro-Token");
        String id = Tours.tour("Loft");
        File picture = new File(main.getCacheDir(), "plan.jpg");
        // The picture is made with the numbers 60 and 20, and after the transform step the
        // uploaded image must be 20 wide and 60 high.
        MediaFiles.jpeg(picture, 60, 20);

        ListView tours = ((MainTabFragment) main.getSupportFragmentManager().findFragmentByTag("MainTabFragment"))
                .getBuildingFragment().getView().findViewById(R.id.listView);
        // The list holds header views, so the first tour row sits at index getHeaderViewsCount().
        // The await condition therefore needs at least one row past the headers.
        AppDriver.await(() -> tours.getAdapter() != null && tours.getAdapter().getCount() > tours.getHeaderViewsCount());
        // Builds the first tour row's view and clicks its floor-plan button, then goes through the
        // dialog's upload and import buttons in that order.
        tours.getAdapter().getView(tours.getHeaderViewsCount(), null, tours).findViewById(R.id.floor).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.upload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btImport).performClick();
        // The import button started an activity for a result. Answering it with RESULT_OK and the
        // file's URI hands the picture to the app.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The completeStarted calls are nested because TransformImageActivity, started by main,
        // starts the photo editor in turn. Inside the editor the transform tool is opened and
        // confirmed with OK before the results go back up.
        AppDriver.completeStarted(main, TransformImageActivity.class, transform ->
                AppDriver.completeStarted(transform, PhotoEditorActivity.class, editor -> {
                    clickButton(editor, editor.getString(R.string.imgly_tool_name_transform));
                    clickButton(editor, editor.getString(android.R.string.ok));
                }));
        // The stored URL joins the CDN base, the user's object id and the tour id, and the tour id
        // is followed directly by floorPlan.jpg with no separator.
        String url = building(token, id).get("floorplan").getAsString();
        assertEquals(Globals.CDN + UserData.profile.getObjectId() + "/" + id + "floorPlan.jpg", url);
        // Downloads the uploaded file from that URL and decodes it, so the check covers the image
        // actually stored and not the local file.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(20, uploaded.getWidth());
            assertEquals(60, uploaded.getHeight());
        }

        // The adapter item must show the new URL before the row is reopened, so that discard acts
        // on a tour that really has a plan.
        AppDriver.await(() -> url.equals(((Buildings) tours.getAdapter().getItem(tours.getHeaderViewsCount())).getData().getFloorplan()));
        tours.getAdapter().getView(tours.getHeaderViewsCount(), null, tours).findViewById(R.id.floor).performClick();
        // Discard asks for confirmation in an alert, and the positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.discard).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // building() throws checked exceptions, which this lambda cannot, so they are rethrown as
        // AssertionError. The condition holds once the floorplan field is an empty string.
        AppDriver.await(() -> {
            try {
                return building(token, id).get("floorplan").getAsString().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aTourPanoramaEditedFromTheUnitySceneIsUploadedAsItsAdjustedImage() throws Exception {
        MainActivity main = AppDriver.signedInApp();
        String token = Globals.headerMap.get("mineTro-Token");
        String user = UserData.profile.getObjectId();
        String id = Tours.tour("Loft");
        // The raw panorama is uploaded to storage under the user's folder first, so the rawUrl
        // sent to the panoramas API points at a real file.
        String raw = Globals.CDN + user + "/raw.jpg";
        ApiRepoFactory.getVrMakerRepository().uploadPanoToGcs(user + "/raw.jpg",
                MediaFiles.jpeg(new File(main.getCacheDir(), "raw.jpg"), 64, 32)).blockingGet();
        // Posts one panorama named Hall for the tour and takes the objectId of the first element
        // in the returned array.
        String pano = JsonParser.parseString(AppDriver.post(token, "api/v2/panoramas", "buildingId", id,
                "panoramas", "[{\"name\":\"Hall\",\"rawUrl\":\"" + raw + "\"}]")).getAsJsonArray()
                .get(0).getAsJsonObject().get("objectId").getAsString();

        ListView tours = ((MainTabFragment) main.getSupportFragmentManager().findFragmentByTag("MainTabFragment"))
                .getBuildingFragment().getView().findViewById(R.id.listView);
        AppDriver.await(() -> tours.getAdapter() != null && tours.getAdapter().getCount() > tours.getHeaderViewsCount());
        // Opens the tour's detail screen by clicking the first row after the headers.
        shadowOf(tours).performItemClick(tours.getHeaderViewsCount());
        AppDriver.awaitScreen(main, "BuildingDetailFragment");
        AppDriver.await(() -> !main.getmMyFragmentManager().getmBuildingDetailFragment().getPanoramaListData().isEmpty());
        // Switches to the Unity screen. clearStarted then drops the intents started so far, so the
        // next activity checked is the one the edit event starts.
        main.switchContent("BuildingDetailFragment", "UnityFragment", false);
        AppDriver.clearStarted(main);

        // Sends the editCloudImage event through the bridge with the panorama and tour ids nested
        // in params.
        BridgeActivity.sendEventToListener("{\"action\":\"editCloudImage\",\"params\":{\"currentPanoId\":\"" + pano
                + "\",\"buildingsData\":{\"objectId\":\"" + id + "\"}}}");
        AppDriver.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Handling the event must have downloaded the raw image into HighQuality under the tour's
        // folder, named with the panorama id and _raw.jpg.
        File downloaded = new File(Globals.SECOND_FOLDER + id + "/HighQuality/" + pano + "_raw.jpg");
        assertTrue(downloaded.isFile());
        AppDriver.completeStarted(main, EditorImageActivity.class, editor ->
                AppDriver.completeStarted(editor, PhotoEditorActivity.class, photoEditor -> {
                    clickButton(photoEditor, photoEditor.getString(R.string.imgly_tool_name_adjust));
                    clickButton(photoEditor, photoEditor.getString(android.R.string.ok));
                }));
        AppDriver.awaitScreen(main, "BuildingDetailFragment");
        // The adjusted URL is read from the panorama's data node. The first entry of the replace
        // list must point at the downloaded file.
        JsonObject data = Tours.firebase("panoramas/" + pano + "/data").getAsJsonObject();
        assertEquals(Globals.CDN + user + "/" + id + "/" + pano + "_adjusted.jpg", data.get("adjustedRawUrl").getAsString());
        assertEquals(downloaded.getAbsolutePath(), EditorImageActivity.listReplaceImageModel.get(0).getSourcePath());
    }

    /**
     * Fetches a building from the v2 API with the session token and parses the response body as
     * one JSON object.
     */
    static JsonObject building(String token, String id) throws Exception {
        return JsonParser.parseString(AppDriver.get(token, "api/v2/buildings/" + id)).getAsJsonObject();
    }

    /**
     * Clicks the first touchable Button on the activity's window whose text equals the given text,
     * using contentEquals to compare the CharSequence. When none matches it fails with an
     * AssertionError, so a missing tool label stops the test at once.
     */
    static void clickButton(Activity activity, String text) {
        for (android.view.View v : activity.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
