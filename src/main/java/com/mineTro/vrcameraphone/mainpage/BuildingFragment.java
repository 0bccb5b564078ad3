/*
 * Lists the signed-in user's buildings from Firebase and handles taps on them. In edit mode a tap
 * toggles the building in a shared selection map; otherwise it opens the building's detail screen.
 * The add action checks network, account expiry and enterprise setup in turn, asks for a name,
 * then calls one of two create-building APIs and reports the result. saveImage separately writes a
 * bitmap to a fixed file on external storage.
 */
package com.mineTro.vrcameraphone.mainpage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mineTro.vrcameraphone.FirebaseUIFragmentBuildingBase;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.building.BuildingDetailFragment;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.PermissionHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.users.Profile;
import com.mineTro.vrcameraphone.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BuildingFragment extends FirebaseUIFragmentBuildingBase {

    /**
     * The selection is static, so it is shared by every instance and survives view recreation. A
     * building id is present only while selected, because deselecting removes the entry rather
     * than storing false.
     */
    public static Map<String, Boolean> selectMap = new HashMap<String, Boolean>();
    private Profile profile;
    private String userId;
    /**
     * Kept so the observer lambdas can use this fragment as the lifecycle owner and as the source
     * for getString.
     */
    Fragment fragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        fragment = this;
        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    @Override
    public Query getQuery(DatabaseReference databaseReference) {

        String jsonProfile = ((BaseApplication) BaseApplication.getAppContext()).getDataFromDb("DB_KEY_PROFILE");
        Gson gson = new Gson();

        // If the stored profile JSON fails to parse, the error is swallowed and userId keeps its
        // previous value, which is null before the first successful parse.
        try {
            profile = gson.fromJson(jsonProfile, Profile.class);
            userId = profile.getObjectId();
        }catch(JsonParseException e) {
            //parse errors are ignored
        }

        // Selects only the buildings whose Owner child equals the current user's object id.
        return databaseReference.child("buildings").orderByChild("Owner").equalTo(userId);
    }

    @Override
    public void onLivetourClick(Buildings mBuildings, int position) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Edit mode is read from the main tab fragment on every tap, so a tap always follows its
        // current state.
        boolean isEditMode = mainActivity.getmMyFragmentManager().getMainTabFragment().isEditMode;

        if (isEditMode) {
            // Toggles the selection: an id already in the map is removed, and an absent one is
            // added as true. Tapping the same building twice therefore leaves it unselected.
            if (selectMap != null && selectMap.get(mBuildings.getData().getObjectId()) != null) {
                selectMap.remove(mBuildings.getData().getObjectId());
            } else {
                selectMap.put(mBuildings.getData().getObjectId(), true);
            }
            // Redraws the list so selection marks update, then the action bar count is refreshed
            // from the same map.
            mAdapter.notifyDataSetChanged();

            //refresh the action bar
            mainActivity.getmMyFragmentManager().getMainTabFragment().refreshActionBarTextSelectCount();
        }else {
            // The building is passed as a Serializable under its class's simple name, for the
            // detail fragment to read back.
            Bundle mBundle = new Bundle();
            mBundle.putSerializable(Buildings.class.getSimpleName(), mBuildings);

            mainActivity.addTextToActionBar("");
            mainActivity.switchContent(MainTabFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false, mBundle);
        }
    }

    /**
     * Rebuilds the adapter through the base class, which reruns the query.
     */
    public void refresh() {
        setAdapter();
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to VRmaker/ShareQRcode.jpg under external storage,
     * replacing any earlier file. Returns null when writing failed.
     */
    public static String saveImage(Bitmap bmp) {

        // The file name is fixed, so each call overwrites the previous image.
        String fileName = "ShareQRcode.jpg";

        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VRmaker");
        if(!dir.exists())
            dir.mkdirs();

        File file = new File(dir, fileName);

        // Any existing file is deleted before a new one is written.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // compress reports failure through its return value. The stream is still flushed and
            // closed before null is returned.
            boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            if (!written) return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        // The returned path is rebuilt from the storage root and matches the file written above.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VRmaker/ShareQRcode.jpg";
    }

    @Override
    public void onAddClick() {
        // The checks run in order: network, account expiry, then the enterprise building id for Yc
        // accounts. The first one that fails shows its message and stops the flow before the name
        // dialog.
        if (!Utils.haveInternet(getContext())) {
            Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }
        if (PermissionHelper.isExpired()) {
            // The alert's callback opens the web page through MainActivity.openMweb.
            AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                @Override
                public void alertDialogCallback() {
                    ((MainActivity) getActivity()).openMweb();
                }
            });
            return;
        }

        if (UserData.isYcAccount() && ((Globals.buildingIdforEnterprise == null || Globals.buildingIdforEnterprise.equals("")))) {
            Toast.makeText(getContext(), getContext().getString(R.string.ycCreate), Toast.LENGTH_SHORT).show();
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // The default name is the current local time as twelve digits: year, month, day, hour and
        // minute.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmm");

        String dateString = simpledateformat.format(new Date(currentTimeMillis));

        // The dialog returns the chosen name and a publish flag, and the create call runs only on
        // Done.
        Utils.askNameAlertShow(getContext(), getContext().getString(R.string.naming), dateString, getContext().getString(R.string.done), getContext().getString(R.string.cancel), new Utils.AlertDialogWithNameAndPublishCallback() {
            @Override
            public void alertDialogCallback(String name, boolean isPublish) {
                if (UserData.isYcAccount()) {
                    // Yc accounts create the building through createBuildingHQ, and all other
                    // accounts through createBuilding. Both results are observed with this
                    // fragment as lifecycle owner and handled the same way.
                    ApiRepoFactory.getVrMakerRepository().createBuildingHQ(name, "", isPublish).observe(fragment, (response -> {
                        JsonObject jsdata = null;
                        // A null response leaves errorCode at NO_ERROR with no data. It then falls
                        // into the error branch, and the toast shows NO_ERROR's memo text.
                        ErrorCode errorCode = ErrorCode.NO_ERROR;
                        if (response != null) {
                            jsdata = response.getRsData();
                            errorCode = response.getError();
                        }
                        if (errorCode == ErrorCode.NO_ERROR && jsdata != null) {
                            ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                        } else {
                            Log.e("createBuilding: %d, %s", errorCode.getCode(), errorCode.getMsg());
                            // Limit alerts appear only for the "adminv2" user type. The error
                            // toast below is shown to every user type after them.
                            if (Globals.userType.equals("adminv2")) {
                                if (errorCode == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                                    AlertHelper.showFunctionDeniedAlert(getContext(), 2, new Utils.AlertDialogCallback() {
                                        @Override
                                        public void alertDialogCallback() {
                                            ((MainActivity) getActivity()).openMweb();
                                        }
                                    });
                                } else if (errorCode == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                                    AlertHelper.showFunctionDeniedAlert(getContext(), 1, new Utils.AlertDialogCallback() {
                                        @Override
                                        public void alertDialogCallback() {
                                            ((MainActivity) getActivity()).openMweb();
                                        }
                                    });
                                }
                            }
                            // The toast text comes from the string resource that the error code
                            // carries as its memo.
                            Toast.makeText(getContext(), fragment.getString(errorCode.getMemo()), Toast.LENGTH_LONG).show();
                        }

                    }));
                } else {
                    // Same handling as the Yc branch, using the standard createBuilding endpoint.
                    ApiRepoFactory.getVrMakerRepository().createBuilding(name, "", isPublish).observe(fragment, (response -> {
                        JsonObject jsdata = null;
                        ErrorCode errorCode = ErrorCode.NO_ERROR;
                        if (response != null) {
                            jsdata = response.getRsData();
                            errorCode = response.getError();
                        }
                        if (errorCode== ErrorCode.NO_ERROR&& jsdata != null) {
                            ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                        } else {
                            Log.e("createBuilding: %d, %s", errorCode.getCode(), errorCode.getMsg());
                            if (Globals.userType.equals("adminv2")) {
                                if (errorCode == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                                    AlertHelper.showFunctionDeniedAlert(getContext(), 2, new Utils.AlertDialogCallback() {
                                        @Override
                                        public void alertDialogCallback() {
                                            ((MainActivity) getActivity()).openMweb();
                                        }
                                    });
                                } else if (errorCode == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                                    AlertHelper.showFunctionDeniedAlert(getContext(), 1, new Utils.AlertDialogCallback() {
                                        @Override
                                        public void alertDialogCallback() {
                                            ((MainActivity) getActivity()).openMweb();
                                        }
                                    });
                                }
                            }
                            Toast.makeText(getContext(), fragment.getString(errorCode.getMemo()), Toast.LENGTH_LONG).show();
                        }

                    }));
                }
            }

            @Override
            public void onCancelAlert() {

            }
        });


    }

    /**
     * Only delegates to the base class, keeping its behaviour unchanged.
     */
    @Override
    public void showAddCard(boolean isShow) {
        super.showAddCard(isShow);
    }
}
