/*
 * Lets the user colour-adjust the panorama shown in the Unity preview and keep the result.
 * onCreate starts the photo editor with only the adjust tool. onActivityResult receives the edited
 * file and records it as the source photo's replacement. When a panoId extra was given,
 * onActivityResult also uploads the file and stores its URL on that panorama through
 * updatePanorama. The activity has no screen of its own: every path through onActivityResult ends
 * in finish() with RESULT_OK or RESULT_CANCELED.
 */
package com.mineTro.vrcameraphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.applications.BaseActivity;
import com.mineTro.vrcameraphone.helpers.UploadFileUtil;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.ReplaceImageModel;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.manager.SettingsList;
import ly.img.android.sdk.tools.ColorAdjustmentTool;
import ly.img.android.ui.activities.PhotoEditorBuilder;

/**
 * Edits the panorama that the Unity preview shows (UnityFragment.previewRawPath) in the photo
 * editor. The edited copy replaces the photo for the upload that follows (listReplaceImageModel).
 * With the extras buildingId and panoId the panorama is already in a tour: the edited copy is then
 * uploaded as that panorama's adjusted image. Ends with RESULT_OK once the edit is kept.
 */
public class EditorImageActivity extends BaseActivity {
    /** Edited photos: each replaces its source photo until the list is cleared. */
    public static List<ReplaceImageModel> listReplaceImageModel = new ArrayList<>();
    /**
     * Request code of the editor. onActivityResult treats any other code as a cancel.
     */
    static final int EDITOR_RESULT = 1;

    /**
     * Read once in onCreate and kept, so the replacement recorded later pairs the edited copy with
     * the photo that was actually opened, even if previewRawPath changes meanwhile.
     */
    private String sourcePath;
    private String buildingId;
    /**
     * Stays null without extras or without the key. The edit is then only recorded locally and
     * nothing is uploaded.
     */
    private String panoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            buildingId = extras.getString("buildingId");
            panoId = extras.getString("panoId");
        }
        // Precondition: UnityFragment.previewRawPath must already name the photo before this
        // activity starts.
        sourcePath = UnityFragment.previewRawPath;

        SettingsList settingsList = new SettingsList();
        settingsList.getSettingsModel(EditorLoadSettings.class).setImageSourcePath(sourcePath, true);
        // The edited copy is written to ROOT_FOLDER/.edit/ with the "edited_" prefix. Its path
        // comes back in the result's RESULT_IMAGE_PATH extra.
        settingsList.getSettingsModel(EditorSaveSettings.class)
                .setExportPrefix("edited_")
                .setExportDir(Globals.ROOT_FOLDER + "/.edit/")
                .setSavePolicy(EditorSaveSettings.SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT);
        // The adjust tool is the only one, so the user can change colours but not crop or draw.
        ArrayList<ToolConfigInterface> tools = new ArrayList<>();
        tools.add(new ColorAdjustmentTool(R.string.imgly_tool_name_adjust, R.drawable.imgly_icon_tool_adjust));
        settingsList.getConfig().setTools(tools);
        new PhotoEditorBuilder(this).setSettingsList(settingsList).startActivityForResult(this, EDITOR_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor, a foreign request code or a missing result intent all end here:
        // nothing is added to listReplaceImageModel.
        if (requestCode != EDITOR_RESULT || resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String editedPath = data.getStringExtra("RESULT_IMAGE_PATH");
        // Added before any upload, so the replacement stays in the list even when the upload or
        // the server update fails and the result is RESULT_CANCELED.
        listReplaceImageModel.add(new ReplaceImageModel(sourcePath, editedPath));
        if (panoId == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        Utils.openLoadingDialog(this, getString(R.string.loadding_title), getString(R.string.loadding_des));
        // Storage path of the upload: the user's objectId, the building and the panorama, e.g.
        // "u1/b2/p3_adjusted.jpg" for objectId u1, buildingId b2 and panoId p3.
        String fileName = UserData.profile.getObjectId() + "/" + buildingId + "/" + panoId + "_adjusted.jpg";
        UploadFileUtil.start(fileName, Uri.fromFile(new File(editedPath)), new UploadFileUtil.UploadStatusListener() {
            @Override
            public void onSuccessListener(int index, String cdnUrl) {
                PanoramasParameters adjusted = new PanoramasParameters(true);
                adjusted.setAdjustedRawUrl(cdnUrl);
                Map<String, PanoramasParameters> panoramas = new HashMap<>();
                // The body holds one entry, keyed by panoId, so only this panorama is updated.
                panoramas.put(panoId, adjusted);
                // toLiveData posts exactly one value, so this observer runs once. It closes the
                // dialog and finishes on success and on error alike.
                ApiRepoFactory.getVrMakerRepository().updatePanorama(panoramas).observe(EditorImageActivity.this, response -> {
                    Utils.closeLoadingDialog();
                    if (response.getError() == ErrorCode.NO_ERROR) {
                        setResult(RESULT_OK);
                    } else {
                        // The ErrorCode maps the server's code, or a network failure, to the
                        // string resource shown here.
                        Toast.makeText(EditorImageActivity.this, getString(response.getError().getMemo()), Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                });
            }

            @Override
            public void onFailureListener(int index, String errorMsg) {
                // Upload failures never reach the server update; the dialog is closed and the
                // activity ends cancelled.
                Utils.closeLoadingDialog();
                Toast.makeText(EditorImageActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
