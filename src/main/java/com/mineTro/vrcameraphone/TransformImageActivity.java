/*
 * Opens a photo editor limited to the transform tool on the image path passed as the "filePath"
 * extra. In edit mode the exported file is handed to the static floorPlanResult callback.
 * Otherwise it is uploaded to storage, and the resulting URL is written to the static building's
 * floorplan through an HTTP update. The caller must set building, isEditMode and floorPlanResult
 * before starting this activity. A cancel during upload or a failed upload reopens the editor on
 * the exported file. The isCancel flag, shared by the cancel button and the upload callbacks,
 * drops results that arrive after a cancel.
 */
package com.mineTro.vrcameraphone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.UploadFileUtil;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.apiParameter.BuildingsParameters;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.view.DialogTransparent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.manager.SettingsList;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.ui.activities.PhotoEditorBuilder;
import ly.img.android.ui.utilities.PermissionRequest;

public class TransformImageActivity extends Activity implements PermissionRequest.Response {
    /**
     * The single request code used for every editor launch, including relaunches after a cancel or
     * failure, and checked in onActivityResult.
     */
    public static int CAMERA_PREVIEW_RESULT = 1;
    public static Buildings building;
    /**
     * Chooses the result path: true returns the file through floorPlanResult, false uploads it and
     * needs building to be set.
     */
    public static boolean isEditMode;
    public static AlertHelper.FloorPlanResult floorPlanResult;

    /**
     * Export subfolder under Globals.ROOT_FOLDER where the editor writes its output.
     */
    private static final String FOLDER = "/.edit/";
    /**
     * The exported image, kept so a cancel or failure can reopen the editor on it and
     * updateSuccess can delete it.
     */
    File tempFile;
    SettingsList settingsList;
    String filePath;
    DialogTransparent dialogTransparent;
    /**
     * Set by the cancel button and read by the upload success callback and update, so a late
     * success after a cancel changes nothing.
     */
    boolean isCancel = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dialogTransparent = new DialogTransparent(this, R.layout.dialog_progress);
        Bundle extras = getIntent().getExtras();
        // Without extras the activity closes at once. A missing "filePath" key yields an empty
        // path that is still given to the editor.
        if (extras != null) {
            filePath = extras.getString("filePath", "");
        } else {
            finish();
            return;
        }

        settingsList = new SettingsList();
        settingsList.getSettingsModel(EditorLoadSettings.class)
                .setImageSourcePath(filePath, true);

        EditorSaveSettings editorSaveSettings = settingsList.getSettingsModel(EditorSaveSettings.class);
        // Export the edited image into the hidden edit folder.
        editorSaveSettings.setExportPrefix("")
                .setExportDir(Globals.ROOT_FOLDER + FOLDER)
                .setSavePolicy(EditorSaveSettings.SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT);

        // Replaces the default tool list, so the editor offers only the transform tool.
        ArrayList<ToolConfigInterface> withCustomMain = new ArrayList<ToolConfigInterface>();
        withCustomMain.add(new TransformEditorTool(R.string.imgly_tool_name_transform, R.drawable.imgly_icon_tool_transform));
        settingsList.getConfig().setTools(withCustomMain);

        // The editor runs as its own activity and returns through onActivityResult with
        // CAMERA_PREVIEW_RESULT.
        new PhotoEditorBuilder(this).setSettingsList(settingsList).startActivityForResult(this, CAMERA_PREVIEW_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == CAMERA_PREVIEW_RESULT) {
            String resultPath = data.getStringExtra("RESULT_IMAGE_PATH");
            File file = new File(resultPath);
            // Edit mode finishes without setResult, so the caller learns of the new file only
            // through floorPlanResult.
            if(isEditMode){
                floorPlanResult.onTransformSuccess(resultPath);
                finish();
            }else{
                tempFile = file;
                upload();
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == CAMERA_PREVIEW_RESULT && data != null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed to the editor's PermissionRequest helper before the
        // default handling.
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void permissionGranted() {
    }

    @Override
    public void permissionDenied() {
    }

    /**
     * Clears isCancel first, so a retry after an earlier cancel is not ignored.
     */
    void upload() {
        isCancel = false;
        dialogTransparent.show();
        Uri file = Uri.fromFile(tempFile);
        // The storage path joins the profile objectId with the building objectId and
        // "floorPlan.jpg".
        UploadFileUtil.start(UserData.profile.getObjectId() + "/" + building.getData().getObjectId() +  "floorPlan.jpg", file, new UploadFileUtil.UploadStatusListener() {
            @Override
            public void onSuccessListener(int progress, String url) {
                if(isCancel){
                    return;
                }
                update(url);
                dialogTransparent.updateProgress("100%");
            }

            @Override
            public void onFailureListener(int progress, String errorMsg) {
                Log.e("firebase upload", "exception = " + errorMsg);
                // A failure whose message contains the cancellation text comes from
                // UploadFileUtil.stop(). No alert is shown then, because the cancel handler has
                // already reopened the editor.
                if(errorMsg.indexOf("The operation was cancelled.") == -1){
                    failAlert();
                }

            }
        });

        dialogTransparent.setOnCancelClickEventListener(new DialogTransparent.OnCancelClickEventListener() {
            @Override
            public void onCancelClick() {
                // isCancel is set before stop(), so a success callback that still arrives is
                // ignored.
                isCancel = true;
                UploadFileUtil.stop();
                dialogTransparent.dismiss();
                settingsList.getSettingsModel(EditorLoadSettings.class)
                        .setImageSourcePath(tempFile.getAbsolutePath(), true);
                new PhotoEditorBuilder(TransformImageActivity.this).setSettingsList(settingsList).startActivityForResult(TransformImageActivity.this, CAMERA_PREVIEW_RESULT);
            }
        });
    }

    /**
     * The update body is a map from the building's objectId to parameters carrying only the new
     * floorplan URL.
     */
    void update(final String url){

        if(isCancel){
            return;
        }

        BuildingsParameters parameters = new BuildingsParameters();
        parameters.setFloorplan(url);
        Map<String, BuildingsParameters> dataMap = new HashMap<>();
        dataMap.put(building.getData().getObjectId(), parameters);
        OkHttpHelper http = new OkHttpHelper(this);
        http.updateBuilding(dataMap, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean bSuccess, final String data, final Object obj) {
                // The HTTP result is moved to the main thread because both outcomes touch the
                // dialog, toasts or alerts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(bSuccess){
                            updateSuccess();
                            // The in-memory building takes the new URL only after the server
                            // accepted it.
                            building.getData().setFloorplan(url);
                        }else{
                            failAlert();
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes the exported file, closes the progress dialog and returns RESULT_OK to the caller.
     */
    void updateSuccess(){
        tempFile.delete();
        dialogTransparent.dismiss();
        setResult(RESULT_OK);
        ToastHelper.showToastWithIcon(this, this.getString(R.string.copyPano_success), R.drawable.success);
        finish();
    }

    /**
     * The alert has only an OK button, which reopens the editor on tempFile. Saving again then
     * retries the whole upload.
     */
    void failAlert(){
        dialogTransparent.dismiss();
        Utils.askAlertShow(TransformImageActivity.this, "", "Upload failed", "OK", null, new Utils.AlertDialogCallback() {
            @Override
            public void alertDialogCallback() {
                settingsList.getSettingsModel(EditorLoadSettings.class)
                        .setImageSourcePath(tempFile.getAbsolutePath(), true);
                new PhotoEditorBuilder(TransformImageActivity.this).setSettingsList(settingsList).startActivityForResult(TransformImageActivity.this, CAMERA_PREVIEW_RESULT);
            }
        });
    }
}
