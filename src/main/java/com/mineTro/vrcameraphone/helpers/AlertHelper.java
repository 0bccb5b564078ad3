/*
 * Builds the app's modal UI: list pickers that report a tapped index, a denial alert chosen by
 * mode, user role and plan, and three bottom-sheet dialogs for a building's floor plan. The floor
 * plan sheets lead into one another: alertFloorEmpty hands over to alertFloor when a plan URL
 * exists, both open alertFloorChooser, and the chooser's back button returns to whichever of the
 * two fits the building. Import and scan pass the building on through static fields rather than
 * arguments. Several handlers cast the Context to Activity or MainActivity, so callers must pass
 * one.
 */
package com.mineTro.vrcameraphone.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.TransformImageActivity;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.model.apiParameter.BuildingsParameters;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;

import java.util.HashMap;
import java.util.Map;

public class AlertHelper {

    /**
     * CAMERA and IMPORT equal the item indices 0 and 1 that the two-item photoOptionsAlertShow
     * reports, so callers can compare the callback's which against them.
     */
    public static final int CAMERA = 0;
    public static final int IMPORT = 1;

    /**
     * Modes for showFunctionDeniedAlert; EXPIRED is also forced whenever the plan is reported
     * expired, whatever mode was passed.
     */
    public static final int PERMISSION = 0;
    public static final int HIT_LIMIT_PANO = 1;
    public static final int HIT_LIMIT_BUILDING = 2;
    public static final int EXPIRED = 3;

    /**
     * Receives the zero-based position of the tapped list item; a setItems dialog closes itself
     * after the tap.
     */
    public interface AlertDialogChooseCallback {
        void alertDialogCallback(int which);
    }

    public static void photoOptionsAlertShow(Context context, final AlertDialogChooseCallback alertDialogChooseCallback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Item order fixes the mapping: taking a picture is index 0 (CAMERA) and choosing one is
        // index 1 (IMPORT).
        alertDialogBuilder.setItems(new CharSequence[]
                        {context.getString(R.string.imageFromTake), context.getString(R.string.imageFromChoose)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialogChooseCallback.alertDialogCallback(which);
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Same picker with caller-supplied labels; which indexes into choose, so the array order
     * decides what each index means.
     */
    public static void photoOptionsAlertShow(Context context, String[] choose, final AlertDialogChooseCallback alertDialogChooseCallback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setItems(choose,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialogChooseCallback.alertDialogCallback(which);
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Picks title, message and button labels from the mode, Globals.userType and the plan title in
     * UserData.profile, then shows one alert. When userType is "adminv2", UserData.profile and its
     * plan must be set, since their titles are read directly.
     */
    public static void showFunctionDeniedAlert(Context context, int alertMode, final Utils.AlertDialogCallback alertDialogCallback){
        String title = "";
        String description = "";
        String buttonMessageOK = "";
        String buttonMessageCancel = "";

        // Expiry takes priority: when PermissionHelper.isExpired() is true the requested mode is
        // replaced before the switch, so a PERMISSION call from an expired admin shows the expired
        // alert.
        if (PermissionHelper.isExpired()) {
            alertMode = EXPIRED;
        }

        switch (alertMode) {
            case PERMISSION:
                switch (Globals.userType) {
                    case "agentv2":
                        title = context.getString(R.string.alertTitle_permissionDenied);
                        description = context.getString(R.string.alertDes_permissionDenied_agent);
                        buttonMessageOK = context.getString(R.string.alertButton_ok);
                        break;
                    case "adminv2":
                        // Premium and ultimate admins, compared case-insensitively, get a plain
                        // OK; any other admin plan gets an upgrade button plus cancel.
                        if (UserData.profile.getPlan().getTitle().equalsIgnoreCase("premium") || UserData.profile.getPlan().getTitle().equalsIgnoreCase("ultimate")) {
                            title = context.getString(R.string.alertTitle_permissionDenied);
                            description = context.getString(R.string.alertDes_permissionDenied_v1);
                            buttonMessageOK = context.getString(R.string.alertButton_ok);
                        } else {
                            title = context.getString(R.string.alertTitle_permissionDenied);
                            description = context.getString(R.string.alertDes_permissionDenied_admin);
                            buttonMessageOK = context.getString(R.string.upgrade);
                            buttonMessageCancel = context.getString(R.string.cancel);
                        }
                        break;
                    default:
                        title = context.getString(R.string.alertTitle_permissionDenied);
                        description = context.getString(R.string.alertDes_permissionDenied_v1);
                        buttonMessageOK = context.getString(R.string.alertButton_ok);
                        break;
                }
                break;
            case HIT_LIMIT_PANO:
                switch (Globals.userType) {
                    case "adminv2":
                        // Only admins on the "basic" plan get the upgrade wording here.
                        if (UserData.profile.getPlan().getTitle().equalsIgnoreCase("basic")) {
                            title = context.getString(R.string.alertTitle_hitPano);
                            description = context.getString(R.string.alertDes_hitPano_basicAdmin);
                            buttonMessageOK = context.getString(R.string.upgrade);
                            buttonMessageCancel = context.getString(R.string.cancel);
                        } else {
                            title = context.getString(R.string.alertTitle_hitPano);
                            description = context.getString(R.string.alertDes_hitPano);
                            buttonMessageOK = context.getString(R.string.alertButton_ok);
                        }
                        break;
                    default:
                        title = context.getString(R.string.alertTitle_hitPano);
                        description = context.getString(R.string.alertDes_hitPano);
                        buttonMessageOK = context.getString(R.string.alertButton_ok);
                        break;
                }
                // The case returns here, so for HIT_LIMIT_PANO only this long toast reaches the
                // user and alertDialogCallback is never called.
                Toast.makeText(context, R.string.alertDes_hitPano_basicAdmin, Toast.LENGTH_LONG).show();
                return;
            case HIT_LIMIT_BUILDING:
                switch (Globals.userType) {
                    case "agentv2":
                        title = context.getString(R.string.alertTitle_hitBuilding);
                        description = context.getString(R.string.alertDes_hitBuilding_agent);
                        buttonMessageOK = context.getString(R.string.alertButton_ok);
                        break;
                    case "adminv2":
                        if (UserData.profile.getPlan().getTitle().equalsIgnoreCase("premium") || UserData.profile.getPlan().getTitle().equalsIgnoreCase("ultimate")) {
                            title = context.getString(R.string.alertTitle_hitBuilding);
                            description = context.getString(R.string.alertDes_hitBuilding_v1);
                            buttonMessageOK = context.getString(R.string.alertButton_ok);
                        } else {
                            title = context.getString(R.string.alertTitle_hitBuilding);
                            description = context.getString(R.string.alertDes_hitBuilding_admin);
                            buttonMessageOK = context.getString(R.string.upgrade);
                            buttonMessageCancel = context.getString(R.string.cancel);
                        }
                        break;
                    default:
                        title = context.getString(R.string.alertTitle_hitBuilding);
                        description = context.getString(R.string.alertDes_hitBuilding_v1);
                        buttonMessageOK = context.getString(R.string.alertButton_ok);
                        break;
                }
                // Same as the pano limit: the method ends after this toast, so no dialog is built
                // and no callback runs.
                Toast.makeText(context, R.string.alertDes_hitBuilding_v1, Toast.LENGTH_LONG).show();
                return;

            // Admins get the plan_expired_button label plus cancel; agents and any other user type
            // get OK only.
            case EXPIRED:
                switch (Globals.userType) {
                    case "agentv2":
                        title = context.getString(R.string.alertTitle_expired);
                        description = context.getString(R.string.alertDes_expired_agent);
                        buttonMessageOK = context.getString(R.string.alertButton_ok);
                        break;
                    case "adminv2":
                        title = context.getString(R.string.alertTitle_expired);
                        description = context.getString(R.string.alertDes_expired_admin);
                        buttonMessageOK = context.getString(R.string.plan_expired_button);
                        buttonMessageCancel = context.getString(R.string.cancel);
                        break;
                    default:
                        title = context.getString(R.string.alertTitle_expired);
                        description = context.getString(R.string.alertDes_expired_agent);
                        buttonMessageOK = context.getString(R.string.alertButton_ok);
                        break;
                }
                break;
        }
        // Reached for PERMISSION, EXPIRED, and any mode value matching no case, which leaves all
        // four strings empty.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(description);
        alertDialogBuilder.setPositiveButton(buttonMessageOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The callback runs only for an admin whose plan is neither premium nor ultimate:
                // an expired "basic" admin tapping the expiry button triggers it, while an expired
                // "premium" admin's tap only closes the dialog.
                if (alertDialogCallback != null) {
                    switch (Globals.userType) {
                        case "adminv2":
                            if (!UserData.profile.getPlan().getTitle().equalsIgnoreCase("premium") &&
                                    !UserData.profile.getPlan().getTitle().equalsIgnoreCase("ultimate"))
                                alertDialogCallback.alertDialogCallback();
                            break;
                    }
                }
            }
        });

        // A cancel button is added only when a cancel label was set, that is, in the admin upgrade
        // and admin expiry branches; its listener is empty because the builder dismisses the
        // dialog on tap.
        if (buttonMessageCancel != null && !buttonMessageCancel.equals("")) {
            alertDialogBuilder.setNegativeButton(buttonMessageCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        alertDialogBuilder.show();
    }

    /**
     * Reports the floor plan outcome: the new file path after a transform, or that the plan was
     * removed.
     */
    public interface FloorPlanResult{
        void onTransformSuccess(String resultFilePath);
        void onDiscardSuccess();
    }

    /**
     * Building handed over for an AR scan; within this class only the scan button in
     * alertFloorChooser writes it, and being static it outlives the dismissed dialog.
     */
    public static Buildings buildings;

    /**
     * Returns silently when the building or its data is null, and delegates to alertFloor when a
     * non-empty floor plan URL already exists, so this empty-state sheet appears only when there
     * is nothing to show.
     */
    public static void alertFloorEmpty(Context context, final boolean isEditMode,
                                       final Buildings building, FloorPlanResult floorPlanResult
    ){
        if(building == null)return;
        if(building.getData() == null)return;
        if(building.getData().getFloorplan() != null && !"".equals(building.getData().getFloorplan())){
            alertFloor(context, isEditMode, building, floorPlanResult);
            return;
        }
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_floor_empty);

        final Button upload = dialog.findViewById(R.id.upload);
        final TextView close = dialog.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Opens the chooser before dismissing; isEditMode and the callback are passed on unchanged
        // so the chooser's back button can return here.
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertFloorChooser(context, isEditMode, building, floorPlanResult);
                dialog.dismiss();
            }
        });

        // Same sheet styling as the other two floor dialogs: anchored at the bottom, with a
        // transparent window background so the layout's own shape shows, and a dedicated animation
        // style.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationForFloorPlan;
        dialog.show();
    }

    /**
     * Shows the current floor plan with replace, discard and close;
     * building.getData().getFloorplan() must be non-null, which alertFloorEmpty and the chooser's
     * back button check before calling.
     */
    public static void alertFloor(Context context, final boolean isEditMode,
                                       final Buildings building, FloorPlanResult floorPlanResult
    ){
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_floor);

        final ImageView floorPlan = dialog.findViewById(R.id.img);
        final Button discard = dialog.findViewById(R.id.discard);
        final Button replace = dialog.findViewById(R.id.replace);
        final TextView close = dialog.findViewById(R.id.close);

        String urlStr = building.getData().getFloorplan();

        // Appends the current millisecond clock as a query for Google Cloud Storage and CDN URLs,
        // so each opening asks for a distinct URL and Glide cannot reuse a cached image after the
        // plan was replaced at the same address.
        if(urlStr.startsWith("https://storage.googleapis.com/") || urlStr.startsWith(Globals.CDN)){
            long timeStamp = System.currentTimeMillis();
            urlStr += "?timeStamp=" + timeStamp;
        }


        Glide.with(context).load(urlStr)
                .apply(new RequestOptions().fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(floorPlan);

        replace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalysisUtils.sendEventToAll("FloorPlan", "ClickReplace");
                alertFloorChooser(context, isEditMode, building, floorPlanResult);
                dialog.dismiss();
            }
        });

        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode no request is sent; the caller is told at once that the discard
                // succeeded.
                if(isEditMode){
                    floorPlanResult.onDiscardSuccess();
                    dialog.dismiss();
                    return;
                }

                String alertTitle = context.getString(R.string.alertTitle_discardFloorPlan);
                String alertDes = context.getString(R.string.alertDes_discardFloorPlan);
                // Outside edit mode the user confirms first; only then is the building updated
                // with an empty floorplan, keyed by its objectId.
                Utils.askAlertShow(context, alertTitle, alertDes, new Utils.AlertDialogCallback() {
                    @Override
                    public void alertDialogCallback() {

                        BuildingsParameters buildingsParameters = new BuildingsParameters();
                        buildingsParameters.setFloorplan("");
                        Map<String, BuildingsParameters> buildingObjectId = new HashMap<>();
                        buildingObjectId.put(building.getData().getObjectId(), buildingsParameters);

                        OkHttpHelper okHttpHelper = new OkHttpHelper(context);
                        okHttpHelper.updateBuilding(buildingObjectId, new OkHttpHelper.HttpResultListener() {
                            @Override
                            public void onResult(final boolean bSuccess, String response, Object result) {
                                // The result is posted through runOnUiThread before touching the
                                // callback, and this cast requires the Context to be a
                                // MainActivity. A failed update is not reported: onDiscardSuccess
                                // fires only when bSuccess is true.
                                MainActivity mainActivity = (MainActivity) context;
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(bSuccess){
                                            floorPlanResult.onDiscardSuccess();
                                        }
                                    }
                                });
                            }
                        });

                        // The sheet closes as soon as the request is sent, before the server
                        // answers.
                        dialog.dismiss();
                    }
                });
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationForFloorPlan;
        dialog.show();
    }

    /**
     * Lets the user import an image or start an AR scan for the building; building and its data
     * must be non-null because the back button reads the floor plan.
     */
    public static void alertFloorChooser(final Context context, final boolean isEditMode, final Buildings building, final FloorPlanResult floorPlanResult){
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_floor_chooser);

        final LinearLayout btImport = dialog.findViewById(R.id.btImport);
        final LinearLayout btArScan = dialog.findViewById(R.id.btArScan);
        final TextView backBtn = dialog.findViewById(R.id.back);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in edit mode just closes; otherwise it reopens the sheet that matches the
                // building's current floor plan, empty or shown.
                if(isEditMode){
                    dialog.dismiss();
                }
                else if(building.getData().getFloorplan() == null || "".equals(building.getData().getFloorplan())){
                    alertFloorEmpty(context, isEditMode, building, floorPlanResult);
                }
                else {
                    alertFloor(context, isEditMode, building, floorPlanResult);
                }
                dialog.dismiss();
            }
        });

        btImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalysisUtils.sendEventToAll("FloorPlan", "ClickImport");
                // Building, mode and callback reach TransformImageActivity through its static
                // fields, not the Intent, and are set before the picker starts.
                TransformImageActivity.building = building;
                TransformImageActivity.isEditMode = isEditMode;
                TransformImageActivity.floorPlanResult = floorPlanResult;
                // The gallery result returns to the hosting Activity's onActivityResult with
                // request code 321, so that handler must recognise this code; context must be an
                // Activity.
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                ((Activity) context).startActivityForResult(pickIntent, 321);
                dialog.dismiss();
            }
        });
        
        btArScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalysisUtils.sendEventToAll("FloorPlan", "ClickScan");
                // Stores the building in the static field and sends the profile as JSON to Unity
                // before switching to UnityFragment; context must be a MainActivity.
                buildings = building;
                UnityCommandHelper.sendScanClick(new Gson().toJson(UserData.profile));
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.switchContent(mainActivity.getCurrentFragment(), UnityFragment.class.getSimpleName(), true);
                dialog.dismiss();
            }
        });


        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationForFloorPlan;
        dialog.show();
    }
}
