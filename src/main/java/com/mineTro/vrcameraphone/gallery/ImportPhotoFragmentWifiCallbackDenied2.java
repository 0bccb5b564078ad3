/*
 * Confirm action for the denied alert on a panorama-limit failure in the createBuildingHQ branch:
 * calls openMweb on the fragment's activity, which must be a MainActivity.
 */
package com.mineTro.vrcameraphone.gallery;

import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.helpers.Utils;

class ImportPhotoFragmentWifiCallbackDenied2 implements Utils.AlertDialogCallback {
    final ImportPhotoFragmentWifiCallback callback;

    ImportPhotoFragmentWifiCallbackDenied2(ImportPhotoFragmentWifiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void alertDialogCallback() {
        ((MainActivity) callback.fragment.getActivity()).openMweb();
    }
}
