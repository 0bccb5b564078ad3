/*
 * Lists the panoramas of one tour, loaded by a Firebase query on the "panoramas" node filtered by
 * the tour's id, and handles the toolbar and list actions for that tour. getQuery reads the
 * Buildings argument and fills buildings and buildingId, which the menu handlers, itemClickAction
 * and onHiddenChanged all depend on. Menu actions go through shared gates (network, empty
 * thumbnails, expired permission) before they add panoramas through ShootActivity, delete the
 * tour, open grouping or editing, or share it. A tap runs through a storage-permission check into
 * itemClickAction, which fetches markers and hands a JSON model to UnityFragment. A long press
 * offers copying or deleting one panorama, and navigation uses MainActivity.switchContent with
 * fragment simple names and Bundles.
 */
package com.mineTro.vrcameraphone.building;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mineTro.vrcameraphone.EditorImageActivity;
import com.mineTro.vrcameraphone.FirebaseUIFragmentPanoramaBase;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.PanoramaSelectFragment;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.group.GroupDetailFragment;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.GoogleAPIHelper;
import com.mineTro.vrcameraphone.helpers.JobManager.DownloadPanoramaJob;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.PermissionHelper;
import com.mineTro.vrcameraphone.helpers.ShareBroadcastReceiver;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.UnityCommandHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.BuildingFragment;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.ErrorResp;
import com.mineTro.vrcameraphone.model.ReplaceImageModel;
import com.mineTro.vrcameraphone.model.apiParameter.BuildingsRespParameters;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.MarkersData;
import com.mineTro.vrcameraphone.model.firebase.Panoramas;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;
import com.mineTro.vrcameraphone.model.firebase.Properties;
import com.mineTro.vrcameraphone.model.unityJsonModel.UnityDataModel;
import com.mineTro.vrcameraphone.shoot.ShootActivity;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds on FirebaseUIFragmentPanoramaBase and uses its panoramaAdapter, startIndex, building
 * field, setAdapter and getPanoramaListData; this class supplies the query and the reactions to
 * menu items, clicks and long clicks.
 */
public class BuildingDetailFragment extends FirebaseUIFragmentPanoramaBase {

    /**
     * Tour taken from the fragment arguments in getQuery; it stays null until that method runs,
     * and later code reads its data for the download state, the download status and the marker
     * request.
     */
    Buildings buildings;
    /**
     * Application instance cast to BaseApplication, assigned each time onCreateView runs.
     */
    BaseApplication appContext;
    /**
     * objectId of the shown tour. It is the query filter value, the suffix of the viewer URL for
     * sharing, the id sent to the delete API and local folder name, and the value onHiddenChanged
     * compares against the arguments.
     */
    String buildingId;

    // position of the last clicked panorama
    int iTempClickPosition = 0;

    /**
     * Caches the application, clears the action bar text and turns on the options menu, then lets
     * the base class build the view and its list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        appContext = (BaseApplication) BaseApplication.getAppContext();

        setTitleColor();
        // Without this call Android never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment, so none of the menu actions below would be reachable.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    /**
     * Precondition: the arguments must hold a serialized Buildings under its class simple name, or
     * this throws. The query matches panoramas whose "Building" child equals the id, so for id
     * "abc" only entries with Building == "abc" are listed. It also sets both tour fields as a
     * side effect.
     */
    @Override
    public Query getQuery(DatabaseReference mDatabase) {

        buildings = (Buildings) getArguments().getSerializable(Buildings.class.getSimpleName());
        buildingId = buildings.getData().getObjectId();
        return mDatabase.child("panoramas").orderByChild("Building").equalTo(buildingId);
    }

    /**
     * Public refresh hook; before the base class has created panoramaAdapter the call does
     * nothing.
     */
    public void notifyDataSetChanged() {
        if (panoramaAdapter != null) {
            panoramaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates the panorama menu before the base class adds to it, so items it supplies come after
     * these.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.panorama, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Jgb accounts lose the group, delete and share items; each lookup is null-checked so a
        // menu without one of these ids is left alone.
        if (UserData.isJgbAccount()){
            MenuItem add = menu.findItem(R.id.group);
            if (add != null){
                add.setVisible(false);
            }

            MenuItem delete = menu.findItem(R.id.delete);
            if (delete != null){
                delete.setVisible(false);
            }

            MenuItem share = menu.findItem(R.id.share);
            if (share != null){
                share.setVisible(false);
            }
        }
    }

    /**
     * Walks the adapter in order and stops at the first panorama whose thumbnail is null or empty,
     * returning true; an empty adapter returns false. The menu handler uses it to block actions
     * while any panorama lacks a thumbnail.
     */
    boolean anyThumbnailEmpty(){
        boolean result = false;
        for (int a = 0; a < panoramaAdapter.getCount(); a++){
            Panoramas panoramas = panoramaAdapter.getItem(a);
            if (panoramas.getData().getThumbnail() == null || panoramas.getData().getThumbnail().equals("")){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Home is handled first so back navigation works offline or with missing thumbnails. Every
     * other item, including ids only the base class knows, is stopped by a toast when there is no
     * network or anyThumbnailEmpty is true, before the switch is reached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            backAction();
            return true;
        } else if (!Utils.haveInternet(getContext())){
            final Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT);
            toast.show();
            return true;
        } else if (anyThumbnailEmpty()){
            final Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.msg_uploadFailedState), Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }

        // Precondition: the hosting context must be MainActivity, since the cast fails otherwise;
        // the callbacks below capture this reference.
        final MainActivity mainActivity = (MainActivity) getContext();
        Bundle bundle = new Bundle();

        switch (item.getItemId()) {
            // Adding runs three gates in order: an expired permission shows denied alert type 3
            // with openMweb, the plan's panorama limit blocks when full, and only after the camera
            // permission check does it prepare the shoot session.
            case R.id.add:

                if (PermissionHelper.isExpired()){
                    AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            ((MainActivity) getActivity()).openMweb();
                        }
                    });
                    return true;
                }

                // Remaining slots are the plan limit minus the current count. With a limit of 20
                // and 20 panoramas the result is 0 and adding is blocked; with 19 it is 1 and
                // adding goes on. When the plan or its custom setting is null this check is
                // skipped and no limit applies.
                if (UserData.profile.getPlan() != null
                        && UserData.profile.getPlan().getCustomSetting() != null
                        && UserData.profile.getPlan().getCustomSetting().getPanoramasNumberPerLiveTour() - panoramaAdapter.getCount() <= 0) {

                    // A limit of exactly 30 shows a plain alert whose callback does nothing. Any
                    // other limit shows denied alert type 1, whose callback opens openMweb only
                    // for users whose type is not "agentv2" and whose plan title is "basic" in any
                    // case.
                    if (UserData.profile.getPlan().getCustomSetting().getPanoramasNumberPerLiveTour() == 30){
                        Utils.askAlertShow(getContext(), getContext().getString(R.string.alertTitle_hitPano), getContext().getString(R.string.alertDes_hitPano), getContext().getString(R.string.alertButton_ok), null, new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {
                            }
                        });
                    } else {
                        AlertHelper.showFunctionDeniedAlert(getContext(), 1, new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {
                                if (!Globals.userType.equals("agentv2")
                                        && UserData.profile.getPlan().getTitle().equalsIgnoreCase("basic")) {
                                    ((MainActivity) getActivity()).openMweb();
                                }
                            }
                        });
                    }
                    return true;

                } else if (mainActivity.hasPermissionCamera(320)) {
                    // Makes sure the hidden temp folder under ROOT_FOLDER exists before the shoot
                    // activity starts; mkdirs creates any missing parent folders.
                    String strTempPath = Globals.ROOT_FOLDER + "/.temp/";
                    File tempDir = new File(strTempPath);
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }

                    // The model tells ShootActivity to come from and return to this fragment, to
                    // append panoramas to this tour from the base class's startIndex, and to open
                    // in camera display.
                    AddPanoramaModel addPanoramaModel = new AddPanoramaModel();
                    addPanoramaModel.setFromFragment(BuildingDetailFragment.class.getSimpleName());
                    addPanoramaModel.setFinishToFragment(BuildingDetailFragment.class.getSimpleName());
                    addPanoramaModel.setStartIndex(startIndex);
                    addPanoramaModel.setBuildingId(buildingId);
                    addPanoramaModel.setAddType(AddPanoramaModel.ADD_APPEND);
                    addPanoramaModel.setDisplayType(AddPanoramaModel.DISPLAY_CAMERA);

                    if (UserData.profile.getPlan() != null
                            && UserData.profile.getPlan().getCustomSetting() != null) {
                        // panoLimit is the number of slots left. For example a limit of 20 with 15
                        // panoramas gives 5; without plan data it is left at the model's default.
                        addPanoramaModel.setPanoLimit(UserData.profile.getPlan().getCustomSetting().getPanoramasNumberPerLiveTour() - panoramaAdapter.getCount());
                    }

                    // Goes through the static replace list shared with EditorImageActivity. For
                    // each entry whose new path differs from its source path and whose new file
                    // exists, that file is deleted; entries whose paths are equal keep their file.
                    for (int a = 0; a < EditorImageActivity.listReplaceImageModel.size(); a++) {
                        ReplaceImageModel model = EditorImageActivity.listReplaceImageModel.get(a);
                        File file = new File(model.getNewPath());
                        if (!model.getNewPath().equals(model.getSourcePath())) {
                            if (file.exists()) {

                                file.delete();

                                File sourceFile = new File(model.getSourcePath());
                                if (sourceFile.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    }
                    // Clears the shared static list so the next shooting or editing session starts
                    // with no replace entries left over.
                    EditorImageActivity.listReplaceImageModel.clear();

                    bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), addPanoramaModel);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ShootActivity.class);
                    intent.putExtras(bundle);
                    // Started from the activity with request code 317, so Android delivers the
                    // result to the activity's onActivityResult and not to this fragment.
                    getActivity().startActivityForResult(intent, 317);

                    AnalysisUtils.sendEventToAll("Capture", "ClickOnDetail");
                }
                return true;
            // Deleting the whole tour checks the expired permission first, then refuses Yc
            // accounts with a toast, and only then asks for confirmation.
            case R.id.delete:

                if (PermissionHelper.isExpired()) {
                    AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            ((MainActivity) getActivity()).openMweb();
                        }
                    });
                    return true;
                }

                if (UserData.isYcAccount()) {
                    final Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.ycDelete), Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                }

                // Only the confirm button of this dialog runs the delete. A loading dialog covers
                // the request, and the result is posted back with runOnUiThread so closing the
                // dialog and showing toasts happen on the main thread.
                Utils.askAlertShow(getContext(), "", getContext().getString(R.string.delete_confirm_this_building), getContext().getString(R.string.delete), getContext().getString(R.string.cancel), new Utils.AlertDialogCallback() {
                    @Override
                    public void alertDialogCallback() {
                        OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
                        Utils.openLoadingDialog(BuildingDetailFragment.this.getContext(), BuildingDetailFragment.this.getContext().getString(R.string.loadding_title),
                                BuildingDetailFragment.this.getContext().getString(R.string.loadding_des));
                        okHttpHelper.deleteBuilding(new String[]{buildingId}, new OkHttpHelper.HttpResultListener() {
                            @Override
                            public void onResult(final boolean bSuccess, final String message, final Object mObject) {

                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.closeLoadingDialog();
                                        if (bSuccess) {
                                            // The local folder path is SECOND_FOLDER joined to the
                                            // id with no separator added, so for id "abc" it is
                                            // SECOND_FOLDER + "abc". The folder is removed
                                            // recursively only if it exists.
                                            File file = new File(Globals.SECOND_FOLDER + buildingId);
                                            if (file.exists()) {
                                                FileUtils.deleteRecursive(getContext(), file);
                                            }
                                            ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                                            // After a successful delete the tour no longer exists,
                                            // so the user is returned to MainTabFragment.
                                            mainActivity.switchContent(BuildingDetailFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);

                                        } else {
                                            // On failure only "adminv2" users whose response is an
                                            // ErrorResp with code 2023, 2025 or 1025 also get the
                                            // upgrade prompt leading to openMweb. The server
                                            // message toast is shown on every failure.
                                            if (mObject != null && Globals.userType.equals("adminv2")) {
                                                ErrorResp errorResp = (ErrorResp) mObject;
                                                if (errorResp.getCode() == 2023
                                                        || errorResp.getCode() == 2025
                                                        || errorResp.getCode() == 1025) {
                                                    if (Globals.userType.equals("adminv2")) {
                                                        Utils.askAlertShow(getContext(),
                                                                getContext().getString(R.string.alert_title_remind),
                                                                getContext().getString(R.string.alert_body_ask_upgrade),
                                                                new Utils.AlertDialogCallback() {
                                                                    @Override
                                                                    public void alertDialogCallback() {
                                                                        ((MainActivity) getContext()).openMweb();
                                                                    }
                                                                }
                                                        );
                                                    }
                                                }
                                            }
                                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                return true;
            // Grouping is refused while this tour is in download state, checked before the expired
            // permission. It then opens BuildingDetailGroupFragment with only the tour id in the
            // bundle.
            case R.id.group:

                if (Utils.isDownloadState(buildings.getData().getObjectId())){
                    final Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.block_action_if_process_state_hint), Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                }

                if (PermissionHelper.isExpired()) {
                    AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            ((MainActivity) getActivity()).openMweb();
                        }
                    });
                    return true;
                }

                Bundle groupData = new Bundle();
                groupData.putString("buildingId", buildingId);
                mainActivity.switchContent(BuildingDetailFragment.class.getSimpleName(), BuildingDetailGroupFragment.class.getSimpleName(), false, groupData);

                return true;
            // Editing resets the edit fragment's edited flag to false before switching, so that
            // fragment starts each edit flow unmodified, and passes the whole tour in the bundle.
            case R.id.edit:

                if (PermissionHelper.isExpired()) {
                    AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            ((MainActivity) getActivity()).openMweb();
                        }
                    });
                    return true;
                }

                AnalysisUtils.sendEventToAll("EditBuilding", "FlowStart");
                mainActivity.getmMyFragmentManager().getBuildingEditInfoFragment().setEdited(false);
                // The inherited building field holds the same tour as the buildings field set in
                // getQuery.
                bundle.putSerializable(Buildings.class.getSimpleName(), building);
                mainActivity.switchContent(BuildingDetailFragment.class.getSimpleName(), BuildingEditInfoFragment.class.getSimpleName(), false, bundle);
                return true;
            // Sharing needs at least one panorama and a network connection; the bottom sheet is
            // only shown when both hold.
            case R.id.share:

                if (panoramaAdapter.getCount() == 0) {
                    final Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.cant_share_empty_livetour), Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                } else if (!Utils.haveInternet(getContext())) {
                    final Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                }

                // Shows the share_option menu as a bottom sheet. Its listener handles four item
                // ids, and any other id does nothing; the shown and dismissed callbacks are empty.
                new BottomSheet.Builder(getContext())
                        .setSheet(R.menu.share_option)
                        .setListener(new BottomSheetListener() {
                            @Override
                            public void onSheetShown() {

                            }

                            @Override
                            public void onSheetItemSelected(MenuItem item) {

                                // Declared final so the Street View share button listener below
                                // can capture it and fill it later, when the user confirms.
                                final Bundle bundle = new Bundle();

                                switch (item.getItemId()) {
                                    // The shared text is VIEWER_URL followed directly by the tour
                                    // id.
                                    case R.id.share_link:
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, Globals.VIEWER_URL + buildingId);

                                        Intent chooserIntent = null;

                                        // On API 22 and above the chooser gets the IntentSender of
                                        // a broadcast PendingIntent, so Android notifies
                                        // ShareBroadcastReceiver with the chosen target and these
                                        // extras (title "Building" and the tour id).
                                        // FLAG_CANCEL_CURRENT replaces an earlier pending intent
                                        // with request code 0, so the extras are always current.
                                        // Older versions show a plain chooser.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                            Intent intLink = new Intent(getContext(), ShareBroadcastReceiver.class);
                                            intLink.putExtra(Intent.EXTRA_TITLE, "Building");
                                            intLink.putExtra(Intent.EXTRA_TEXT, building.getData().getObjectId());

                                            final PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intLink, PendingIntent.FLAG_CANCEL_CURRENT);
                                            chooserIntent = Intent.createChooser(shareIntent, getContext().getString(R.string.share_type_link), pendingIntent.getIntentSender());
                                        } else {
                                            chooserIntent = Intent.createChooser(shareIntent, getContext().getString(R.string.share_type_link));
                                        }
                                        getContext().startActivity(chooserIntent);
                                        AnalysisUtils.sendEventToAll("Share", "Link");
                                        break;
                                    // The share_facebook option returns from the listener on an
                                    // expired permission. Otherwise it opens
                                    // PanoramaSelectFragment with the tour, this fragment as
                                    // fromFragment and shareType "facebook", so the user can pick
                                    // panoramas there.
                                    case R.id.share_facebook:

                                        if (PermissionHelper.isExpired()) {
                                            AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                                                @Override
                                                public void alertDialogCallback() {
                                                    mainActivity.openMweb();
                                                }
                                            });
                                            return;
                                        }

                                        MainActivity activity = (MainActivity) getActivity();
                                        bundle.putSerializable(Buildings.class.getSimpleName(), building);
                                        bundle.putString("fromFragment", BuildingDetailFragment.class.getSimpleName());
                                        bundle.putString("shareType", "facebook");
                                        activity.switchContent(BuildingDetailFragment.class.getSimpleName(), PanoramaSelectFragment.class.getSimpleName(), false, bundle);
                                        AnalysisUtils.sendEventToAll("Share", "Facebook");
                                        break;
                                    // Encodes the viewer URL as a 150 by 150 QR code in UTF-8 with
                                    // ZXing's highest error correction level H, then shares it as
                                    // an image.
                                    case R.id.share_qrcode:
                                        String url = Globals.VIEWER_URL + buildingId;
                                        int width = 150;
                                        int height = 150;

                                        Map<EncodeHintType, Object> hintMap = new EnumMap(EncodeHintType.class);
                                        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                                        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                        try {
                                            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                                            BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE, width, height, hintMap);
                                            Bitmap qrCode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                                            // The outer loop runs over rows and the inner loop
                                            // over columns, and setPixel takes the column first.
                                            // For example bitMatrix.get(10, 3) true makes pixel
                                            // column 10, row 3 black; every other module becomes
                                            // white.
                                            for (int x = 0; x < height; x++) {
                                                for (int y = 0; y < width; y++) {
                                                    qrCode.setPixel(y, x, bitMatrix.get(y, x) ? Color.BLACK : Color.WHITE);
                                                }
                                            }
                                            // saveImage returns the written file path or null. On
                                            // null a failure toast is shown and the break leaves
                                            // the switch, so the QRcode analytics event is not
                                            // sent.
                                            String path = BuildingFragment.saveImage(qrCode);
                                            if (path == null) {
                                                Toast.makeText(getContext(), getContext().getString(R.string.post_share_fail), Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                            File image = new File(path);

                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("image/jpeg");

                                            // FileProvider gives the receiving app a content URI
                                            // in place of a file path; the authority string has to
                                            // equal the one the provider is declared with, or
                                            // getUriForFile throws.
                                            Uri uri = FileProvider.getUriForFile(getContext(), "com.mineTro.vrcameraphone.fileprovider", image);
                                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                                            getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.share_type_qrcode)));
                                        } catch (WriterException e) {
                                            e.printStackTrace();
                                        }
                                        AnalysisUtils.sendEventToAll("Share", "QRcode");
                                        break;
                                    // The Street View option returns on an expired permission.
                                    // Otherwise it shows a full-screen policy dialog, and the
                                    // upload only starts from its share button.
                                    case R.id.share_streetview:

                                        if (PermissionHelper.isExpired()) {
                                            AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                                                @Override
                                                public void alertDialogCallback() {
                                                    mainActivity.openMweb();
                                                }
                                            });
                                            return;
                                        }

                                        final Dialog dialogFullScreen = new Dialog(mainActivity, R.style.full_screen_dialog);
                                        final View viewFullScreen = mainActivity.getLayoutInflater().inflate(R.layout.dialog_fullscreen_streetview_policy, null);

                                        TextView description = (TextView) viewFullScreen.findViewById(R.id.description);
                                        Button btnShare = (Button) viewFullScreen.findViewById(R.id.share);
                                        Button btnCancel = (Button) viewFullScreen.findViewById(R.id.cancel);

                                        // Tapping the description opens the contribution policy
                                        // page in an external viewer through ACTION_VIEW.
                                        description.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/contributionpolicy/answer/7422880?hl=en"));
                                                mainActivity.startActivity(intent);
                                            }
                                        });

                                        // Fills the captured bundle with the tour, this fragment
                                        // as fromFragment and shareType "googleStreetView", hands
                                        // it to GoogleAPIHelper.uploadToStreetView, then dismisses
                                        // the dialog.
                                        btnShare.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                GoogleAPIHelper googleAPIHelper = new GoogleAPIHelper((MainActivity) getContext());
                                                bundle.putSerializable(Buildings.class.getSimpleName(), building);
                                                bundle.putString("fromFragment", BuildingDetailFragment.class.getSimpleName());
                                                bundle.putString("shareType", "googleStreetView");
                                                googleAPIHelper.uploadToStreetView(bundle);
                                                dialogFullScreen.dismiss();
                                            }
                                        });

                                        btnCancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialogFullScreen.dismiss();
                                            }
                                        });

                                        dialogFullScreen.setContentView(viewFullScreen);
                                        // The window size is set after the content view so the
                                        // dialog fills the screen in both directions.
                                        dialogFullScreen.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                        dialogFullScreen.show();
                                        AnalysisUtils.sendEventToAll("Share", "StreetView");
                                        break;
                                }
                            }

                            @Override
                            public void onSheetDismissed(int i) {

                            }
                        }).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the same navigation as the home button and always returns false afterwards.
     */
    @Override
    public boolean interceptBackPressed() {
        backAction();
        return false;
    }

    /**
     * Jgb accounts never leave this screen through back. A tour opened from GroupDetailFragment
     * returns there with its Properties; every other case resets the action bar text to "VR Maker"
     * and returns to MainTabFragment.
     */
    void backAction() {
        if (UserData.isJgbAccount()){
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getString("fromFragment") != null && bundle.getString("fromFragment").equals(GroupDetailFragment.class.getSimpleName())) {
            if (bundle.getString("fromFragment") != null) {
                // Removes the key from the fragment's own arguments Bundle, so a later back press
                // on the same arguments goes to MainTabFragment unless fromFragment is set again.
                bundle.remove("fromFragment");
            }

            Bundle propertiesData = new Bundle();
            // Only the Properties object from the arguments is passed on; if it is missing, a null
            // value is put under that key.
            propertiesData.putSerializable(Properties.class.getSimpleName(), bundle.getSerializable(Properties.class.getSimpleName()));
            mainActivity.switchContent(BuildingDetailFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false, propertiesData);

        } else {
            mainActivity.addTextToActionBar("VR Maker");
            mainActivity.switchContent(BuildingDetailFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
        }
    }

    /**
     * Stores the tapped position first, so itemClickAction can read it as an index into
     * getPanoramaListData. When hasPermissionStorage(304) returns false the position stays stored
     * but no action runs.
     */
    @Override
    public void listOnItemClick(int iClickPosition) {
        iTempClickPosition = iClickPosition;

        if (!((MainActivity) getActivity()).hasPermissionStorage(304)) {
            return;
        } else {
            itemClickAction();
        }
    }

    /**
     * On the first long press after install, while DB_KEY_TEACH_EDIT_SINGLE_PANO is true, the flag
     * is cleared and the list is refreshed so the rows are redrawn with the flag now false.
     */
    @Override
    public void listonItemLongClick(final int position) {
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        if (baseApplication.getBooleanDataFromDb("DB_KEY_TEACH_EDIT_SINGLE_PANO")) {
            baseApplication.setBooleanDataToDb("DB_KEY_TEACH_EDIT_SINGLE_PANO", false);
            panoramaAdapter.notifyDataSetChanged();
        }

        // Panoramas that have data but an empty or null thumbnail get no options, and the method
        // returns before the LongPress event is sent. A panorama whose data is null fails this
        // test and still gets the options.
        if (panoramaAdapter.getItem(position).getData() != null && (panoramaAdapter.getItem(position).getData().getThumbnail() == null || "".equals(panoramaAdapter.getItem(position).getData().getThumbnail()))) {
            return;
        } else {
            final MainActivity mainActivity = (MainActivity) getContext();

            // Option index 0 copies the panorama to another tour and index 1 deletes it. The
            // expired permission is checked only after the user has chosen an option.
            AlertHelper.photoOptionsAlertShow(getContext(), new String[]{getContext().getString(R.string.buildingDetail_addToOtherLiveTour), getContext().getString(R.string.buildingDetail_deletePano)}, new AlertHelper.AlertDialogChooseCallback() {
                @Override
                public void alertDialogCallback(int iChoice) {

                    if (PermissionHelper.isExpired()) {
                        AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {
                                ((MainActivity) getActivity()).openMweb();
                            }
                        });
                        return;
                    }

                    switch (iChoice) {
                        case 0:

                            AnalysisUtils.sendEventToAll("EditBuilding", "LongPressCopy");
                            Bundle bundle = new Bundle();
                            // Only the panorama's objectId is passed;
                            // BuildingDetailCopyPanoFragment is opened with it as its sole
                            // argument.
                            bundle.putString("panoramaId", panoramaAdapter.getItem(position).getData().getObjectId());

                            mainActivity.switchContent(BuildingDetailFragment.class.getSimpleName(), BuildingDetailCopyPanoFragment.class.getSimpleName(), false, bundle);
                            break;

                        case 1:
                            // The panorama is read from the adapter at the captured position only
                            // when the user confirms, and a list with its single id is sent to
                            // deletePanorama.
                            Utils.askAlertShow(getContext(), "", getContext().getString(R.string.delete_confirm_this_panorama), getContext().getString(R.string.delete), getContext().getString(R.string.cancel), new Utils.AlertDialogCallback() {
                                @Override
                                public void alertDialogCallback() {
                                    OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
                                    Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title),getContext().getString(R.string.loadding_des));
                                    List<String> selectPanos = new ArrayList<String>();
                                    selectPanos.add(panoramaAdapter.getItem(position).getData().getObjectId());
                                    okHttpHelper.deletePanorama(selectPanos, new OkHttpHelper.HttpResultListener() {
                                        @Override
                                        public void onResult(final boolean bSuccess, final String message, final Object mObject) {

                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utils.closeLoadingDialog();
                                                    // Failure handling mirrors the tour delete:
                                                    // "adminv2" users with ErrorResp code 2023, 2025 or
                                                    // 1025 get the upgrade prompt, and every failure
                                                    // shows the server message.
                                                    if (!bSuccess) {
                                                        if (mObject != null && Globals.userType.equals("adminv2")) {
                                                            ErrorResp errorResp = (ErrorResp) mObject;
                                                            if (errorResp.getCode() == 2023
                                                                    || errorResp.getCode() == 2025
                                                                    || errorResp.getCode() == 1025) {
                                                                if (Globals.userType.equals("adminv2")) {
                                                                    Utils.askAlertShow(getContext(),
                                                                            getContext().getString(R.string.alert_title_remind),
                                                                            getContext().getString(R.string.alert_body_ask_upgrade),
                                                                            new Utils.AlertDialogCallback() {
                                                                                @Override
                                                                                public void alertDialogCallback() {
                                                                                    ((MainActivity) getContext()).openMweb();
                                                                                }
                                                                            }
                                                                    );
                                                                }
                                                            }
                                                        }
                                                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            // This event is sent as soon as the confirmation dialog is shown,
                            // whether or not the user confirms the delete.
                            AnalysisUtils.sendEventToAll("EditBuilding", "LongPressDelete");
                            break;
                    }
                }
            });
        }

        AnalysisUtils.sendEventToAll("EditBuilding", "LongPress");
    }

    /**
     * Opens the tapped panorama in the Unity viewer. It needs a network connection, no download in
     * progress and every file of the tour already stored locally, in that order.
     */
    public void itemClickAction() {

        if (!Utils.haveInternet(getContext())){
            Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }

        if (Utils.isDownloadState(buildings.getData().getObjectId())){
            Toast.makeText(getContext(), getContext().getString(R.string.block_action_if_process_state_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        // If the tour's files are not all on the device, a download job is scheduled for the tour
        // and its panorama list with the flag true, and the method returns; the user must tap
        // again once the data is ready.
        if (!FileUtils.getBuildingDownloadedStatus(buildings.getData(), getPanoramaListData())) {
            Toast.makeText(getContext(), getContext().getString(R.string.data_preparing), Toast.LENGTH_SHORT).show();
            DownloadPanoramaJob.scheduleJob(buildings.getData(), getPanoramaListData(), true);
            return;
        }

        // The model carries the tapped panorama's id, the tour, every panorama of the list, the
        // profile, a copy of the request headers as server info and the flow "preview".
        final UnityDataModel unityDataModel = new UnityDataModel();
        final PanoramasData panoramasData = getPanoramaListData().get(iTempClickPosition);
        BuildingsData buildingsData = buildings.getData();
        List<PanoramasData> panoramasDatas = getPanoramaListData();
        unityDataModel.setCurrentPanoId(panoramasData.getObjectId());
        unityDataModel.setBuildingsData(buildingsData);
        unityDataModel.setPanoramasData(panoramasDatas);
        unityDataModel.setProfile(UserData.profile);
        unityDataModel.setServerInfo(new HashMap<>(Globals.headerMap));
        unityDataModel.setFlow("preview");
        // The "url" entry with BASE_URL is added to a copy of Globals.headerMap, so the request
        // headers stay as they are.
        unityDataModel.getServerInfo().put("url", Globals.BASE_URL);

        OkHttpHelper okHttpHelper = new OkHttpHelper(getActivity());
        Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title),
            getContext().getString(R.string.loadding_des));
        // Markers are fetched only now and added to the model when the response arrives, so the
        // Unity model sent below always includes the latest markers.
        okHttpHelper.getMarkersByBuildingId(buildings.getData().getObjectId(), new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean bSuccess, final String message, Object response) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.closeLoadingDialog();
                        if (bSuccess) {

                            final Gson gson = new Gson();
                            Type type = new TypeToken<BuildingsRespParameters>() {
                            }.getType();
                            // On success the message holds the response JSON; it is parsed as
                            // BuildingsRespParameters and only its markers list is kept.
                            List<MarkersData> markersData = gson.<BuildingsRespParameters>fromJson(message, type).getMarkers();
                            unityDataModel.setMarkersData(markersData);
                            // The model is serialized after the markers are set, and this
                            // fragment's name is passed so UnityFragment can return here; the
                            // switch to UnityFragment follows the command.
                            UnityCommandHelper.sendEventOnPhotoPickAndSetBackFragment(gson.toJson(unityDataModel), BuildingDetailFragment.class.getSimpleName());
                            ((MainActivity) getContext()).switchContent(BuildingDetailFragment.class.getSimpleName(), UnityFragment.class.getSimpleName(), true);
                        } else {
                            // On failure the server message is shown and the user stays on this
                            // list.
                            final Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * When the fragment is shown again it clears UnityFragment.switchPageFromUnity and reloads the
     * list only if the arguments now hold a different tour. For example a current id "abc" with
     * arguments holding "xyz" calls setAdapter, while a matching id keeps the existing list.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            UnityFragment.switchPageFromUnity = false;
            Buildings buildingsTemp = (Buildings) getArguments().getSerializable(Buildings.class.getSimpleName());
            if (!buildingId.equals(buildingsTemp.getData().getObjectId())) {
                setAdapter();
            }
            setTitleColor();
        }
        // The base class is called for both shown and hidden changes, after this class's own work
        // when shown.
        super.onHiddenChanged(hidden);
    }

    /**
     * Sets the action bar text to empty. While the fragment is detached getContext returns null,
     * and the call is skipped.
     */
    public void setTitleColor() {
        MainActivity mainActivity = (MainActivity) getContext();
        if (mainActivity != null) {
            mainActivity.addTextToActionBar("");
        }
    }

}
