/*
 * Static UI and device helpers. One loading dialog and one naming dialog are held in shared
 * fields, so a second open while either is showing is ignored. The alert builders forward button
 * presses to small callback interfaces. The remaining helpers cover connectivity, orientation,
 * drawables, density, and paths or URLs built from Globals. The naming dialog and the upload-check
 * dialog both call getWifiSsid and refuse to continue while the connected SSID contains either of
 * two fixed substrings.
 */
package com.mineTro.vrcameraphone.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.JobManager.JobUtils;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Shared by openLoadingDialog, closeLoadingDialog and isProgressDialogShow, so only one
     * loading dialog is tracked at any time.
     */
    static ProgressDialog progressDialog;
    /**
     * The naming dialog from askNameAlertShow, kept so that a second call made while it is showing
     * does nothing.
     */
    static AlertDialog dialog;

    /**
     * 關閉Progress Dialog
     */
    public static void closeLoadingDialog(){
        // Exceptions from dismiss are only logged, so closing never throws back to the caller.
        if(progressDialog != null && progressDialog.isShowing())
            try {
                progressDialog.dismiss();//結束Loadding動畫
            }catch (IllegalArgumentException e){
                Log.e("catch Exception",e.toString());
            }catch (Exception e){
                Log.e("catch Exception",e.toString());
            }
    }

    /**
     *顯示Progress Dialog
     * @param context    context to show the dialog in
     * @param title     set custom title
     * @param message   set custom message
     *
     */
    public static void openLoadingDialog(Context context,String title,String message){
        // While a dialog is showing, a second open is ignored and keeps the first dialog's title
        // and message.
        if(progressDialog != null && progressDialog.isShowing())
            return;
        // The last argument makes the progress indeterminate, so only the spinning animation is
        // shown.
        progressDialog = ProgressDialog.show(context,title, message, true);//開啟Loadding動畫
    }

    public static boolean isProgressDialogShow(){
        return progressDialog != null && progressDialog.isShowing();
    }

    public interface AlertDialogCallback {
        void alertDialogCallback();
    }

    public interface AlertDialogWithNameCallback {
        void alertDialogCallback(String inputText);
    }

    public interface AlertDialogWithNameAndPublishCallback {
        void alertDialogCallback(String inputText,boolean isPublish);
        void onCancelAlert();
    }

    public interface AlertDialogWithYesOrNoCallback {
        void onYesClick();
        void onNoClick();
    }

    /**
     * Regex character class that matches any single one of the listed symbols, including
     * backslash, both quote marks and the modifier-letter apostrophe; find() is true for any text
     * containing one, e.g. "My_Tour" matches on the underscore.
     */
    public static String illegalTexts = "[_,:<>!~@#$%^&=?\\\\|/\"'ʻ]";

    /**
     * The left label goes on the positive button, which passes the typed text (possibly empty) to
     * the callback; the right label dismisses the dialog without calling back.
     */
    public static void askWhatAlertShow(Context context, String title, String message, String leftButtonString, final String rightButtonString, final AlertDialogWithNameCallback callback) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        final EditText editText = new EditText(context);
        editText.setSingleLine();
        setCursorColor(editText);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setView(editText);

        alertDialog.setPositiveButton(leftButtonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.alertDialogCallback(editText.getText().toString());
            }
        });
        alertDialog.setNegativeButton(rightButtonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alertDialog.show();
    }

    /**
     * The click listener is attached in onShow, replacing the builder's null listener, so a
     * blocked click leaves the dialog open; with setCancelable(false) and no other button, this
     * button is the only way out.
     */
    public static void askUploadCheckAlertShow(final Context context, String message, final AlertDialogCallback callback) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(message);

        alertDialog.setPositiveButton(context.getString(R.string.action_save), null);
        alertDialog.setCancelable(false);
        final AlertDialog b = alertDialog.create();
        b.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = b.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getWifiSsid returns "" when not connected, and "" contains neither
                        // substring, so it passes this check.
                        if(Utils.getWifiSsid(context).indexOf("THETA") == -1 && Utils.getWifiSsid(context).indexOf("ONE X") == -1){
                            callback.alertDialogCallback();
                            b.dismiss();
                        }else {
                            Toast.makeText(context,context.getString(R.string.switch_network_hint),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        b.show();
    }

    /**
     * Shows the naming dialog with a publish switch; on Change the input is checked in order for
     * illegal characters, emptiness, the blocked SSID and the building limit, and only then the
     * callback gets the name and the switch state.
     */
    public static void askNameAlertShow(final Context context, String title, String OriginalText, String leftButtonString, final String rightButtonString, final AlertDialogWithNameAndPublishCallback callback) {
        System.out.println("askNameAlertShow- 秀 - 為您的LiveTour取名Dialog");
       final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // context must be an Activity, because its layout inflater is used.
        View viewInflated = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_naming, null);
        alertDialog.setView(viewInflated);

        final EditText edt = viewInflated.findViewById(R.id.editText5);
        setCursorColor(edt);
        edt.setText(OriginalText);
        // Caps the name at 30 characters.
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        edt.setSingleLine();
        edt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only warns on each edit; the character is not removed, and the Change button
                // checks again before accepting.
                Pattern pattern = Pattern.compile(illegalTexts);
                Matcher matcher = pattern.matcher(s);
                if( matcher.find() == true ) {
                    Toast.makeText(context, context.getString(R.string.err_add_special_character),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // New-payment users see the note and the switch starts off; all other users start with it
        // on.
        viewInflated.findViewById(R.id.namingNote).setVisibility(UserData.isNewPayment() ? View.VISIBLE : View.GONE);
        final Switch publishSwitch = viewInflated.findViewById(R.id.namingSwitch);
        publishSwitch.setChecked(!UserData.isNewPayment());

        // If the shared dialog is already showing, the call returns after inflating the view but
        // before any listener is attached.
        if(dialog == null || !dialog.isShowing()){
            dialog = alertDialog.create();
        }else{
            return;
        }

        // Dismisses first, then reports the cancel to the caller.
        viewInflated.findViewById(R.id.namingCancel).setOnClickListener(view -> {
            dialog.dismiss();
            callback.onCancelAlert();
        });

        viewInflated.findViewById(R.id.namingChange).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String editString = edt.getText().toString();

                Pattern pattern = Pattern.compile(illegalTexts);
                Matcher matcher = pattern.matcher(editString);
                if( matcher.find() == true ) {
                    Toast.makeText(context, context.getString(R.string.err_add_special_character),Toast.LENGTH_SHORT).show();
                } else {
                    if (editString.equals("")) {
                        Toast.makeText(context, context.getString(R.string.err_add_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        if(Utils.getWifiSsid(context).contains("THETA") || Utils.getWifiSsid(context).contains("ONE X") ){
                            Toast.makeText(context,context.getString(R.string.switch_network_hint),Toast.LENGTH_SHORT).show();
                        }else {
                            boolean far = publishSwitch.isChecked();
                            // Blocked when the building limit is reached, unless the user is
                            // annual and the switch is off: an annual user with the switch off
                            // passes, while an annual user with it on, or a non-annual user, is
                            // blocked.
                            if (PermissionHelper.isReachedMaxBuilding() && (!PermissionHelper.isAnnualUser() || far)) {
                                Toast.makeText(context, context.getString(R.string.err_upload_building_limit), Toast.LENGTH_SHORT).show();
                            } else {
                                callback.alertDialogCallback(editString, far);
                                dialog.dismiss();
                            }
                        }
                    }
                }
            }
        });

        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // Run after show so the cursor sits at the end of the prefilled text.
        edt.setSelection(edt.getText().length());
    }

    /**
     * OK runs the callback; Cancel only dismisses.
     */
    public static void askAlertShow(Context context, String title,String message, final AlertDialogCallback callback){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.alertDialogCallback();
            }
        });
        alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alertDialog.show();
    }

    /**
     * Both buttons call back, and the dialog cannot be cancelled, so the caller always gets
     * exactly one of onYesClick or onNoClick; a null message is left out.
     */
    public static void askUse3GShow(Context context, final String title, final String message, final String leftButtonString, final String rightButtonString, final AlertDialogWithYesOrNoCallback callback){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        if(message != null)
            alertDialog.setMessage(message);

        alertDialog.setPositiveButton(leftButtonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.onYesClick();
            }
        });
        alertDialog.setNegativeButton(rightButtonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.onNoClick();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * title must be non-null; an empty title is skipped, and a null rightButtonString leaves a
     * single button.
     */
    public static void askAlertShow(Context context, final String title,final String message, final String leftButtonString, final String rightButtonString, final AlertDialogCallback callback){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        if (! title.equals("")) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(leftButtonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.alertDialogCallback();
            }
        });
        if (rightButtonString != null) {
            alertDialog.setNegativeButton(rightButtonString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
        }
        alertDialog.show();
    }

    /**
     * Supplies a no-op callback, so the button only dismisses the dialog.
     */
    public static void alertHintShow(Context context, String title,String message, String buttonString){
        alertHintShow(context, title, message, buttonString, new AlertDialogCallback() {
            @Override
            public void alertDialogCallback() {

            }
        } );
    }

    /**
     * After show, the message and title are aligned to the start; the title is looked up through
     * the framework's internal "alertTitle" id, which may resolve to no view, hence the null
     * check.
     */
    public static void alertHintShow(Context context, String title,String message, String buttonString, final AlertDialogCallback callback){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(buttonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.alertDialogCallback();
            }
        });
        alertDialog.setCancelable(false);

        AlertDialog alert = alertDialog.show();
        TextView textMessage = (TextView) alert.findViewById(android.R.id.message);
        textMessage.setGravity(Gravity.START);
        textMessage.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView alertTitle = (TextView) alert.findViewById(titleId);
        if (alertTitle != null) {
            alertTitle.setGravity(Gravity.START);
            alertTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    /**
     * Returns the SSID only when the supplicant state is COMPLETED, otherwise ""; the platform
     * usually reports the name wrapped in double quotes, which does not affect the substring
     * checks made by callers.
     */
    public static String getWifiSsid(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSupplicantState() == SupplicantState.COMPLETED ? wifiInfo.getSSID() : "";
    }

    /**
     * context must be a MainActivity, because of the cast; UnityCommandHelper is told of the
     * change after the activity.
     */
    public static void setOrientationPortrait(Context context){
        Activity activity = (MainActivity)context;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        UnityCommandHelper.setOrientationPortrait();
    }


    public static void setOrientationLeft(Context context) {
    }

    /**
     * SENSOR lets the device sensor pick the orientation; UnityCommandHelper is then told to
     * follow.
     */
    public static void setOrientationAuto(Context context){
        Activity activity = (MainActivity)context;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR );
        UnityCommandHelper.setOrientationAuto();
    }

    /**
     * Produces PORTAL_URL + "m/plan?inapp=true&type=<type>#<token>", with the token in the
     * fragment; both header keys must be present in Globals.headerMap.
     */
    public static String getPortalPlanUrlWithLoginInfo(Context context) {
        String tokenType = Globals.headerMap.get("mineTro-Token-Type").toString();
        String token = Globals.headerMap.get("mineTro-Token").toString();
        String url = Globals.PORTAL_URL+"m/plan?inapp=true&type="+tokenType+"#"+token;
        // the token fragment is left out of the log
        com.mineTro.vrcameraphone.utils.Log.d("url = "+Globals.PORTAL_URL+"m/plan?inapp=true&type="+tokenType);
        return url;
    }

    /**
     * e.g. building "b1" and panorama "p9" give SECOND_FOLDER + "b1/HighQuality/p9_raw.jpg"; no
     * separator is added after SECOND_FOLDER, so it must end with one.
     */
    public static String getLocalAbsolutePathFromFirebaseModel(Buildings buildings, PanoramasData panoramasData){
        String fileName = panoramasData.getObjectId() + "_raw.jpg";
        String filePath = Globals.SECOND_FOLDER + buildings.getData().getObjectId();
        filePath += "/HighQuality";

        return filePath + "/"+ fileName;
    }

    /**
     * Looks up the job "<jobId>_downloadPano" and returns true only when its status equals
     * NOT_FINISH, ignoring case.
     */
    public static boolean isDownloadState(String jobId) {
        JobUtils jobUtils = new JobUtils();
        String id = jobId+"_downloadPano";
        String status = jobUtils.getJobStatus(id).get("status");
        if(status.equalsIgnoreCase("NOT_FINISH"))
            return true;

        return false;
    }

    /**
     * Needs an active network that is both connected and available; no active network gives false.
     */
    public static boolean haveInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null
                && activeNetwork.isConnected()
                && activeNetwork.isAvailable();
    }

    /**
     * mutate gives this drawable its own state, so the tint does not spread to other drawables
     * loaded from the same resource.
     */
    public static Drawable changeDrawableColor(Context context, int ResId, int color) {
        Drawable mDrawable = ContextCompat.getDrawable(context, ResId).mutate();
        mDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return mDrawable;
    }

    /**
     * One state entry only: the color is mapped to the enabled state.
     */
    public static ColorStateList createEnabledColorStateList(int color) {
        final int[][] states = new int[][] { new int[]{android.R.attr.state_enabled} };
        final int[] colors = new int[] { color };

        return new ColorStateList(states, colors);
    }

    // Converts dp into its equivalent px
    public static float convertDpToPixel(float dp, Context context) {
        // e.g. 16 dp at density 2.0 gives 32 px; convertPixelToDp divides by the same factor.
        return dp * getDensity(context);
    }
    // Converts px into its equivalent dp
    public static float convertPixelToDp(float px, Context context) {
        return px / getDensity(context);
    }
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Leaves fullscreen; from Lollipop on, it also draws the bar background in color _c and sets
     * the light-status-bar flag, which replaces any other system UI visibility flags on the decor
     * view.
     */
    public static void setStatusBar(Activity _activity, int _c) {
        Window window = _activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        ){
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR是在API Level23才新增
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(_c);
        }
    }

    /**
     * Sets start alignment, then uses reflection on private TextView and Editor fields to tint the
     * cursor and the center selection handle with Globals.enterpriseColor; any exception, such as
     * a field being absent, is swallowed, so the default drawables remain.
     */
    public static void setCursorColor(EditText editText) {
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            int drawableId = f.getInt(editText);

            f = TextView.class.getDeclaredField("mEditor");
            f.setAccessible(true);
            Object editor = f.get(editText);

            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), drawableId);
            drawable.setColorFilter(Globals.enterpriseColor, PorterDuff.Mode.SRC_IN);
            // The editor field takes an array, and both slots get the same tinted drawable.
            Drawable[] drawables = new Drawable[]{
                    drawable,
                    drawable
            };

            f = editor.getClass().getDeclaredField("mCursorDrawable");
            f.setAccessible(true);
            f.set(editor, drawables);

            // Parallel arrays: the TextView field holding the resource id, the Editor field to
            // replace, and the color to apply; a null color skips that entry.
            String[] names = { "mTextSelectHandleRes"};
            String[] drawableNames = { "mSelectHandleCenter"};
            Integer[] colors = { Globals.enterpriseColor};

            for (int i = 0; i < names.length; i++) {
                Integer color = colors[i];
                if (color == null)
                    continue;
                String name = names[i];
                String drawableName = drawableNames[i];
                f = TextView.class.getDeclaredField(name);
                f.setAccessible(true);
                drawableId = f.getInt(editText);
                drawable = ContextCompat.getDrawable(editText.getContext(), drawableId);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                f = editor.getClass().getDeclaredField(drawableName);
                f.setAccessible(true);
                f.set(editor, drawable);
            }
        }
        catch (Exception e) { }
    }

    /**
     * Any exception, for example from a null view, is only printed.
     */
    public static void closeKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * "ja" and "fr" return the bare language, "zh" adds the lower-cased country (a zh_TW locale
     * gives "zh-tw"), and every other language gives "".
     */
    public static String getHelpCenterLang() {
        String lang = "";
        Locale current = Locale.getDefault();

        if (current.getLanguage().equalsIgnoreCase("ja") || current.getLanguage().equalsIgnoreCase("fr")) {
            lang = current.getLanguage();
        } else if (current.getLanguage().equalsIgnoreCase("zh")) {
            lang = current.getLanguage() + "-" + current.getCountry().toLowerCase();
        }

        return lang;
    }

    /**
     * Deletes ROOT_FOLDER/.preview through FileUtils, but only when it exists and is a directory.
     */
    public static void clearPreviewFolder(Context context) {
        File buildingDir = new File(Globals.ROOT_FOLDER, "/.preview/");
        if (buildingDir.exists() && buildingDir.isDirectory()) {
            FileUtils.deleteDirectory(context, buildingDir);
        }
    }
}
