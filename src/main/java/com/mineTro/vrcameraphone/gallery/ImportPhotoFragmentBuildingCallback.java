/*
 * Handles the name-and-publish dialog result by creating a building on the server and, on success,
 * starting the photo upload for it. alertDialogCallback opens a loading dialog, calls
 * createBuildingHQ when UserData.isYcAccount() is true and createBuilding otherwise, and observes
 * the response with mainActivity as owner. A success supplies the objectId that startUpload needs,
 * then the main tab is shown; a failure is logged, may raise a function-denied alert, and always
 * ends in a toast.
 */
package com.mineTro.vrcameraphone.gallery;

import android.widget.Toast;

import com.google.gson.JsonObject;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.utils.Log;

class ImportPhotoFragmentBuildingCallback implements Utils.AlertDialogWithNameAndPublishCallback {
    final ImportPhotoFragment fragment;
    final MainActivity mainActivity;

    ImportPhotoFragmentBuildingCallback(ImportPhotoFragment fragment, MainActivity mainActivity) {
        this.fragment = fragment;
        this.mainActivity = mainActivity;
    }

    @Override
    public void alertDialogCallback(String name, boolean publish) {
        // The loading dialog opens before the request and is closed first thing in each observer,
        // so success and failure paths both dismiss it.
        Utils.openLoadingDialog(fragment.getContext(), fragment.getContext().getString(R.string.loadding_title), fragment.getContext().getString(R.string.loadding_des));

        if (UserData.isYcAccount()) {
            ApiRepoFactory.getVrMakerRepository().createBuildingHQ(name, "", publish).observe(mainActivity, response -> {
                Utils.closeLoadingDialog();

                // These defaults cover a null response: error stays NO_ERROR but rsData stays
                // null, so the success test fails and the else branch logs and toasts the NO_ERROR
                // entry.
                JsonObject rsData = null;
                ErrorCode error = ErrorCode.NO_ERROR;
                if (response != null) {
                    rsData = response.getRsData();
                    error = response.getError();
                }
                if (error == ErrorCode.NO_ERROR && rsData != null) {
                    fragment.startUpload(rsData.get("objectId").getAsString(), true);

                    mainActivity.switchContent(ImportPhotoFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
                } else {
                    Log.e("createBuilding: %d, %s", error.getCode(), error.getMsg());
                    // Only adminv2 users get a denied alert, and only for the two limit errors,
                    // with 2 passed for the building limit and 1 for the panorama limit; other
                    // errors or users get just the toast.
                    if (Globals.userType.equals("adminv2")){
                        if(error == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                            AlertHelper.showFunctionDeniedAlert(fragment.getContext(), 2, new ImportPhotoFragmentBuildingCallbackDenied1(this));
                        } else if (error == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                            AlertHelper.showFunctionDeniedAlert(fragment.getContext(), 1, new ImportPhotoFragmentBuildingCallbackDenied2(this));
                        }
                    }

                    Toast.makeText(fragment.getContext(), mainActivity.getString(error.getMemo()), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Same handling as the HQ branch; only the repository call differs, and Denied3 and
            // Denied4 replace Denied1 and Denied2.
            ApiRepoFactory.getVrMakerRepository().createBuilding(name, "", publish).observe(mainActivity, response -> {
                Utils.closeLoadingDialog();

                JsonObject rsData = null;
                ErrorCode error = ErrorCode.NO_ERROR;
                if (response != null) {
                    rsData = response.getRsData();
                    error = response.getError();
                }
                if (error == ErrorCode.NO_ERROR && rsData != null) {
                    fragment.startUpload(rsData.get("objectId").getAsString(), true);

                    mainActivity.switchContent(ImportPhotoFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
                } else {
                    Log.e("createBuilding: %d, %s", error.getCode(), error.getMsg());
                    if (Globals.userType.equals("adminv2")){
                        if(error == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                            AlertHelper.showFunctionDeniedAlert(fragment.getContext(), 2, new ImportPhotoFragmentBuildingCallbackDenied3(this));
                        } else if (error == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                            AlertHelper.showFunctionDeniedAlert(fragment.getContext(), 1, new ImportPhotoFragmentBuildingCallbackDenied4(this));
                        }
                    }
                    Toast.makeText(fragment.getContext(), mainActivity.getString(error.getMemo()), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Cancelling does nothing, since the request and loading dialog both start only in
     * alertDialogCallback.
     */
    @Override
    public void onCancelAlert() {
    }
}
