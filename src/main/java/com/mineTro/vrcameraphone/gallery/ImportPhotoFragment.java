/*
 * Lists photos in an ImageListArrayAdapter grid, from the camera when the AddPanoramaModel's
 * display type is a camera and from the phone otherwise. The list comes from HttpConnector on a
 * background thread or from LoadPhonePhotoListTask, and both end in showRows, which replaces the
 * adapter. doneAction branches on the source. Camera photos go through downloadSelected, which
 * fills mListPath and mListPanoramasParameters for uploadDownloaded. Phone photos go through
 * startUpload, which copies, numbers and hands them to UploadPanoramaHelper. readBundleInfo must
 * have set addPanoramaModel before any other method runs, and adapter stays null until the first
 * listing arrives.
 */
package com.mineTro.vrcameraphone.gallery;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.building.BuildingDetailFragment;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.ImageProcessUtil;
import com.mineTro.vrcameraphone.helpers.SingleMediaScanner;
import com.mineTro.vrcameraphone.helpers.ThetaHelper;
import com.mineTro.vrcameraphone.helpers.UploadPanoramaHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.theta.network.HttpConnector;
import com.mineTro.vrcameraphone.theta.network.ImageInfo;
import com.mineTro.vrcameraphone.theta.view.ImageRow;
import com.mineTro.vrcameraphone.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Imports photos without time numbering: those of a THETA (display type 3) or ONE X (5) camera
 * over its Wi-Fi, else the phone's recent shots. The grid selects up to the plan's panorama limit
 * (ImageListArrayAdapter's own selection). Camera photos are downloaded into
 * ROOT_FOLDER/.preview/raw_<name> first; as the camera's Wi-Fi has no Internet, the screen then
 * asks to change networks before the tour is created (ImportPhotoFragmentWifiCallback) or the
 * photos are appended. The phone's photos go up at once (ImportPhotoFragmentBuildingCallback).
 */
public class ImportPhotoFragment extends BackHandledFragment {
    /**
     * Set in onCreateView; the background threads post all their UI work through it.
     */
    MainActivity mainActivity;
    AddPanoramaModel addPanoramaModel;
    /**
     * Replaced by every listing, so a new list always starts with an empty selection.
     */
    ImageListArrayAdapter adapter;

    GridView gridView;
    View emptyView;
    ProgressBar progressBar;
    FlexboxLayout deleteDeselect;
    ConstraintLayout done;
    /**
     * Panel asking the user to change network, shown only after a successful camera download.
     */
    View switchWifiConnectionFrameLayout;

    /** The downloaded camera photos and their parameters, uploaded once the phone is online. */
    List<String> mListPath = new ArrayList<>();
    /**
     * Kept in step with mListPath: entry i holds the parameters of path i.
     */
    List<PanoramasParameters> mListPanoramasParameters = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_import_photo, container, false);
        gridView = view.findViewById(R.id.importPhoto_grid);
        emptyView = view.findViewById(R.id.importPhoto_empty);
        progressBar = view.findViewById(R.id.importPhoto_progress);
        deleteDeselect = view.findViewById(R.id.importPhoto_deleteDeselect);
        done = view.findViewById(R.id.importPhoto_done);
        switchWifiConnectionFrameLayout = view.findViewById(R.id.importPhoto_switchWifi);

        view.findViewById(R.id.importPhoto_deselect).setOnClickListener(v -> adapter.deselectAll());
        // The selected photos are deleted only through the confirmation dialog, which receives
        // deleteSelected as its callback.
        view.findViewById(R.id.importPhoto_delete).setOnClickListener(v -> Utils.askAlertShow(getContext(),
                getString(R.string.alert_title_deletePano), getString(R.string.alert_des_deletePano),
                getString(R.string.delete), getString(R.string.cancel), this::deleteSelected));
        done.setOnClickListener(v -> doneAction());
        // The "continue" button sits on the change-network panel, so it is reached only after a
        // download.
        view.findViewById(R.id.importPhoto_continue).setOnClickListener(v -> uploadDownloaded());

        readBundleInfo();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            readBundleInfo();
        }
    }

    /** Takes the AddPanoramaModel of the arguments and lists the photos again. */
    void readBundleInfo() {
        Bundle bundle = getArguments();
        // Only arguments that carry a model replace the current one.
        if (bundle != null && bundle.getSerializable(AddPanoramaModel.class.getSimpleName()) != null) {
            addPanoramaModel = (AddPanoramaModel) bundle.getSerializable(AddPanoramaModel.class.getSimpleName());
            // Clearing the arguments keeps a later showing from reading the same model again;
            // without new arguments the previous model stays.
            bundle.clear();
        }
        // Each showing starts without the panel or the progress bar, but the last download's paths
        // are kept.
        switchWifiConnectionFrameLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (isCamera()) {
            loadCameraPhotos();
        } else {
            new LoadPhonePhotoListTask(getContext(), this::showRows).execute();
        }
    }

    boolean isCamera() {
        return addPanoramaModel.getDisplayType() == AddPanoramaModel.DISPLAY_THETA
                || addPanoramaModel.getDisplayType() == AddPanoramaModel.DISPLAY_INSTA;
    }

    String cameraAddress() {
        return addPanoramaModel.getDisplayType() == AddPanoramaModel.DISPLAY_INSTA ? Globals.INSTA_ADDRESS : Globals.THETA_ADDRESS;
    }

    /** Lists the camera's photos with their thumbnails (the THETA's JPEGs, all of the ONE X's files). */
    void loadCameraPhotos() {
        Utils.openLoadingDialog(getContext(), getString(R.string.loaddialog_vrimage_title), getString(R.string.loaddialog_vrimage_msg));
        // THETA lists are cut down to EXIF JPEG files; a ONE X keeps every file.
        boolean jpegOnly = addPanoramaModel.getDisplayType() == AddPanoramaModel.DISPLAY_THETA;
        HttpConnector camera = new HttpConnector(cameraAddress());
        // The camera is reached over the network, so listing and thumbnail fetching run off the UI
        // thread.
        AsyncTask.execute(() -> {
            List<ImageRow> rows = new ArrayList<>();
            try {
                for (ImageInfo info : camera.getList()) {
                    if (jpegOnly && !ImageInfo.FILE_FORMAT_CODE_EXIF_JPEG.equals(info.getFileFormat())) {
                        continue;
                    }
                    ImageRow row = new ImageRow();
                    row.setFileId(info.getFileId());
                    row.setFileName(info.getFileName());
                    row.setFileSize(info.getFileSize());
                    row.setCaptureDate(info.getCaptureDate());
                    row.setIsPhoto(true);
                    // One request per photo; each thumbnail is re-encoded as JPEG at quality 100
                    // into the row's byte array.
                    Bitmap thumb = camera.getThumb(info.getFileId());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    row.setThumbnail(bytes.toByteArray());
                    rows.add(row);
                }
            } catch (Exception e) {
                Log.e(e, "list the camera's photos");
                // Any failure, even on a single thumbnail, drops the whole list: the user gets a
                // network toast and an empty grid.
                rows = null;
            }
            final List<ImageRow> result = rows;
            mainActivity.runOnUiThread(() -> {
                Utils.closeLoadingDialog();
                if (result == null) {
                    Toast.makeText(mainActivity, getString(R.string.err_network), Toast.LENGTH_LONG).show();
                }
                showRows(result);
            });
        });
    }

    void showRows(List<ImageRow> rows) {
        // A failed camera listing arrives here as null and is shown as an empty grid.
        rows = rows == null ? new ArrayList<>() : rows;
        // The adapter enforces the plan's panorama limit on selection.
        adapter = new ImageListArrayAdapter(mainActivity, rows, addPanoramaModel.getPanoLimit());
        gridView.setAdapter(adapter);
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.deselectAll();
    }

    void doneAction() {
        // No listing yet, or nothing selected, gives the same error toast.
        if (adapter == null || adapter.getSelectRows().isEmpty()) {
            Toast.makeText(mainActivity, getString(R.string.err_save_panorama), Toast.LENGTH_SHORT).show();
            return;
        }
        // An enterprise account creates tours only inside its chosen space.
        if (UserData.isYcAccount() && addPanoramaModel.getAddType() == AddPanoramaModel.ADD_CREATE
                && (Globals.buildingIdforEnterprise == null || Globals.buildingIdforEnterprise.equals(""))) {
            Toast.makeText(mainActivity, getString(R.string.ycCreate), Toast.LENGTH_SHORT).show();
            return;
        }
        // The camera branch needs no Internet yet, because the phone is on the camera's network;
        // the check comes in uploadDownloaded.
        if (isCamera()) {
            downloadSelected();
        } else if (!Utils.haveInternet(mainActivity)) {
            Toast.makeText(mainActivity, getString(R.string.err_network), Toast.LENGTH_SHORT).show();
        } else if (addPanoramaModel.getAddType() == AddPanoramaModel.ADD_CREATE) {
            // A new tour asks for a name first, and the callback carries the upload on.
            askName(new ImportPhotoFragmentBuildingCallback(this, mainActivity));
        } else {
            // For an existing building the upload starts and the screen returns to
            // BuildingDetailFragment without waiting for it.
            startUpload(addPanoramaModel.getBuildingId(), false);
            mainActivity.switchContent(ImportPhotoFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false);
        }
    }

    void askName(Utils.AlertDialogWithNameAndPublishCallback callback) {
        // The default name is the current time to the minute, twelve digits in the order year,
        // month, day, hour, minute.
        String defaultName = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        Utils.askNameAlertShow(mainActivity, getString(R.string.naming), defaultName, getString(R.string.done), getString(R.string.cancel), callback);
    }

    /** Downloads the selected camera photos (kept ones are not fetched again), then asks to go online. */
    void downloadSelected() {
        // Copied so that selection changes during the download do not touch the loop.
        final List<ImageRow> rows = new ArrayList<>(adapter.getSelectRows());
        final HttpConnector camera = new HttpConnector(cameraAddress());
        final File folder = new File(Globals.ROOT_FOLDER + "/.preview/");
        folder.mkdirs();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        AsyncTask.execute(() -> {
            List<String> paths = new ArrayList<>();
            boolean failed = false;
            try {
                for (ImageRow row : rows) {
                    // The local name is "raw_" plus the last segment of the camera's file id: an
                    // id "A/B.JPG" gives raw_B.JPG. A file already present is not fetched again,
                    // so a retry after a failure resumes where it stopped.
                    String[] segments = row.getFileId().split("/");
                    File file = new File(folder, "raw_" + segments[segments.length - 1]);
                    if (!file.exists()) {
                        camera.getImageForInsta(row.getFileId(), folder.getAbsolutePath(), file.getName());
                    }
                    paths.add(file.getAbsolutePath());
                    // Percent done by integer division: the 3rd of 4 files gives 75.
                    mainActivity.runOnUiThread(() -> progressBar.setProgress(paths.size() * 100 / rows.size()));
                }
            } catch (IOException e) {
                Log.e(e, "download from the camera");
                failed = true;
            }
            final List<String> downloaded = failed ? null : paths;
            mainActivity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                if (downloaded == null) {
                    Toast.makeText(mainActivity, getString(R.string.err_project_download), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A successful download replaces the previous paths and parameters as a whole.
                mListPath = downloaded;
                mListPanoramasParameters = new ArrayList<>();
                for (String path : downloaded) {
                    mListPanoramasParameters.add(parametersOf(new File(path)));
                }
                switchWifiConnectionFrameLayout.setVisibility(View.VISIBLE);
            });
        });
    }

    /** "Continue" on the change-network page: the downloaded photos go into a new or the current tour. */
    void uploadDownloaded() {
        if (!Utils.haveInternet(mainActivity)) {
            Toast.makeText(mainActivity, getString(R.string.err_network), Toast.LENGTH_SHORT).show();
        } else if (addPanoramaModel.getAddType() == AddPanoramaModel.ADD_CREATE) {
            askName(new ImportPhotoFragmentWifiCallback(this, mainActivity));
        } else {
            // An existing tour numbers the new panoramas just below its current start index: with
            // start index 0 and 3 photos the index becomes -3 and the photos get -3, -2 and -1.
            addPanoramaModel.setStartIndex(addPanoramaModel.getStartIndex() - mListPath.size());
            startUpload(addPanoramaModel.getBuildingId(), mListPath, mListPanoramasParameters, true, addPanoramaModel.getStartIndex());
            switchWifiConnectionFrameLayout.setVisibility(View.GONE);
            mainActivity.switchContent(ImportPhotoFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false);
        }
    }

    /**
     * Uploads copies (in ROOT_FOLDER/.processing) of the selected phone photos into the building:
     * a new one numbers them from 0, the current one below its start index. The recent shots are
     * history afterwards.
     */
    void startUpload(String objectId, boolean isNew) {
        List<String> paths = new ArrayList<>();
        List<PanoramasParameters> parameters = new ArrayList<>();
        File processing = new File(Globals.ROOT_FOLDER + "/.processing/");
        processing.mkdirs();
        // A photo that fails to copy is skipped with a toast, and the rest are still uploaded.
        for (ImageRow row : adapter.getSelectRows()) {
            File source = new File(row.getFullFilePath());
            File copy = new File(processing, source.getName());
            try {
                FileUtils.copyFile(source, copy);
            } catch (IOException e) {
                Log.e(e, "copy %s", source);
                Toast.makeText(mainActivity, getString(R.string.err_copy_panorama), Toast.LENGTH_SHORT).show();
                continue;
            }
            paths.add(copy.getAbsolutePath());
            // Parameters are read from the original file, in the same order as the copies' paths.
            parameters.add(parametersOf(source));
        }
        // With nothing copied, nothing is uploaded, the start index is left alone and no files are
        // moved.
        if (paths.isEmpty()) {
            return;
        }
        if (!isNew) {
            addPanoramaModel.setStartIndex(addPanoramaModel.getStartIndex() - paths.size());
        }
        // A new building numbers from 0; otherwise numbering starts at the start index just
        // lowered.
        startUpload(objectId, paths, parameters, true, isNew ? 0 : addPanoramaModel.getStartIndex());
        // Runs after the files have been handed to UploadPanoramaHelper, moving the files under
        // .temp into .history.
        FileUtils.moveFloderFiles("/.temp/", "/.history/");
    }

    /** Numbers the panoramas from startIndex on and uploads the files with them. */
    void startUpload(String buildingId, List<String> paths, List<PanoramasParameters> parameters, boolean isPublish, int startIndex) {
        if (!Utils.haveInternet(mainActivity)) {
            Toast.makeText(mainActivity, getString(R.string.err_network), Toast.LENGTH_LONG).show();
            return;
        }
        for (PanoramasParameters p : parameters) {
            // Numbers the parameter objects in place, in list order: startIndex 5 with three
            // photos gives 5, 6 and 7.
            p.setIndex(startIndex++);
        }
        UploadPanoramaHelper.uploadFile(buildingId, parameters, paths);
    }

    /** Category, full-sphere flag, heading (XMP) and position (EXIF) of a photo to upload. */
    static PanoramasParameters parametersOf(File file) {
        PanoramasParameters p = new PanoramasParameters();
        p.setCategory("Others");
        p.setIs720(ImageProcessUtil.is720FromFilePath(file.getAbsolutePath()));
        // Whether a top logo is set depends only on "topLogo" appearing in the file name.
        p.setTopLogo(file.getName().contains("topLogo"));
        p.setCompassDegree(FileUtils.readXmpHeadingDegree(file));
        try {
            // A position that cannot be read is only logged, so latitude and longitude keep
            // whatever value a new PanoramasParameters starts with.
            Location location = FileUtils.getLocationFromFile(file);
            p.setGeo_latitude(location.getLatitude());
            p.setGeo_longitude(location.getLongitude());
        } catch (IOException e) {
            Log.e(e, "read the position of %s", file);
        }
        return p;
    }

    /** Deletes the selected photos from the camera or the phone, then lists again. */
    void deleteSelected() {
        // Copied so that the deletion works on the selection as it was when confirmed.
        List<ImageRow> rows = new ArrayList<>(adapter.getSelectRows());
        if (isCamera()) {
            String[] ids = new String[rows.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = rows.get(i).getFileId();
            }
            // The boolean constructor argument is used for the ONE X and the plain one for the
            // THETA.
            ThetaHelper thetaHelper = addPanoramaModel.getDisplayType() == AddPanoramaModel.DISPLAY_INSTA
                    ? new ThetaHelper(mainActivity, true) : new ThetaHelper(mainActivity);
            // A one-element array serves as a counter the lambda can change. The list is reloaded
            // once answers for all ids have come back, whether they succeeded or not.
            int[] answers = {0};
            thetaHelper.deletePhoto(ids, isSuccess -> mainActivity.runOnUiThread(() -> {
                if (++answers[0] == ids.length) {
                    loadCameraPhotos();
                }
            }));
        } else {
            for (ImageRow row : rows) {
                // The result of delete is ignored; each path is then passed to SingleMediaScanner.
                new File(row.getFullFilePath()).delete();
                new SingleMediaScanner(mainActivity, row.getFullFilePath());
            }
            new LoadPhonePhotoListTask(getContext(), this::showRows).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            interceptBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back (not while downloading) returns to where the import began and reopens the camera. */
    @Override
    public boolean interceptBackPressed() {
        // While a download shows its progress bar, back is swallowed so the download's results
        // still reach this screen.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return true;
        }
        Bundle bundle = new Bundle();
        // The same model is handed to the screen the import started from and to startShoot, so
        // both continue with the current tour settings.
        bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), addPanoramaModel);
        mainActivity.switchContent(ImportPhotoFragment.class.getSimpleName(), addPanoramaModel.getFinishToFragment(), false, bundle);
        mainActivity.startShoot(bundle);
        return true;
    }

    public AddPanoramaModel getAddPanoramaModel() {
        return addPanoramaModel;
    }

    public FlexboxLayout getDeleteDeselect() {
        return deleteDeselect;
    }

    public ConstraintLayout getDone() {
        return done;
    }
}
