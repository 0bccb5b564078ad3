/*
 * Confirm action for the denied alert on a panorama-limit failure in the createBuildingHQ branch:
 * it calls openMweb on the fragment's activity, which must then be a MainActivity.
 */
package com.mineTro.vrcameraphone.gallery;

import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.helpers.Utils;

class ImportPhotoFragmentBuildingCallbackDenied2 implements Utils.AlertDialogCallback {
    final ImportPhotoFragmentBuildingCallback callback;

    ImportPhotoFragmentBuildingCallbackDenied2(ImportPhotoFragmentBuildingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void alertDialogCallback() {
        ((MainActivity) callback.fragment.getActivity()).openMweb();
    }
}
