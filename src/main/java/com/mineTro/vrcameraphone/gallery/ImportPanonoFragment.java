/*
 * Shows the user's Panono panoramas in a grid, page by page, lets the user check some of them,
 * downloads each checked image into the processing folder and then uploads the set to a new or
 * existing building. onCreateView wires the views and calls refresh(), which runs
 * PanonoPhotoAsyncLoader with the current next cursor; each page comes back through
 * onAsyncFinished, where it is sorted, grouped by date and appended to mPanonoPhotoItemList for
 * the adapter. The Done button fills mDownloadPanoList and calls startDownloadProgress, which
 * fetches each item's detail and then calls startDownload. Every finished or failed item writes
 * its status into mStatusMap and calls onPostDownload, which acts only once all entries are
 * settled. mProgressMap and mStatusMap share keys of the form "raw_<id>.jpg", which are also the
 * file names on disk.
 */
package com.mineTro.vrcameraphone.gallery;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.EditorImageActivity;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.PanonoPhotoAsyncLoader;
import com.mineTro.vrcameraphone.helpers.UploadPanoramaHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.PanonoPhotoItem;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.shoot.ShootActivity;
import com.mineTro.vrcameraphone.utils.Log;
import com.mineTro.vrcameraphone.view.DialogTransparent;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Each loaded page reaches this fragment through onAsyncFinished, the PanonoPhotoAsyncLoader
 * callback, and not through the LoaderCallbacks result method.
 */
public class ImportPanonoFragment extends BackHandledFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<PanonoPhotoItem>>, PanonoPhotoAsyncLoader.OnAsyncCallbackListener {
    public static final String TAG = "ImportPanonoFragment";
    private View mMainView;
    SwipeRefreshLayout swipeRefreshLayout;
    GridView mGridView;
    ProgressBar progressBar;
    TextView title;
    TextView done;
    TextView close;
    DialogTransparent dialogTransparent;
    /**
     * Every loaded page accumulates in this list. The adapter is built on this same list instance,
     * so clearing it or adding to it and then calling notifyDataSetChanged updates the grid. The
     * adapter's selected positions index into it.
     */
    List<PanonoPhotoItem> mPanonoPhotoItemList = new ArrayList<>();
    /**
     * Holds the checked items, and is rebuilt from scratch on each Done click. Its size decides
     * how many entries startDownloadProgress seeds into the two maps.
     */
    List<PanonoPhotoItem> mDownloadPanoList = new ArrayList<>();
    /**
     * Maps a capture date, the part before "T", to its header id. It is kept across pages so that
     * the same day on a later page joins the existing header. resetAll clears it.
     */
    Map<String,Integer> mHeaderIdMap = new HashMap<>();
    /**
     * Set when a bottom-of-list load starts and cleared in onAsyncFinished, so resting at the
     * bottom again before the page arrives does not start a second load.
     */
    boolean scrollFlag = false;// 标记是否滑动
    boolean isScrollFoot = false;// 标记是否滑到底部
    /**
     * While true, the grid's touch listener consumes move events, so the user cannot drag the list
     * during a load.
     */
    boolean disableScroll = false;
    private Loader loader;
    /**
     * Paging cursor from the last loaded page. null or empty means there are no more pages.
     * onCreateLoader passes it to the loader, so null loads the first page.
     */
    private String next;
    BaseApplication appContext;
    ShootActivity mActivity;

    /**
     * Download fraction of each file, keyed by file name. getCurrProgressFromProgressMap averages
     * these fractions and scales the result by 100 for the progress bar.
     */
    private Map<String, Float> mProgressMap = new HashMap<String, Float>();
    /**
     * Per-file state: 0 is pending, 1 is done and -1 is failed. checkDownloadFinish treats both 1
     * and -1 as settled.
     */
    private Map<String, Integer> mStatusMap = new HashMap<String, Integer>();
    PanoImageListArrayAdapter panoImageListArrayAdapter;

    AddPanoramaModel addPanoramaModel;
    String projectName;

    /**
     * Posts the delayed completion for files that are moved in from the preview folder instead of
     * being downloaded.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_new_panono, container, false);
        swipeRefreshLayout = mMainView.findViewById(R.id.swipeLayout);
        mGridView = mMainView.findViewById(R.id.mGridView);
        progressBar = mMainView.findViewById(R.id.progressBar3);
        title = mMainView.findViewById(R.id.title);
        done = mMainView.findViewById(R.id.next);
        close = mMainView.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking collects every checked item into a freshly emptied list.
                mDownloadPanoList.clear();
                for (PanonoPhotoItem item : mPanonoPhotoItemList) {
                    if (item.isbCheck()) {
                        item.setCategory("Others");
                        mDownloadPanoList.add(item);
                    }
                }

                // With nothing checked, only a toast is shown and no download state is touched.
                if (mDownloadPanoList.size() == 0) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.err_save_panorama), Toast.LENGTH_SHORT).show();
                } else {
                    if (!Utils.haveInternet(getContext())) {
                        Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A YC account creating a new project from the main tab needs an enterprise
                    // building id first. A null or empty id stops the action here.
                    if (UserData.isYcAccount() && addPanoramaModel.getFinishToFragment().equals(MainTabFragment.class.getSimpleName())
                            && (Globals.buildingIdforEnterprise == null || Globals.buildingIdforEnterprise.equals(""))) {
                        Toast.makeText(getContext(), getContext().getString(R.string.ycCreate), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    startDownloadProgress();
                }
            }
        });

        //init
        appContext = (BaseApplication) BaseApplication.getAppContext();
        // The host must be a ShootActivity; the cast fails otherwise. backAction and several
        // callbacks rely on mActivity.
        mActivity = (ShootActivity) getActivity();

        swipeRefreshLayout.setOnRefreshListener(this);
        dialogTransparent = new DialogTransparent(getContext(), R.layout.dialog_transparent);

        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true for ACTION_MOVE while disableScroll is set swallows drags during
                // a load. Taps and other actions still pass through.
                return event.getAction() == MotionEvent.ACTION_MOVE && disableScroll;
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The next page is requested only when scrolling comes to rest with the last item
                // visible, and only once until onAsyncFinished clears scrollFlag.
                if (scrollState == SCROLL_STATE_IDLE && isScrollFoot) {
                    if (!scrollFlag) {
                        scrollFlag = true;
                        // An exhausted cursor still sets scrollFlag, so the "no more items" toast
                        // appears once. It appears again only after a later load clears the flag.
                        if( next == null || next.isEmpty()) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.loaddialog_panono_no_more_items), Toast.LENGTH_SHORT).show();
                        } else {
                            swipeRefreshLayout.setRefreshing(true);
                            refresh();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, a first visible item of 10 with 6 visible and 16 in total gives 16
                // == 16, so the list is at the bottom. A list shorter than the screen, or an empty
                // one (0+0 == 0), also counts as the bottom.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    isScrollFoot = true;
                } else {
                    isScrollFoot = false;
                }
            }
        });

        // This must run before the first load, because onAsyncFinished reads
        // addPanoramaModel.getPanoLimit() when it builds the adapter.
        readBundleInfo();

        // onAsyncFinished closes this dialog on the UI thread, whether the load succeeds or fails.
        Utils.openLoadingDialog(mActivity, mActivity.getString(R.string.loaddialog_panono_login_title), mActivity.getString(R.string.loaddialog_panono_login_msg));
        refresh();

        return mMainView;
    }

    /**
     * Blocks input two ways while downloads run: a transparent dialog and FLAG_NOT_TOUCHABLE on
     * the window. interceptBackPressed checks the progress bar's visibility to also swallow the
     * back key.
     */
    private void showProgress(boolean show) {
        if(show) {
            progressBar.setVisibility(View.VISIBLE);
            dialogTransparent.show();
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            progressBar.setVisibility(View.GONE);
            dialogTransparent.dismiss();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void initProgressBar() {
        showProgress(true);
    }

    /**
     * Averages the per-file fractions into a percentage. For example, fractions of 0.5 and 1.0
     * give 0.75, returned as 75. On an empty map 0/0 yields NaN in float arithmetic, and the int
     * cast in inProgress turns that into 0.
     */
    private float getCurrProgressFromProgressMap() {
        float totalProgress = 0;
        Iterator<Float> iterator = mProgressMap.values().iterator();
        while (iterator.hasNext()) {
            totalProgress += iterator.next();
        }
        totalProgress /= mProgressMap.size();
        return totalProgress * 100;
    }

    /**
     * Returns true when every entry is done (1) or failed (-1). An empty map also returns true,
     * because 0 == 0.
     */
    private boolean checkDownloadFinish() {
        int mapSize = mStatusMap.size();
        int finishCount = 0;
        Iterator<Integer> iterator = mStatusMap.values().iterator();
        while (iterator.hasNext()) {
            int status = iterator.next();
            if (status == 1 || status == -1) {
                finishCount++;
            }
        }
        return finishCount == mapSize;
    }

    private boolean isFailedTaskExist() {
        Iterator<Integer> iterator = mStatusMap.values().iterator();
        while (iterator.hasNext()) {
            int status = iterator.next();
            if (status == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after each item settles. It does nothing until checkDownloadFinish reports every
     * entry settled. Any failure aborts the whole upload with a toast. Otherwise it builds the
     * upload list and either asks for a new project name or uploads into the existing building.
     */
    private void onPostDownload() {
        if (checkDownloadFinish()) {
            showProgress(false);
            if (isFailedTaskExist()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.err_project_download), Toast.LENGTH_SHORT).show();
            } else {
                List<String> selectFiles = new ArrayList<>();
                final List<PanoramasParameters> selectFilesParameters = new ArrayList<>();

                // File paths come from the adapter's selected positions into mPanonoPhotoItemList,
                // not from mDownloadPanoList. Their order follows getListSelectPosition.
                for(int i = 0; i < panoImageListArrayAdapter.getListSelectPosition().size(); i++) {
                    int position = panoImageListArrayAdapter.getListSelectPosition().get(i);
                    // Uses the same "raw_<id>.jpg" name that startDownload writes into the
                    // processing folder.
                    String name = "raw_" + mPanonoPhotoItemList.get(position).getId() + ".jpg";
                    File file = new File(Globals.ROOT_FOLDER + "/.processing/" + name);
                    selectFiles.add(file.getAbsolutePath());

                    PanoramasParameters panoramasParameters = new PanoramasParameters();
                    panoramasParameters.setCategory("Others");
                    panoramasParameters.setIs720(true);

                    selectFilesParameters.add(panoramasParameters);
                }

                // A new project from the main tab gets a default name in yyyyMMddHHmm form, twelve
                // digits to the minute. The user can edit it in the dialog. The building is
                // created only after the user confirms.
                if(addPanoramaModel.getFinishToFragment().equals(MainTabFragment.class.getSimpleName())) {
                    long dateNow = System.currentTimeMillis();
                    Format format = new SimpleDateFormat("yyyyMMddHHmm");
                    projectName = format.format(new Date(dateNow));

                    Utils.askNameAlertShow(
                            mActivity, mActivity.getString(R.string.naming), projectName,
                            mActivity.getString(R.string.done),
                            mActivity.getString(R.string.cancel),
                            new Utils.AlertDialogWithNameAndPublishCallback() {
                                @Override
                                public void alertDialogCallback(String name, boolean isPublic) {
                                    projectName = name;

                                    Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title), getContext().getString(R.string.loadding_des));

                                    // YC accounts create the building with createBuildingHQ and
                                    // others with createBuilding. Both branches treat the response
                                    // the same way.
                                    if (UserData.isYcAccount()) {
                                        ApiRepoFactory.getVrMakerRepository().createBuildingHQ(projectName, "", isPublic).observe(mActivity, response -> {
                                            Utils.closeLoadingDialog();
                                            JsonObject data = null;
                                            ErrorCode error = ErrorCode.NO_ERROR;

                                            // A null response leaves error as NO_ERROR but data as
                                            // null, so it still falls into the failure branch
                                            // below.
                                            if (response != null) {
                                                data = response.getRsData();
                                                error = response.getError();
                                            }

                                            if (error == ErrorCode.NO_ERROR && data != null) {
                                                // Uploads into the newly created building, using its
                                                // objectId and indices starting at 0, then leaves
                                                // this screen.
                                                startUpload(data.get("objectId").getAsString(), selectFiles, selectFilesParameters, true, 0);
                                                mActivity.backAction();
                                            } else {
                                                Log.e("createBuilding: %d, %s", error.getCode(), error.getMsg());
                                                // Only adminv2 users get the limit alert. It
                                                // receives 2 for the building limit and 1 for the
                                                // panorama limit, and its confirm action finishes
                                                // this activity and opens the web page through
                                                // MainActivity.
                                                if (Globals.userType.equals("adminv2")) {
                                                    if (error == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                                                        AlertHelper.showFunctionDeniedAlert(getContext(), 2, new Utils.AlertDialogCallback() {
                                                            @Override
                                                            public void alertDialogCallback() {
                                                                mActivity.finish();
                                                                ((MainActivity) MainActivity.getContext()).openMweb();
                                                            }
                                                        });
                                                    } else if (error == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                                                        AlertHelper.showFunctionDeniedAlert(getContext(), 1, new Utils.AlertDialogCallback() {
                                                            @Override
                                                            public void alertDialogCallback() {
                                                                mActivity.finish();
                                                                ((MainActivity) MainActivity.getContext()).openMweb();
                                                            }
                                                        });
                                                    }
                                                }
                                                // The error's memo toast is shown for every failure,
                                                // including after a limit alert.
                                                Toast.makeText(getContext(), mActivity.getString(error.getMemo()), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        ApiRepoFactory.getVrMakerRepository().createBuilding(projectName, "", isPublic).observe(mActivity, response -> {
                                            Utils.closeLoadingDialog();
                                            JsonObject data = null;
                                            ErrorCode error = ErrorCode.NO_ERROR;

                                            if (response != null) {
                                                data = response.getRsData();
                                                error = response.getError();
                                            }

                                            if (error == ErrorCode.NO_ERROR && data != null) {
                                                startUpload(data.get("objectId").getAsString(), selectFiles, selectFilesParameters, true, 0);
                                                mActivity.backAction();
                                            } else {
                                                Log.e("createBuilding: %d, %s", error.getCode(), error.getMsg());
                                                if (Globals.userType.equals("adminv2")) {
                                                    if (error == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                                                        AlertHelper.showFunctionDeniedAlert(getContext(), 2, new Utils.AlertDialogCallback() {
                                                            @Override
                                                            public void alertDialogCallback() {
                                                                mActivity.finish();
                                                                ((MainActivity) MainActivity.getContext()).openMweb();
                                                            }
                                                        });
                                                    } else if (error == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                                                        AlertHelper.showFunctionDeniedAlert(getContext(), 1, new Utils.AlertDialogCallback() {
                                                            @Override
                                                            public void alertDialogCallback() {
                                                                mActivity.finish();
                                                                ((MainActivity) MainActivity.getContext()).openMweb();
                                                            }
                                                        });
                                                    }
                                                }
                                                Toast.makeText(getContext(), mActivity.getString(error.getMemo()), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCancelAlert() {
                                }
                            });
                } else {
                    // Uploads into the existing building. Indices end just before getStartIndex():
                    // for example, a start index of 10 with 3 files gives indices 7, 8 and 9.
                    startUpload(addPanoramaModel.getBuildingId(), selectFiles, selectFilesParameters, true, addPanoramaModel.getStartIndex() - selectFiles.size());
                    mActivity.backAction();
                }
            }

            // clear status
            resetDownloadStatus();
        }
    }

    /**
     * Checks for a network connection first; with none, it only shows a toast and uploads nothing.
     */
    void startUpload(String buildingId, List<String> paths, List<PanoramasParameters> panoramasParametersList, boolean isPublish, int startIndex) {
        if (!Utils.haveInternet(getContext())) {
            Toast.makeText(mActivity, mActivity.getString(R.string.err_network), Toast.LENGTH_LONG).show();
            return;
        }

        File dest = new File(Globals.ROOT_FOLDER + "/.processing/");
        if (!dest.exists()) {
            dest.mkdirs();
        }

        Iterator<String> iterator = mStatusMap.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            File sourceFile = new File(Globals.ROOT_FOLDER + "/.processing/" + name);
            sourceFile.renameTo(new File(dest.getAbsolutePath(), sourceFile.getName()));
        }

        List<Boolean> pdrItems = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            pdrItems.add(true);
        }

        // Numbers the parameters consecutively from startIndex in list order; for example, a
        // startIndex of 7 with three entries gives 7, 8 and 9.
        for (PanoramasParameters panoramasParameters: panoramasParametersList) {
            panoramasParameters.setIndex(startIndex++);
        }

        // Hands the building id, per-file parameters and paths to UploadPanoramaHelper. The two
        // lists are matched by position.
        UploadPanoramaHelper.uploadFile(buildingId, panoramasParametersList, paths);
    }

    /**
     * Puts one item's full image into the processing folder. If a copy already exists under the
     * preview folder it is moved there and marked done after one second; otherwise it is
     * downloaded from the item's equirectangular URL. Either way the item ends with a status in
     * mStatusMap and a call to onPostDownload.
     */
    private void startDownload(final PanonoPhotoItem item) {
        File dest = new File(Globals.ROOT_FOLDER, "/.processing/");
        if (!dest.exists()) {
            dest.mkdirs();
        }

        final String path = Globals.ROOT_FOLDER + "/.processing/";
        final String name = "raw_" + item.getId() + ".jpg";

        // Keeps the same "raw_<id>.jpg" name in both folders, so onPostDownload finds the file
        // regardless of which route produced it.
        File sourceFile = new File(new File(Globals.ROOT_FOLDER, "/.preview/").getAbsolutePath(), "raw_" + item.getId() + ".jpg");
        if (sourceFile.exists()) {
            sourceFile.renameTo(new File(Globals.ROOT_FOLDER + "/.processing/", sourceFile.getName()));

            // delay set status to finish
            handler.postDelayed(new Runnable() {
                public void run() {
                    mStatusMap.put(name, 1);
                    // check download finish
                    onPostDownload();
                }
            }, 1000);
        } else {
            new OkHttpHelper(mActivity).download(item.getEquirectangularUrl(), path, name, new FileCallBack("", "") {
                @Override
                public void inProgress(float progress, long total) {
                    super.inProgress(progress);
                    // The average is taken before and after recording this file's new fraction, so
                    // the difference is the effect of this update alone. For example, with 3
                    // files, one file moving from 0.30 to 0.33 raises the average by 0.01, which
                    // is one point.
                    int currProgress = (int) getCurrProgressFromProgressMap();
                    mProgressMap.put(name, progress);
                    int nextProgress = (int) getCurrProgressFromProgressMap();
                    // only update progress if the increment percent more than 1%
                    if ((nextProgress - currProgress) >= 1) {
                        progressBar.setProgress(nextProgress);
                    }
                }

                @Override
                public void onError(Call call, Exception e) {
                    // A failure still counts as settled, so the batch can finish and report the
                    // error instead of waiting forever.
                    mStatusMap.put(name, -1);
                    // check download finish
                    onPostDownload();
                }

                @Override
                public void onResponse(File file) {
                    mStatusMap.put(name, 1);
                    // check download finish
                    onPostDownload();
                }
            });
        }
    }

    /**
     * Shows the blocking progress UI and seeds each checked item as pending at zero progress. It
     * then requests the item's detail and starts the download only if that request succeeds. A
     * failed detail request marks the item failed right away.
     */
    private void startDownloadProgress() {
        initProgressBar();

        OkHttpHelper helper = new OkHttpHelper(getContext());
        for (final PanonoPhotoItem item : mDownloadPanoList) {
            mProgressMap.put("raw_" + item.getId() + ".jpg", (float) 0);
            mStatusMap.put("raw_" + item.getId() + ".jpg", 0);

            helper.getPanonoPhotoDetail(item, new OkHttpHelper.HttpResultListener() {
                @Override
                public void onResult(boolean bSuccess, String msg, Object rdata) {
                    // The result is handled on the UI thread because it touches the maps, the
                    // progress views and the download callbacks.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bSuccess) {
                                startDownload(item);
                            } else {
                                String name = "raw_" + item.getId() + ".jpg";
                                mStatusMap.put(name, -1);
                                // check download finish
                                onPostDownload();
                            }
                        }
                    });
                }
            });
        }
    }

    private void backAction() {
        ((ShootActivity) getActivity()).backAction();
    }

    /**
     * While a download batch is running, back is consumed and does nothing; otherwise it navigates
     * back. Both paths return true, so default back handling never runs.
     */
    @Override
    public boolean interceptBackPressed() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            return true;
        }
        backAction();
        return true;
    }

    /**
     * The first call creates the loader with initLoader. Later calls use restartLoader, which
     * builds a new loader through onCreateLoader with the current next cursor. forceLoad then
     * starts the fetch.
     */
    private void refresh() {
        disableScroll = true;
        loader = (loader == null) ? getLoaderManager().initLoader(0, null, this) : getLoaderManager().restartLoader(0, null, this);
        loader.forceLoad();
    }

    /**
     * Pull-to-refresh needs a network connection. It discards all pages, selections and download
     * state, and sets next to null, so the reload starts from the first page.
     */
    @Override
    public void onRefresh() {

        if (!Utils.haveInternet(getActivity())) {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(mActivity, mActivity.getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }

        Utils.openLoadingDialog(mActivity, mActivity.getString(R.string.loaddialog_panono_login_title), mActivity.getString(R.string.loaddialog_panono_login_msg));
        resetAll();
        if(panoImageListArrayAdapter != null) {
            panoImageListArrayAdapter.getListSelectPosition().clear();
        }
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public Loader<List<PanonoPhotoItem>> onCreateLoader(int id, Bundle args) {
        return new PanonoPhotoAsyncLoader(mActivity, this, next);
    }

    @Override
    public void onLoadFinished(Loader<List<PanonoPhotoItem>> loader, List<PanonoPhotoItem> data) {

    }

    @Override
    public void onLoaderReset(Loader<List<PanonoPhotoItem>> loader) {

    }

    /**
     * Cuts each capture date at "T" and gives each distinct date a header id. New ids continue
     * after the highest id already in mHeaderIdMap; for example, with ids 1 and 2 stored, the next
     * new date gets 3. Dates already in the map reuse their id.
     */
    private List<PanonoPhotoItem> groupAndformatDate (List<PanonoPhotoItem> list) {
        int headerId = 1;


        if(mHeaderIdMap.size() > 0) {
            List<Map.Entry<String, Integer>> mapList = new ArrayList<>(mHeaderIdMap.entrySet());
            int maxHeaderId = 1;
            for(Map.Entry<String, Integer> entry:mapList){
                if(entry.getValue() > maxHeaderId){
                    maxHeaderId = entry.getValue();
                }
            }
            headerId = maxHeaderId + 1;
        }

        for (PanonoPhotoItem item : list) {
            // A date without "T" is kept whole, because split then returns a single element.
            String[] date = item.getCaptureDate().split("T");
            item.setCaptureDate(date[0]);
            if (!mHeaderIdMap.containsKey(item.getCaptureDate())) {
                item.setHeaderId(headerId);
                mHeaderIdMap.put(item.getCaptureDate(), headerId) ;
                headerId += 1;
            } else {
                item.setHeaderId(mHeaderIdMap.get(item.getCaptureDate()));
            }
            // The map key is the date before ":" is replaced with "/"; only the displayed date is
            // changed.
            item.setCaptureDate(item.getCaptureDate().replace(":","/"));
        }
        return list;
    }
    @Override
    public void onAsyncFinished(final List<PanonoPhotoItem> data, final String next, final Exception e) {
        // The callback can arrive after the fragment is detached. In that case it is dropped
        // before any view or activity access.
        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.closeLoadingDialog();

                // The cursor is stored even when the load failed.
                ImportPanonoFragment.this.next = next;

                if (e != null) {
                    String stringException = e.toString();
                    // Only a host-resolution failure, detected from the exception text, gets the
                    // network message. Any other error gets the generic fetch message.
                    if (stringException.contains("UnknownHostException")) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.err_network), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.err_fetch_panono_panoramas_unknownn), Toast.LENGTH_LONG).show();
                    }
                } else if (data.size() > 0){

                    // Sorts the page newest first by year, then month, then day, parsed from the
                    // "-" separated date before "T". For example, two items from the same year
                    // with months 5 and 4 compare as 4 - 5 = -1, so month 5 comes first. The sort
                    // applies within a page only; later pages are appended after it.
                    Collections.sort(data, new Comparator<PanonoPhotoItem>() {
                        @Override
                        public int compare(PanonoPhotoItem x, PanonoPhotoItem y) {
                            String[] tempX = x.getCaptureDate().split("T");
                            String[] datex = tempX[0].split("-");
                            String[] tempY = y.getCaptureDate().split("T");
                            String[] datey = tempY[0].split("-");
                            return (Integer.parseInt(datey[0]) == Integer.parseInt(datex[0])) ?
                                    ((Integer.parseInt(datey[1]) == Integer.parseInt(datex[1])) ?
                                            (Integer.parseInt(datey[2]) - Integer.parseInt(datex[2])) : (Integer.parseInt(datey[1]) - Integer.parseInt(datex[1]))) : (Integer.parseInt(datey[0]) - Integer.parseInt(datex[0]));
                        }
                    });
                    mPanonoPhotoItemList.addAll(groupAndformatDate(data));

                    // The adapter is created on the first non-empty page, with the selection limit
                    // and the Done view, and attached in a post to the grid. Later pages only
                    // refresh the limit and notify the adapter.
                    if(panoImageListArrayAdapter == null) {
                        panoImageListArrayAdapter = new PanoImageListArrayAdapter(getActivity(), mPanonoPhotoItemList, addPanoramaModel.getPanoLimit(), done);
                        mGridView.post(new Runnable() {
                            public void run() {
                                mGridView.setAdapter(panoImageListArrayAdapter);
                            }
                        });

                    } else {
                        panoImageListArrayAdapter.setCountLimit(addPanoramaModel.getPanoLimit());
                        panoImageListArrayAdapter.notifyDataSetChanged();
                    }

                } else if(mPanonoPhotoItemList.size() == 0) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.err_fetch_panono_panoramas_no_data), Toast.LENGTH_SHORT).show();
                }
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                // Clearing both flags allows the next bottom-of-list load and lets drags move the
                // grid again.
                scrollFlag = false;
                disableScroll = false;
            }
        });
    }

    /**
     * When the fragment is shown again after returning from the Unity page, it only redraws and
     * keeps all state. Any other return rereads the arguments, clears pages, selections and
     * download state, and reloads from the first page.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden) {
            if(UnityFragment.switchPageFromUnity) {
                UnityFragment.switchPageFromUnity = false;
                if(panoImageListArrayAdapter != null) {
                    panoImageListArrayAdapter.notifyDataSetChanged();
                }
                return;
            }

            // Clears the static replace-image list kept on EditorImageActivity before reloading.
            if(EditorImageActivity.listReplaceImageModel.size() > 0) {
                EditorImageActivity.listReplaceImageModel.clear();
            }

            readBundleInfo();
            resetAll();
            Utils.openLoadingDialog(mActivity, mActivity.getString(R.string.loaddialog_panono_login_title), mActivity.getString(R.string.loaddialog_panono_login_msg));
            if(panoImageListArrayAdapter != null) {
                panoImageListArrayAdapter.getListSelectPosition().clear();
            }
            refresh();
        }
    }

    /**
     * Clears loaded pages, date headers, the cursor and all download state. resetDownloadStatus,
     * by contrast, clears only the download maps and the checked list.
     */
    private void resetAll() {
        mPanonoPhotoItemList.clear();
        mProgressMap.clear();
        mDownloadPanoList.clear();
        mStatusMap.clear();
        mHeaderIdMap.clear();
        next = null;
        disableScroll = false;
        if(panoImageListArrayAdapter != null) {
            panoImageListArrayAdapter.notifyDataSetChanged();
        }
    }

    private void resetDownloadStatus() {
        mProgressMap.clear();
        mDownloadPanoList.clear();
        mStatusMap.clear();
    }

    /**
     * The arguments are cleared after reading. A later call therefore finds no model, keeps the
     * previous addPanoramaModel and only resets the title. When there are no arguments at all, the
     * title is left as it is.
     */
    void readBundleInfo() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            AddPanoramaModel model = (AddPanoramaModel) bundle.getSerializable(AddPanoramaModel.class.getSimpleName());
            if (model != null) {
                addPanoramaModel = model;
            }
            bundle.clear();
            if(addPanoramaModel.getAddType() == AddPanoramaModel.ADD_CREATE) {
                title.setText(getContext().getString(R.string.selectPhoto_title_create));
            } else {
                title.setText(getContext().getString(R.string.selectPhoto_title_add));
            }
        }
    }

    public AddPanoramaModel getAddPanoramaModel() {
        return addPanoramaModel;
    }
}
