/*
 * Confirm action for the denied alert on a building-limit failure in the createBuilding branch:
 * calls openMweb on the fragment's activity, which must be a MainActivity.
 */
package com.mineTro.vrcameraphone.gallery;

import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.helpers.Utils;

class ImportPhotoFragmentWifiCallbackDenied3 implements Utils.AlertDialogCallback {
    final ImportPhotoFragmentWifiCallback callback;

    ImportPhotoFragmentWifiCallbackDenied3(ImportPhotoFragmentWifiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void alertDialogCallback() {
        ((MainActivity) callback.fragment.getActivity()).openMweb();
    }
}
