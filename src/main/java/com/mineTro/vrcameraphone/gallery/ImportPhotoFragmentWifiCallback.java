/*
 * Handles the name-and-publish dialog shown with the fragment's Wi-Fi connection frame, creating a
 * building and uploading the fragment's selected photos into it. alertDialogCallback calls
 * createBuildingHQ for accounts where UserData.isYcAccount() is true and createBuilding otherwise,
 * and observes the response with mainActivity as owner. On success it passes the new objectId
 * together with the fragment's path and panorama-parameter lists to startUpload, hides the Wi-Fi
 * frame and shows the main tab. On failure it logs, may raise a function-denied alert for adminv2
 * users, and always shows a toast, leaving the frame visible.
 */
package com.mineTro.vrcameraphone.gallery;

import android.view.View;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.utils.Log;

class ImportPhotoFragmentWifiCallback implements Utils.AlertDialogWithNameAndPublishCallback {
    final ImportPhotoFragment fragment;
    final MainActivity mainActivity;

    ImportPhotoFragmentWifiCallback(ImportPhotoFragment fragment, MainActivity mainActivity) {
        this.fragment = fragment;
        this.mainActivity = mainActivity;
    }

    @Override
    public void onCancelAlert(){
        fragment.switchWifiConnectionFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void alertDialogCallback(String name, boolean publish) {
        // This method opens no loading dialog itself; each observer still calls
        // Utils.closeLoadingDialog() first when the response arrives.
        if (UserData.isYcAccount()) {
            ApiRepoFactory.getVrMakerRepository().createBuildingHQ(name, "", publish).observe(mainActivity, response -> {
                Utils.closeLoadingDialog();

                // A null response keeps NO_ERROR with null rsData, so the else branch runs and
                // toasts the NO_ERROR memo.
                JsonObject rsData = null;
                ErrorCode error = ErrorCode.NO_ERROR;
                if (response != null) {
                    rsData = response.getRsData();
                    error = response.getError();
                }
                if (error == ErrorCode.NO_ERROR && rsData != null) {
                    // mListPath and mListPanoramasParameters are read from the fragment when the
                    // response arrives, not when the dialog was confirmed.
                    fragment.startUpload(rsData.get("objectId").getAsString(), fragment.mListPath, fragment.mListPanoramasParameters, true, 0);

                    fragment.switchWifiConnectionFrameLayout.setVisibility(View.GONE);
                    mainActivity.switchContent(ImportPhotoFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
                } else {
                    Log.e("createBuilding: %d, %s", error.getCode(), error.getMsg());
                    // Only adminv2 users see the denied alert, with 2 passed for the building
                    // limit and 1 for the panorama limit; everyone still gets the toast.
                    if (Globals.userType.equals("adminv2")){
                        if(error == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                            AlertHelper.showFunctionDeniedAlert(fragment.getContext(), 2, new ImportPhotoFragmentWifiCallbackDenied1(this));
                        } else if (error == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                            AlertHelper.showFunctionDeniedAlert(fragment.getContext(), 1, new ImportPhotoFragmentWifiCallbackDenied2(this));
                        }
                    }
                    Toast.makeText(fragment.getContext(), mainActivity.getString(error.getMemo()), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Same steps as the HQ branch, using createBuilding and the Denied3 and Denied4
            // callbacks.
            ApiRepoFactory.getVrMakerRepository().createBuilding(name, "", publish).observe(mainActivity, response -> {
                Utils.closeLoadingDialog();

                JsonObject rsData = null;
                ErrorCode error = ErrorCode.NO_ERROR;
                if (response != null) {
                    rsData = response.getRsData();
                    error = response.getError();
                }
                if (error == ErrorCode.NO_ERROR && rsData != null) {
                    fragment.startUpload(rsData.get("objectId").getAsString(), fragment.mListPath, fragment.mListPanoramasParameters, true, 0);

                    fragment.switchWifiConnectionFrameLayout.setVisibility(View.GONE);
                    mainActivity.switchContent(ImportPhotoFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
                } else {
                    Log.e("createBuilding: %d, %s", error.getCode(), error.getMsg());
                    if (Globals.userType.equals("adminv2")){
                        if(error == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                            AlertHelper.showFunctionDeniedAlert(fragment.getContext(), 2, new ImportPhotoFragmentWifiCallbackDenied3(this));
                        } else if (error == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                            AlertHelper.showFunctionDeniedAlert(fragment.getContext(), 1, new ImportPhotoFragmentWifiCallbackDenied4(this));
                        }
                    }
                    Toast.makeText(fragment.getContext(), mainActivity.getString(error.getMemo()), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
