/*
 * Lets the user edit their profile name, phone, company and photo, then saves the changes to the
 * server and to the locally cached profile. Field edits and a newly picked photo set two modified
 * flags that enable the save item and trigger a discard prompt on back. Saving with a new photo
 * runs fixDegreeIssue, then startUpload, then update; without one it goes straight to update. The
 * upload writes the returned URL into the cached profile JSON before update reads it back, so that
 * order must hold. On success the fragment returns to ProfileFragment.
 */
package com.mineTro.vrcameraphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.ImageOrientationUtil;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.UploadFileUtil;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.users.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileEditFragment extends BackHandledFragment{

    /**
     * Host activity, cast from getActivity in onCreateView; later code also casts it to
     * MainActivity.
     */
    AppCompatActivity context;
    BaseApplication appContext;
    EditText account,companyName,phoneNumber,name;
    TextView country,editProdileImage;
    ImageView profileIcon;
    /**
     * Dirty flags: they enable saving, decide whether the photo is uploaded, and decide whether
     * back asks before discarding.
     */
    boolean isModifyProfileField=false,isModifyImage=false;
    /**
     * Used to clear the dirty flags after a delay and to start the upload after the background
     * rotation.
     */
    Handler handler = new Handler();

    /**
     * These requests are started on the activity, not the fragment, so their results arrive in the
     * activity's onActivityResult.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 4562;
    public static final int REQUEST_IMAGE_GALLERY = 4563;
    public static final int REQUEST_IMAGE_CROP = 4565;
    /**
     * mCurrentPhotoPath is the picked or captured original; tempPath is the EXIF-corrected copy,
     * when one was made.
     */
    String mCurrentPhotoPath,tempPath;
    MenuItem itemSave;
    Menu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches the activity and application before findView and initValues run, because both use
        // them.
        context = (AppCompatActivity) getActivity();
        appContext = (BaseApplication) BaseApplication.getAppContext();
        setHasOptionsMenu(true);

        final View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        findView(rootView);
        initValues();
        return rootView;
    }

    void findView(View rootView) {
        country = rootView.findViewById(R.id.country);
        account = rootView.findViewById(R.id.account);
        companyName = rootView.findViewById(R.id.companyName);
        phoneNumber = rootView.findViewById(R.id.phoneNumber);
        name = rootView.findViewById(R.id.name);
        Utils.setCursorColor(account);
        Utils.setCursorColor(companyName);
        Utils.setCursorColor(phoneNumber);
        Utils.setCursorColor(name);
        editProdileImage = rootView.findViewById(R.id.editProdileImage);
        profileIcon = rootView.findViewById(R.id.profileIcon);

        // The account field has no watcher, so editing it never enables saving.
        name.addTextChangedListener(fieldTextWatcher);
        phoneNumber.addTextChangedListener(fieldTextWatcher);
        companyName.addTextChangedListener(fieldTextWatcher);
    }

    TextWatcher fieldTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Every setText in initValues also fires this, which is why the flags are reset after
            // a delay there.
            isModifyProfileField = true;
            // The menu may not be created yet when the fields are first filled, hence the null
            // check.
            if(itemSave!=null)
                itemSave.setEnabled(true);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Runs on first creation and again each time the fragment is shown, so it refills the fields
     * from UserData.profile and re-registers the photo click handler.
     */
    void initValues() {
        if (UserData.profile != null && UserData.profile.getProfileUrl() != null && !UserData.profile.getProfileUrl().equals("")) {
            String picUrl = UserData.profile.getProfileUrl();
            // Adds a changing query parameter to storage and CDN URLs so Glide fetches the current
            // image instead of a cached one with the same URL.
            if (picUrl.startsWith("https://storage.googleapis.com/") || picUrl.startsWith(Globals.CDN)) {
                picUrl += "?timeStamp=" + System.currentTimeMillis();
            }
            Glide.with(context)
                    .load(picUrl)
                    .apply(new RequestOptions().centerCrop().circleCrop())
                    .transition(new DrawableTransitionOptions()
                            .crossFade())
                    .into(profileIcon);
        } else {
            Glide.with(context)
                    .load(R.drawable.user_default_image)
                    .apply(new RequestOptions().centerCrop().circleCrop())
                    .transition(new DrawableTransitionOptions()
                            .crossFade())
                    .into(profileIcon);
        }
        account.setText(UserData.profile.getUsername());
        name.setText(UserData.profile.getName());
        phoneNumber.setText(UserData.profile.getPhone());
        companyName.setText(UserData.profile.getCompanyDisplayName());
        country.setText(UserData.profile.getCountry());

        editProdileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertHelper.photoOptionsAlertShow(context, new AlertHelper.AlertDialogChooseCallback() {
                    @Override
                    public void alertDialogCallback(int result) {
                        if(result == AlertHelper.CAMERA) {
                            // Stops if the activity reports the camera permission is not granted;
                            // the numbers passed are request codes for the activity's permission
                            // flow.
                            if(!((MainActivity) getActivity()).hasPermissionCamera(307))
                                return;
                            dispatchTakePictureIntent();
                        } else if (result == AlertHelper.IMPORT) {
                            if(!((MainActivity) getActivity()).hasPermissionStorage(301))
                                return;
                            dispatchGalleryIntent();
                        }
                    }
                });
            }
        });
        editProdileImage.setTextColor(Globals.enterpriseColor);

        // Clear the modified flags set by the text watcher while the fields were filled in
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isModifyProfileField=false;
                isModifyImage=false;
            }
        },500);

        // Shows the up arrow so android.R.id.home reaches onOptionsItemSelected and then
        // onBackClick.
        ActionBar actionBar = context.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        MainActivity activity = (MainActivity) getActivity();
        activity.addTextToActionBar(activity.getString(R.string.profile));
    }

    /**
     * File.createTempFile adds a unique part to the name, so each capture gets its own file; the
     * path is stored for getPicture and cropImage.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "vrcam_profile_image";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public void dispatchGalleryIntent() {
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        context.startActivityForResult(takePictureIntent, REQUEST_IMAGE_GALLERY);
    }

    public void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // ensure the Activity is able to handle the intent.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // If the file can't be created the intent is silently not started.
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the file
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes into a content URI from FileProvider instead of a file
                // path; the authority must match the provider declared for this app.
                Uri photoURI = FileProvider.getUriForFile(context,
                        "com.mineTro.vrcameraphone.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                context.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Uses mCurrentPhotoPath, so it must run after a capture or pick has set it; asks for a 1:1
     * crop at 256 by 256 and the bitmap back in the result extras.
     */
    void cropImage() {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        Uri cropUri = FileProvider.getUriForFile(context,
                "com.mineTro.vrcameraphone.fileprovider",
                new File(mCurrentPhotoPath));
        cropIntent.setDataAndType(cropUri, "image/*");
        // Lets the crop app read the FileProvider URI.
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 256);
        cropIntent.putExtra("outputY", 256);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        cropIntent.putExtra("return-data", true);
        context.startActivityForResult(cropIntent, REQUEST_IMAGE_CROP);
    }

    /**
     * A null path means no image was chosen and leaves the current photo and flags unchanged.
     */
    void getPicture(final String path) {
        if (path == null) {
            return;
        }
        // Switches to the UI thread so the caller may run on any thread, then shows the new image
        // and marks it for upload.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCurrentPhotoPath = path;
                Glide.with(context)
                        .load(new File(mCurrentPhotoPath))
                        .apply(new RequestOptions().centerCrop().circleCrop())
                        .transition(new DrawableTransitionOptions()
                                .crossFade())
                        .into(profileIcon);
                isModifyImage=true;
                // Relies on the options menu already existing, since itemSave is only set in
                // onCreateOptionsMenu.
                itemSave.setEnabled(true);
            }
        });
    }

    void getPicture() {
        getPicture(mCurrentPhotoPath);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);

        itemSave = menu.findItem(R.id.save);
        // Saving stays disabled until a field edit or a new photo enables it.
        itemSave.setEnabled(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.save:
                clickSave();
                return true;
            case android.R.id.home:
                onBackClick();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks for a network connection, then hides the keyboard. If anything changed it opens a
     * loading dialog, then either starts the photo pipeline or sends only the text fields.
     */
    void clickSave(){

        if(!Utils.haveInternet(getContext())){
            Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can return null when no view has focus; the catch keeps that from
            // blocking the save.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e) {e.printStackTrace();}

        final MainActivity activity = (MainActivity) context;
        if(isModifyProfileField || isModifyImage) {
            Utils.openLoadingDialog(activity, activity.getString(R.string.loaddialog_valid_title), activity.getString(R.string.loaddialog_valid_msg));
        }

        // With nothing modified update still runs, but without a loading dialog.
        if(isModifyImage) {
            fixDegreeIssue();
        }else{
            update();
        }
    }

    /**
     * Uploads the corrected copy when tempPath is set, otherwise the original file.
     */
    void startUpload() {
        File file = new File(mCurrentPhotoPath);
        Uri fileUri = Uri.fromFile(file);
        if (tempPath != null) {
            file = new File(tempPath);
            fileUri = Uri.fromFile(file);
        }

        // The upload name is the profile object id plus a fixed suffix, e.g.
        // "abc123/profileImage", so each upload replaces the same object.
        String dataName = UserData.profile.getObjectId()+"/"+"profileImage";

        UploadFileUtil.start(dataName, fileUri, new UploadFileUtil.UploadStatusListener() {
            @Override
            public void onSuccessListener(int responseCode, String message) {
                // The corrected copy is only needed for the upload and is deleted once it
                // succeeds.
                if(tempPath!=null){
                    File file = new File(tempPath);
                    if (file.exists()) file.delete();
                }
                String profile = appContext.getDataFromDb("DB_KEY_PROFILE");
                Gson gson = new Gson();
                try {
                    Profile resultObj = gson.fromJson(profile, Profile.class);
                    // The success message is used as the new profile URL; it is stored before
                    // update because update reads the URL from this cached JSON.
                    resultObj.setProfileUrl(message);
                    profile = gson.toJson(resultObj);
                    appContext.setDataToDb("DB_KEY_PROFILE", profile);
                } catch (com.google.gson.JsonParseException e) {}
                update();
            }

            @Override
            public void onFailureListener(int responseCode, String errorMessage) {
                Toast.makeText((MainActivity) context, errorMessage, Toast.LENGTH_LONG).show();
                // Closes the dialog opened in clickSave; the flags stay set, so the user can
                // retry.
                Utils.closeLoadingDialog();
            }
        });

    }

    /**
     * Reads the photo's EXIF rotation. When it isn't zero, a rotated copy is written on a
     * background thread so the uploaded pixels are upright. Example: a 4000x3000 photo tagged 90
     * is drawn rotated 90 degrees into a 3000x4000 bitmap.
     */
    void fixDegreeIssue() {
        final int orientation = ImageOrientationUtil.getExifRotation(mCurrentPhotoPath);

        if (orientation != 0) {
            final MainActivity activity = (MainActivity) context;
            // Opens the loading dialog again before the background work.
            Utils.openLoadingDialog(activity, activity.getString(R.string.loaddialog_valid_title), activity.getString(R.string.loaddialog_valid_msg));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    File oldFile = new File(mCurrentPhotoPath);
                    // Works on a copy in the processing folder, so the user's original file is
                    // never rewritten.
                    File newFile = new File(Globals.ROOT_FOLDER + "/.processing/", oldFile.getName());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    try {
                        FileUtils.copyFile(oldFile, newFile);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap oldBitmap = BitmapFactory.decodeFile(newFile.getAbsolutePath(), options);
                        int width = oldBitmap.getWidth();
                        int height = oldBitmap.getHeight();

                        oldBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, width, height, matrix, true);

                        // Overwrites the copy with the rotated pixels at JPEG quality 100.
                        FileOutputStream fOut = new FileOutputStream(newFile);
                        try {
                            oldBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                        oldBitmap.recycle();
                        // The pixels are now upright, so the EXIF rotation is cleared; otherwise
                        // viewers would rotate the image a second time.
                        ImageOrientationUtil.resetExifRotation(newFile.getAbsolutePath());
                        // On an IOException this line is skipped and tempPath keeps its earlier
                        // value, so the upload may use the original or an older copy.
                        tempPath = newFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The upload starts through the handler whether or not the rotation succeeded.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startUpload();
                        }
                    });
                }
            });
        }else{
            // Clears any copy path left by an earlier save, so startUpload sends the original
            // file.
            tempPath=null;
            startUpload();
        }
    }

    /**
     * Sends the current text fields plus the profile URL from the cached profile to the server; a
     * missing URL is sent as an empty string.
     */
    void update(){
        final MainActivity act = (MainActivity) context;
        OkHttpHelper hit_api = new OkHttpHelper(act);
        String profile = appContext.getDataFromDb("DB_KEY_PROFILE");
        Gson gson = new Gson();

        Profile resultObj=null;
        try {
            resultObj = gson.fromJson(profile, Profile.class);
        } catch (JsonParseException e) {}
        String profileUrl= resultObj.getProfileUrl();
        if(profileUrl==null)
            profileUrl="";
        hit_api.updateProfile(name.getText().toString(), profileUrl, companyName.getText().toString(), phoneNumber.getText().toString(),new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean bSuccess, final String message, Object data) {
                // The result listener may run off the main thread, so dialog, toast and navigation
                // work are moved to the UI thread.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Utils.closeLoadingDialog();
                        if(bSuccess){

                            // Clears the dirty flags before backAction, so nothing asks about
                            // unsaved changes.
                            isModifyProfileField = false;
                            isModifyImage =false;


                            // Copies the saved values into the cached profile JSON so it matches
                            // the server without another fetch.
                            String profile = appContext.getDataFromDb("DB_KEY_PROFILE");
                            Gson gson = new Gson();
                            try {
                                Profile resultObj = gson.fromJson(profile, Profile.class);
                                resultObj.setCompanyDisplayName(companyName.getText().toString());
                                resultObj.setPhone(phoneNumber.getText().toString());
                                resultObj.setName(name.getText().toString());

                                profile = gson.toJson(resultObj);
                                appContext.setDataToDb("DB_KEY_PROFILE", profile);
                            } catch (com.google.gson.JsonParseException e) {}

                            ToastHelper.showToastWithIcon(getContext(),getContext().getString(R.string.copyPano_success),R.drawable.success);
                            backAction();
                        }else{
                            // On failure the edits and flags stay in place and only the server
                            // message is shown.
                            Toast.makeText(act, message, Toast.LENGTH_LONG).show();
                        }

                    }
                });

            }
        });

    }

    /**
     * Returning true consumes the back press so the unsaved-changes check in onBackClick always
     * runs.
     */
    @Override
    public boolean interceptBackPressed() {
        onBackClick();
        return true;
    }

    /**
     * Leaves at once when nothing changed; otherwise shows a confirm dialog whose callback leaves
     * without saving.
     */
    void onBackClick() {
        if (!isModifyProfileField&&!isModifyImage)
            backAction();
        else {
            Utils.askAlertShow(context, context.getString(R.string.alert_title_remind), context.getString(R.string.alert_body_save_not_yet), context.getString(R.string.discard), context.getString(R.string.cancel), new Utils.AlertDialogCallback() {
                @Override
                public void alertDialogCallback() {
                    backAction();

                }
            });
    }}

    /**
     * Restores the app title, switches the activity to ProfileFragment, and hides the keyboard for
     * each editable field.
     */
    private void backAction(){
        final MainActivity activity = (MainActivity) context;
        activity.addTextToActionBar(getString(R.string.app_name));
        activity.switchContent(this.getClass().getSimpleName(), ProfileFragment.class.getSimpleName(),false);
        Utils.closeKeyboard(getActivity(),companyName);
        Utils.closeKeyboard(getActivity(),phoneNumber);
        Utils.closeKeyboard(getActivity(),name);
    }

    /**
     * Refills the fields when the fragment is shown again; the delayed reset in initValues then
     * clears the flags the refill sets.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden)
            initValues();
    }
}
