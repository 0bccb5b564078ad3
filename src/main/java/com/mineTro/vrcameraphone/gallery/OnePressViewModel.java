/*
 * Drives a screen for picking 360 photos from two tabs, a recent (temp) list and a history list
 * grouped under per-date headers, and then deleting them or uploading them to a new or an existing
 * building. Call readBundleInfo before reload or any selection method, because those read
 * addPanoramaModel for the photo limit and add type. Each tab's rows come from reload, which
 * publishes them through LiveData. generateHeaderId builds the date-group ranges that the header
 * selection methods index into. All tap handlers share one selectRows list and push it to every
 * adapter that has reported a tap. Upload goes through uploadAction and finishAction. A new
 * building is first created through createBuildingLiveData and processCreateBuildingRs before
 * startUpload copies, describes and hands off the files.
 */
package com.mineTro.vrcameraphone.gallery;

import android.app.Application;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.mineTro.vrcameraphone.EditorImageActivity;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ApiResponse;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.building.BuildingDetailFragment;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.ImageLoadLogic;
import com.mineTro.vrcameraphone.helpers.ImageProcessUtil;
import com.mineTro.vrcameraphone.helpers.SingleMediaScanner;
import com.mineTro.vrcameraphone.helpers.UploadPanoramaHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.ReplaceImageModel;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.theta.view.ImageRow;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.mineTro.vrcameraphone.utils.Log;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一鍵拍灌入360照 viewModel
 */
public class OnePressViewModel extends AndroidViewModel {

    /**
     * Used for string resources, toasts, the internet check and the media scanner.
     */
    Application mApplication;

    /**
     * Holds either the create or add title, or a "selected/max" counter set by
     * onSelectedCountChange.
     */
    MutableLiveData<String> actionBarText = new MutableLiveData<>();


    MutableLiveData<String> switchContent = new MutableLiveData<>();
    MutableLiveData<String> showToastMsg = new MutableLiveData<>();
    MutableLiveData<String> showLongToastMsg = new MutableLiveData<>();

    /**
     * Carries the default building name, the current time as yyyyMMddHHmm, when a new building
     * must be named.
     */
    MutableLiveData<String> showAskNameAlert = new MutableLiveData<>();
    /**
     * Set to 2 for a building-limit error and 1 for a panorama-limit error, only when
     * Globals.userType is "adminv2".
     */
    MutableLiveData<Integer> showFunctionDeniedAlert = new MutableLiveData<>();
    MutableLiveData<Boolean> isShowLoadingDailog = new MutableLiveData<>();
    MutableLiveData<Boolean> isShowDeleteBtn = new MutableLiveData<>();
    MutableLiveData<Boolean> isEnabledUploadBtn = new MutableLiveData<>();

    MutableLiveData<Boolean> isShowLoadingImageDailog = new MutableLiveData<>();

    MutableLiveData<Boolean> isTempEmpty = new MutableLiveData<>();
    MutableLiveData<Boolean> isHistoryEmpty = new MutableLiveData<>();

    /**
     * Set to null, with the matching empty flag true, when a load returns no list.
     */
    MutableLiveData<ImageListAdapterData> imageArrayAdapterTempData = new MutableLiveData<>();
    MutableLiveData<ImageListAdapterData> imageArrayAdapterHistoryData = new MutableLiveData<>();

    MutableLiveData<PhotoData> browsePhotoData = new MutableLiveData<>();
    /**
     * Each askNameAlertDialogCallback call adds another create-building source, and every response
     * is re-published here unchanged.
     */
    MediatorLiveData<ApiResponse<JsonObject>> createBuildingLiveData = new MediatorLiveData<>();

    /**
     * These two lists back the position lookup in onItemClick and are replaced on every reload of
     * their tab.
     */
    List<ImageRow> mRecentlyListImageRow = new ArrayList<>();
    List<ImageRow> mHistoryListImageRow = new ArrayList<>();

    enum Tab {
        TEMP, HISTORY
    }


    /**
     * Header ids start at 1 and are handed out in the order each date first appears in the history
     * list.
     */
    private Map<String, Integer> mHeaderIdMap = new HashMap<>();//紀錄那些header已經存在,<header string, headerid>
    /**
     * Index 0 holds 0, and index k holds the exclusive end position of group k, so group k covers
     * rows from entry k-1 up to entry k. These ranges match row positions when rows sharing a date
     * sit next to each other.
     */
    private List<Integer> mAccumulatedOffsetList = new ArrayList<>();//此list紀錄header以及真正的img index


    /**
     * One selection shared by both tabs; membership checks use List.contains, so ImageRow equality
     * decides duplicates.
     */
    private List<ImageRow> selectRows = new ArrayList<>();//被選取的圖
    /**
     * Every adapter that has passed through a tap handler, so that a change in one tab refreshes
     * all of them.
     */
    private Set<ImageListArrayAdapter> adapters = new HashSet<>();
    /**
     * Maps header id to its checkbox state; a missing key is handled in onSelectHeader the same
     * way as false.
     */
    private LinkedHashMap<Integer, Boolean> selectedHeaders = new LinkedHashMap<>();
    /**
     * Records the last tapped position, written before onItemClick's range check.
     */
    int iSelectPosition = 1;
    /**
     * Read from the bundle; supplies the add type, the panorama limit, the building id and the
     * start index used in startUpload.
     */
    AddPanoramaModel addPanoramaModel;


    public OnePressViewModel(Application application) {
        super(application);
        this.mApplication = application;
    }

    /**
     * A null bundle changes nothing. Otherwise the AddPanoramaModel must be stored under its
     * simple class name, since the code dereferences it right away.
     */
    void readBundleInfo(Bundle bundle) {
        if (bundle != null) {
            addPanoramaModel = (AddPanoramaModel) bundle.getSerializable(AddPanoramaModel.class.getSimpleName());
            if (addPanoramaModel.getAddType() == AddPanoramaModel.ADD_CREATE) {
                actionBarText.setValue(mApplication.getString(R.string.selectPhoto_title_create));
            } else {
                actionBarText.setValue(mApplication.getString(R.string.selectPhoto_title_add));
            }

            //check internet
            if (!Utils.haveInternet(mApplication)) {
                showToastMsg.setValue(mApplication.getString(R.string.err_network));
            }
        }
    }

    /**
     * Loads the given tab's rows on the calling thread and publishes them. isEmpty is never
     * reassigned, so every reload leaves the delete button hidden and upload disabled until the
     * next selection change.
     */
    void reload(OnePressViewModel.Tab tab) {
        Boolean isEmpty = false;
        //刪除檔案已不存在的
        for (int i = 0; i < EditorImageActivity.listReplaceImageModel.size(); i++) {
            ReplaceImageModel model = EditorImageActivity.listReplaceImageModel.get(i);
            File file = new File(model.getNewPath());
            if (!file.exists()) {
                EditorImageActivity.listReplaceImageModel.remove(i);
                // Steps back after a removal so the element that shifted into slot i is still
                // checked.
                i--;
            }
        }

        isShowLoadingImageDailog.setValue(true);

        // TEMP loads the recent folder, and any other tab loads history plus extra rows.
        List<ImageRow> listRows = (tab.equals(OnePressViewModel.Tab.TEMP)) ? new ImageLoadLogic(mApplication).loadTemp() : new ImageLoadLogic(mApplication).loadHistoryAndExtra();
        onLoadPhonePhotoFinish(tab, listRows);

        isShowDeleteBtn.setValue(isEmpty);
        isEnabledUploadBtn.setValue(isEmpty);


    }

    /**
     * Resets the header map and offsets on every call, so after reload(TEMP) and then
     * reload(HISTORY) they describe the history list. Only the history list gets header ids; temp
     * rows are published as loaded.
     */
    private void onLoadPhonePhotoFinish(OnePressViewModel.Tab tab, final List<ImageRow> listRows) {
        if (listRows != null) {
            mHeaderIdMap.clear();
            mAccumulatedOffsetList.clear();
            // Seeds the start of group 1 at position 0.
            mAccumulatedOffsetList.add(0, 0);
            List<ImageRow> list = tab.equals(OnePressViewModel.Tab.TEMP) ? listRows : generateHeaderId(listRows);
            if (tab.equals(OnePressViewModel.Tab.TEMP)) {
                mRecentlyListImageRow = list;
                imageArrayAdapterTempData.setValue(new ImageListAdapterData(mRecentlyListImageRow, addPanoramaModel.getPanoLimit()));
                isTempEmpty.setValue(!(list.size() != 0));
            } else {
                mHistoryListImageRow = list;
                imageArrayAdapterHistoryData.setValue(new ImageListAdapterData(mHistoryListImageRow, addPanoramaModel.getPanoLimit()));
                isHistoryEmpty.setValue(!(list.size() != 0));
            }

        } else {
            if (tab.equals(OnePressViewModel.Tab.TEMP)) {
                imageArrayAdapterTempData.setValue(null);
                isTempEmpty.setValue(true);
            } else {
                imageArrayAdapterHistoryData.setValue(null);
                isHistoryEmpty.setValue(true);
            }
        }
        isShowLoadingImageDailog.setValue(false);
    }

    /**
     * Rewrites each row's captureDate to its part before the first space, with a missing date
     * replaced by today in yyyy/MM/dd, and assigns header ids by date. It fills
     * mAccumulatedOffsetList as it goes. The rows are changed in place and the same list is
     * returned.
     */
    private List<ImageRow> generateHeaderId(List<ImageRow> list) {
        int headerId = 1;
        // When called from onLoadPhonePhotoFinish the map was just cleared, so numbering starts at
        // 1.
        if (mHeaderIdMap.size() > 0) {
            List<Map.Entry<String, Integer>> entryList = new ArrayList<>(mHeaderIdMap.entrySet());
            headerId = entryList.get(entryList.size() - 1).getValue() + 1;//往下一個index
        }


        for (ImageRow imageRow : list) {
            if (imageRow.getCaptureDate() == null) {
                imageRow.setCaptureDate(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()));
            } else {
                //取出日期
                imageRow.setCaptureDate(imageRow.getCaptureDate().split(" ")[0]);
            }

            String key = imageRow.getCaptureDate();
            if (!mHeaderIdMap.containsKey(key)) {//此日期尚未有header
                imageRow.setHeaderId(headerId);
                mHeaderIdMap.put(key, headerId);

                // headerId always equals the list's current size here, so the add appends; the new
                // group ends one past the previous group's end. Example: rows dated d1, d1, d2
                // give [0,1], then [0,2], then [0,2,3].
                mAccumulatedOffsetList.add(headerId, mAccumulatedOffsetList.get(headerId - 1) + 1);//紀錄最後一個item的位置 
                headerId++;//index往下

            } else {
                imageRow.setHeaderId(mHeaderIdMap.get(key));

                //往後全部item+1
                for (int i = mHeaderIdMap.get(key); i < mAccumulatedOffsetList.size(); i++) {
                    mAccumulatedOffsetList.set(i, mAccumulatedOffsetList.get(i) + 1);
                }
            }


        }

        return list;
    }

    /**
     * Toggles one history row. Deselecting also unchecks that row's header, and selecting at the
     * limit shows a toast and leaves everything unchanged. On any change the selection and header
     * states go to all registered adapters, and the buttons and title are refreshed.
     */
    void onSelect(ImageListArrayAdapter adapter, int pos) {
        adapters.add(adapter);

        ImageRow imageRow = adapter.getRows().get(pos);

        boolean isAlreadySelected = selectRows.contains(imageRow);


        AnalysisUtils.sendEventToAll("Album", "ClickSelectPhoto", "Selected", String.valueOf(!isAlreadySelected));


        if (isAlreadySelected) {
            //already contain, remove
            //do remove from select
            selectRows.remove(imageRow);//do remove
            selectedHeaders.put(imageRow.getHeaderId(), false);
        } else {
            // Uses >=, so with a limit of 3 and 3 rows already chosen, the fourth tap is refused.
            if (selectRows.size() >= addPanoramaModel.getPanoLimit()) {
                Toast.makeText(mApplication, mApplication.getText(R.string.err_upload_panorama_limit), Toast.LENGTH_SHORT).show();
                return;
            }

            selectRows.add(imageRow);//selected
        }

        for (ImageListArrayAdapter listArrayAdapter : adapters) {
            listArrayAdapter.setSelectRows(selectRows);
            listArrayAdapter.setSelectedHeaders(selectedHeaders);
            listArrayAdapter.notifyDataSetChanged();
        }
        boolean hasImage = selectRows.size() > 0;
        isShowDeleteBtn.setValue(hasImage);
        isEnabledUploadBtn.setValue(hasImage);
        onSelectedCountChange(selectRows.size());


    }

    /**
     * Toggles a whole date group. An unchecked or never-toggled header selects every row in the
     * group's offset range, provided the result stays within the limit. A checked header removes
     * every selected row carrying that header id.
     */
    void onSelectHeader(ImageListArrayAdapter adapter, int pos) {
        adapters.add(adapter);

        // Takes the adapter's header map as the current one before reading or changing the state.
        selectedHeaders = adapter.getSelectedHeaders();
        int headerId = adapter.getRows().get(pos).getHeaderId();
        Boolean headCheckStatus = selectedHeaders.get(headerId);
        if (headCheckStatus == null) {
            if (isOutOfMaxNumber(adapter, selectRows, adapter.getRows().get(pos).getHeaderId())) {
                Toast.makeText(mApplication, mApplication.getText(R.string.err_upload_panorama_limit), Toast.LENGTH_SHORT).show();
                return;
            }

            selectedHeaders.put(headerId, true);//加入new header
            selectAllHeaderDateImages(adapter, adapter.getRows().get(pos).getHeaderId());//select all
        } else {
            if (!headCheckStatus) {
                if (isOutOfMaxNumber(adapter, selectRows, adapter.getRows().get(pos).getHeaderId())) {
                    Toast.makeText(mApplication, mApplication.getText(R.string.err_upload_panorama_limit), Toast.LENGTH_SHORT).show();
                    return;
                }

                selectedHeaders.put(headerId, true);//加入new header
                selectAllHeaderDateImages(adapter, adapter.getRows().get(pos).getHeaderId());//select all
            } else {
                selectedHeaders.put(headerId, false);
                deselectHeaderDateImages(adapter, adapter.getRows().get(pos).getHeaderId());//deselect all
            }
        }


        for (ImageListArrayAdapter listArrayAdapter : adapters) {
            listArrayAdapter.setSelectRows(selectRows);
            listArrayAdapter.setSelectedHeaders(selectedHeaders);
            listArrayAdapter.notifyDataSetChanged();
        }
        boolean hasImage = selectRows.size() > 0;
        isShowDeleteBtn.setValue(hasImage);
        isEnabledUploadBtn.setValue(hasImage);
        onSelectedCountChange(selectRows.size());


    }

    /**
     * The same toggle as onSelect but without touching selectedHeaders, since temp rows get no
     * header ids.
     */
    void onSelectRecentItem(ImageListArrayAdapter adapter, int pos){
        adapters.add(adapter);

        ImageRow imageRow = adapter.getRows().get(pos);

        boolean isAlreadySelected = selectRows.contains(imageRow);


        AnalysisUtils.sendEventToAll("Album", "ClickSelectPhoto", "Selected", String.valueOf(!isAlreadySelected));


        if (isAlreadySelected) {
            //already contain, remove
            //do remove from select
            selectRows.remove(imageRow);//do remove
        } else {
            if (selectRows.size() >= addPanoramaModel.getPanoLimit()) {
                Toast.makeText(mApplication, mApplication.getText(R.string.err_upload_panorama_limit), Toast.LENGTH_SHORT).show();
                return;
            }

            selectRows.add(imageRow);//selected
        }

        for (ImageListArrayAdapter listArrayAdapter : adapters) {
            listArrayAdapter.setSelectRows(selectRows);
            listArrayAdapter.notifyDataSetChanged();
        }
        boolean hasImage = selectRows.size() > 0;
        isShowDeleteBtn.setValue(hasImage);
        isEnabledUploadBtn.setValue(hasImage);
        onSelectedCountChange(selectRows.size());
    }

    /**
     * Counts the group's rows that are not yet in list and adds the current selection size,
     * without modifying list. Example: limit 10, 7 selected, a 5-row group with 1 already chosen
     * gives 7 + 4 = 11, so the result is true.
     */
    private boolean isOutOfMaxNumber(ImageListArrayAdapter adapter, List<ImageRow> list, int headerId) {
        List<ImageRow> duplicateList = new ArrayList<>();
        for (int i = mAccumulatedOffsetList.get(headerId-1); i < mAccumulatedOffsetList.get(headerId); i++) {
            if (!list.contains(adapter.getRows().get(i))) {
                //set header group
                duplicateList.add(adapter.getRows().get(i));
            }
        }

        int selectCount = list.size() + duplicateList.size();

        return selectCount >addPanoramaModel.getPanoLimit();
    }

    /**
     * Same range scan as isOutOfMaxNumber, but it appends the group's missing rows to list in
     * place and returns that same list.
     */
    private List<ImageRow> filterHeaderGroupDuplicateSelectedRow(ImageListArrayAdapter adapter, List<ImageRow> list, int headerId) {
        List<ImageRow> duplicateList = new ArrayList<>();
        for (int i = mAccumulatedOffsetList.get(headerId-1); i < mAccumulatedOffsetList.get(headerId); i++) {
            if (!list.contains(adapter.getRows().get(i))) {
                //set header group
                duplicateList.add(adapter.getRows().get(i));
            }
        }

        list.addAll(duplicateList);

        return list;
    }

    /**
     * @param size 被選取的張數
     */
    private void onSelectedCountChange(int size) {
        // Zero restores the title that readBundleInfo sets.
        if (size == 0) {
            if (addPanoramaModel.getAddType() == AddPanoramaModel.ADD_CREATE) {
                actionBarText.setValue(mApplication.getString(R.string.selectPhoto_title_create));
            } else {
                actionBarText.setValue(mApplication.getString(R.string.selectPhoto_title_add));
            }
        } else {
            // The denominator comes from the user's plan MAX_PANO, not from panoLimit; for example
            // 3 selected with a plan maximum of 50 shows "3/50".
            actionBarText.setValue(String.format("%1$s/%2$s", size, UserData.profile.getPlan().getMAX_PANO()));
        }
    }

    /**
     * Appends the group's unselected rows in list order and updates only this adapter; the caller
     * broadcasts to the rest.
     */
    void selectAllHeaderDateImages(ImageListArrayAdapter adapter, int headerId) {
        for (int i = mAccumulatedOffsetList.get(headerId-1); i < mAccumulatedOffsetList.get(headerId); i++) {
            if (!selectRows.contains(adapter.getRows().get(i))) {
                //set header group
                selectRows.add(adapter.getRows().get(i));
            }
        }
        adapter.setSelectRows(selectRows);
    }

    /**
     * Removes rows by their headerId field rather than by offset range; the iterator's remove
     * avoids a ConcurrentModificationException during the loop.
     */
    void deselectHeaderDateImages(ImageListArrayAdapter adapter, int headerId) {
        Iterator<ImageRow> iterator = selectRows.iterator();
        while (iterator.hasNext()) {
            ImageRow next = iterator.next();
            if (next.getHeaderId() == headerId) {
                iterator.remove();
            }
        }
        adapter.setSelectRows(selectRows);
    }

    /**
     * Replaces the selection with this adapter's first panoLimit rows, so 12 rows with a limit of
     * 10 selects rows 0 to 9. Only this adapter is notified, and selectedHeaders is left as it
     * was.
     */
    void autoSelectAll(ImageListArrayAdapter adapter) {
        adapters.add(adapter);

        //update already select
        selectRows.clear();
        if (adapter.getRows().size() > addPanoramaModel.getPanoLimit()) {
            for (int i = 0; i < addPanoramaModel.getPanoLimit(); i++) {
                selectRows.add(adapter.getRows().get(i));
            }
        } else {
            selectRows.addAll(adapter.getRows());
        }
        adapter.setSelectRows(selectRows);
        onSelectedCountChange(selectRows.size());

        adapter.notifyDataSetChanged();

        //設定 delete & upload btn 是否要顯示
        Single.just(selectRows.size() > 0)
                .delay(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean onSuccess) {
                        isShowDeleteBtn.setValue(onSuccess);
                        isEnabledUploadBtn.setValue(onSuccess);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(e, "onError");
                    }
                });


    }


    /**
     * Clears only the model state and the title; deselectAll also refreshes the adapters and the
     * buttons.
     */
    void clearSelect() {
        selectRows.clear();
        selectedHeaders.clear();
        onSelectedCountChange(0);
    }

    void deselectAll() {
        clearSelect();
        for (ImageListArrayAdapter listArrayAdapter : adapters) {
            listArrayAdapter.setSelectRows(selectRows);
            listArrayAdapter.setSelectedHeaders(selectedHeaders);
            listArrayAdapter.notifyDataSetChanged();
        }
        boolean hasImage = selectRows.size() > 0;
        isShowDeleteBtn.setValue(hasImage);
        isEnabledUploadBtn.setValue(hasImage);
    }


    /**
     * Opens a preview only when nothing is selected and the position is inside the tab's list. A
     * cached preview at ROOT_FOLDER/.preview/<fileId>.jpg is used directly. Otherwise it is
     * compressed off the main thread and delivered through browsePhotoData.
     */
    void onItemClick(Tab tab, int position) {
        AnalysisUtils.sendEventToAll("Album", "ClickPreviewPhoto");

        iSelectPosition = position;
        if ((tab.equals(Tab.HISTORY) && position >= mHistoryListImageRow.size()) || (tab.equals(Tab.TEMP) && position >= mRecentlyListImageRow.size()) || selectRows.size() > 0) {
            return;
        }

        List<ImageRow> listImageRow = tab.equals(Tab.TEMP) ? mRecentlyListImageRow : mHistoryListImageRow;
        final ImageRow imageRow = listImageRow.get(position);

        final String fullFilePath = imageRow.getFullFilePath();
        String fineName = new File(fullFilePath).getName();
        // The top-logo flag is taken from the file name containing "_topLogo.jpg".
        boolean isTopLogoImg = fineName.contains("_topLogo.jpg");
        if (new File(Globals.ROOT_FOLDER + "/.preview/" + imageRow.getFileId() + ".jpg").exists()) {//cache preview image
            browsePhotoData.setValue(new PhotoData(fullFilePath, Globals.ROOT_FOLDER + "/.preview/" + imageRow.getFileId() + ".jpg", isTopLogoImg, addPanoramaModel.getAddType()));
        } else {
            isShowLoadingDailog.setValue(true);

            AsyncTask.execute(() -> {
                //check folder
                File file = new File(Globals.ROOT_FOLDER + "/.preview/");
                if (!file.exists()) {
                    file.mkdirs();
                }

                String destPath = Globals.ROOT_FOLDER + "/.preview/" + imageRow.getFileId() + ".jpg";

                // compressImg runs eagerly here on the AsyncTask thread, and only its boolean
                // result hops to the main thread.
                Single.just(ImageProcessUtil.compressImg(fullFilePath, destPath))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DisposableSingleObserver<Boolean>() {
                            @Override
                            public void onSuccess(Boolean isPreviewExist) {
                                isShowLoadingDailog.setValue(false);
                                // A false result means no preview was written, and the user sees
                                // the network error message.
                                if (isPreviewExist) {
                                    browsePhotoData.setValue(new PhotoData(fullFilePath, Globals.ROOT_FOLDER + "/.preview/" + imageRow.getFileId() + ".jpg", isTopLogoImg, addPanoramaModel.getAddType()));
                                } else {
                                    showToastMsg.setValue(mApplication.getString(R.string.err_network));
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(e, "onError");
                            }
                        });


            });


        }

    }


    /**
     * Acts only when the screen becomes visible. Coming back from the Unity page just clears that
     * flag and redraws. Any other return clears the replace list, re-reads the bundle and the
     * adapter's selected positions, and reloads TEMP then HISTORY, so the header offsets end up
     * describing history.
     */
    void onHiddenChanged(boolean hidden, Bundle bundle, ImageListArrayAdapter adapter) {
        if (!hidden) {
            if (UnityFragment.switchPageFromUnity) {
                UnityFragment.switchPageFromUnity = false;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                if (EditorImageActivity.listReplaceImageModel.size() > 0) {
                    EditorImageActivity.listReplaceImageModel.clear();
                }

                readBundleInfo(bundle);

                mRecentlyListImageRow.clear();
                mHistoryListImageRow.clear();
                if (adapter != null) {
                    adapter.getListSelectPosition().clear();
                    adapter.notifyDataSetChanged();
                }
                reload(Tab.TEMP);
                reload(Tab.HISTORY);

            }
        }

    }


    /**
     * Gates the upload. The selection must be non-empty and the device online, and an enterprise
     * account creating a building needs a non-empty Globals.buildingIdforEnterprise.
     */
    void uploadAction(ImageListArrayAdapter adapter) {
        if (selectRows.size() > 0) {

            //檢查是否網路穩定
            if (!Utils.haveInternet(mApplication)) {
                showToastMsg.setValue(mApplication.getString(R.string.err_network));
                return;
            }

            //如果是企業帳號，必須選定一個space才能進行新的專案
            if (UserData.isYcAccount() && addPanoramaModel.getAddType() == AddPanoramaModel.ADD_CREATE && (Globals.buildingIdforEnterprise == null || Globals.buildingIdforEnterprise.equals(""))) {
                showToastMsg.setValue(mApplication.getString(R.string.ycCreate));
                return;
            }
            System.out.println("buildingIdforEnterprise = " + Globals.buildingIdforEnterprise);


            finishAction(adapter);

        } else {
            showToastMsg.setValue(mApplication.getString(R.string.err_save_panorama));
        }
    }

    /**
     * Creating asks for a name first, and the upload continues later from processCreateBuildingRs.
     * Adding uploads at once to the model's building id and switches to the building detail page.
     */
    void finishAction(ImageListArrayAdapter adapter) {
        String defaultName = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis()));
        if (addPanoramaModel.getAddType() == AddPanoramaModel.ADD_CREATE) {
            showAskNameAlert.setValue(defaultName);
        } else {
            startUpload(addPanoramaModel.getBuildingId(), false);
            switchContent.setValue(BuildingDetailFragment.class.getSimpleName());
        }
    }

    /**
     * Shows the loading dialog and calls createBuildingHQ for enterprise accounts or
     * createBuilding otherwise, each with an empty second argument. Each response hides the dialog
     * and is re-emitted on createBuildingLiveData.
     */
    void askNameAlertDialogCallback(String msg, boolean onShared) {
        isShowLoadingDailog.setValue(true);
        if (UserData.isYcAccount()) {
            System.out.println("createBuildingLiveData.addSource() - createBuildingHQ()");
            createBuildingLiveData.addSource(ApiRepoFactory.getVrMakerRepository().createBuildingHQ(msg, "", onShared), rs -> {
                isShowLoadingDailog.setValue(false);
                //如果code = ErrorCode.NO_ERROR,要接著呼叫addpano api
                createBuildingLiveData.setValue(rs);

            });
        } else {
            createBuildingLiveData.addSource(ApiRepoFactory.getVrMakerRepository().createBuilding(msg, "", onShared), rs -> {
                isShowLoadingDailog.setValue(false);
                //如果code = ErrorCode.NO_ERROR,要接著呼叫addpano api
                createBuildingLiveData.setValue(rs);

            });
        }

    }

    /**
     * A null response is treated as NO_ERROR with no data, so it takes the error branch and shows
     * that code's memo text. On success the returned "objectId" becomes the target of a
     * new-building upload, and the view switches to the main tab.
     */
    void processCreateBuildingRs(ApiResponse<JsonObject> rs) {
        JsonObject obj = null;
        ErrorCode code = ErrorCode.NO_ERROR;
        if (rs != null) {
            obj = rs.getRsData();
            code = rs.getError();

        }

        if (code == ErrorCode.NO_ERROR && obj != null) {
            startUpload(obj.get("objectId").getAsString(), true);

            switchContent.setValue(MainTabFragment.class.getSimpleName());
            System.out.println("ErrorCode.NO_ERROR");
        } else {
            Log.e("createBuilding: %d, %s", code.getCode(), code.getMsg());

            // The function-denied alert applies only to "adminv2" users; every user in this branch
            // still gets the long toast.
            if (Globals.userType.equals("adminv2")) {
                if (code == ErrorCode.UPLOAD_BUILDING_LIMIT) {
                    System.out.println("ErrorCode.UPLOAD_BUILDING_LIMIT");

                    showFunctionDeniedAlert.setValue(2);
                } else if (code == ErrorCode.UPLOAD_PANORAMA_LIMIT) {
                    System.out.println("ErrorCode.UPLOAD_PANORAMA_LIMIT");
                    showFunctionDeniedAlert.setValue(1);
                }
            }

            showLongToastMsg.setValue(mApplication.getString(code.getMemo()));
        }
    }


    /**
     * Copies each selected file into ROOT_FOLDER/.processing under a millisecond-timestamp prefix
     * on an io thread, building one parameter set per copied file. It then numbers and uploads
     * them on the main thread. Finally it moves .temp files into .history and ends the capture
     * timing events on an io thread.
     */
    private void startUpload(String objectId, boolean isNew) {
        if (!Utils.haveInternet(mApplication)) {
            showToastMsg.setValue(mApplication.getString(R.string.err_network));
            return;
        }

        List<PanoramasParameters> listPanoramasParameters = new ArrayList<>();//API參數
        final List<String> localPaths = new ArrayList<>();//copy to temp folder
        File tempFile = new File(Globals.ROOT_FOLDER + "/.processing/");
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }

        isShowLoadingDailog.setValue(true);

        Single.just(selectRows)
                .observeOn(Schedulers.io())
                .flatMap(new Function<List<ImageRow>, SingleSource<Boolean>>() {
                    @Override
                    public SingleSource<Boolean> apply(List<ImageRow> listFileId) {

                        for (ImageRow imageRow : listFileId) {

                            // The timestamp prefix keeps copies of same-named files from
                            // overwriting each other within one upload.
                            File destTempFile = new File(Globals.ROOT_FOLDER + "/.processing/" + System.currentTimeMillis() + "_" + imageRow.getFileName());
                            File srcFile = new File(imageRow.getFullFilePath());
                            try {
                                FileUtils.copyFile(srcFile, destTempFile);
                            } catch (IOException e) {
                                Log.e("IOException" + e.toString());
                                e.printStackTrace();
                                // A failed copy skips both the path and its parameters, so
                                // localPaths and listPanoramasParameters stay paired one to one.
                                continue;
                            }

                            localPaths.add(destTempFile.getAbsolutePath());

                            /* generate params */
                            PanoramasParameters p = new PanoramasParameters();
                            p.setCategory("Others");
                            p.setIs720(ImageProcessUtil.is720FromFilePath(imageRow.getFullFilePath()));
                            // Any path containing "topLogo" counts, a looser check than the
                            // preview flag in onItemClick.
                            p.setTopLogo(imageRow.getFullFilePath().contains("topLogo"));//用檔名檢查

                            //設定guide圖片角度 & gps座標
                            float compassDegree = FileUtils.readXmpHeadingDegree(srcFile);
                            p.setCompassDegree(compassDegree);
                            try {
                                // A file without location data leaves the coordinates unset; an
                                // IOException is only printed.
                                Location location = FileUtils.getLocationFromFile(srcFile);
                                if (location != null) {
                                    p.setGeo_longitude(location.getLongitude());
                                    p.setGeo_latitude(location.getLatitude());
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            listPanoramasParameters.add(p);

                        }
                        // Emits false so the next step can use it to hide the loading dialog.
                        return Single.just(false);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<Boolean, SingleSource<Boolean>>() {
                    @Override
                    public SingleSource<Boolean> apply(Boolean aBoolean) {
                        //轉換index

                        int index = 0;
                        //update startindex
                        if (!isNew) {
                            addPanoramaModel.setStartIndex(addPanoramaModel.getStartIndex() - localPaths.size());
                            index = addPanoramaModel.getStartIndex();
                        }

                        for (PanoramasParameters parameter : listPanoramasParameters) {
                            parameter.setIndex(index);
                            index++;
                        }

                        isShowLoadingDailog.setValue(aBoolean);

                        // When every copy failed, nothing is uploaded and a copy error is shown.
                        if (localPaths.isEmpty()) {
                            showToastMsg.setValue(mApplication.getString(R.string.err_copy_panorama));
                        } else {
                            UploadPanoramaHelper.uploadFile(objectId, listPanoramasParameters, localPaths);
                        }

                        return Single.just(false);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // Runs whether or not any file was uploaded.
                        FileUtils.moveFloderFiles("/.temp/", "/.history/");

                        AnalysisUtils.endTimeEventToGA("Capture", "StartUntilDone", "Seconds");

                        JSONObject json = new JSONObject();
                        try {
                            json.put("Upload", true).put("BuildingId", objectId);
                            AnalysisUtils.endTimeEventToMixpanel("Capture_StartUntilDone", json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(e, "onError");
                    }
                });
    }

    /**
     * Deletes every selected file and asks the media scanner to rescan each path. One second later
     * it swaps in an empty selection and reloads both tabs before hiding the loading dialog. The
     * Handler is bound to the calling thread's looper, so this must be called on a thread that has
     * one, such as the main thread.
     */
    void deleteAlertDialogCallback() {

        isShowLoadingDailog.setValue(true);

        onSelectedCountChange(0);
        for (ImageRow row : selectRows) {
            new File(row.getFullFilePath()).delete();
            new SingleMediaScanner(mApplication, row.getFullFilePath());
        }


        new Handler().postDelayed(() -> {
            selectRows = new ArrayList<>();
            reload(Tab.TEMP);
            reload(Tab.HISTORY);
            isShowLoadingDailog.setValue(false);
        }, 1000);//delay

    }

    /**
     * Preview request for the view: sourcePath is the original photo, path is the preview JPEG,
     * plus the top-logo flag and the add type.
     */
    class PhotoData {
        String sourcePath;
        String path;
        boolean isTopLogo;
        int addType;

        public PhotoData(String sourcePath, String path, boolean isTopLogo, int addType) {
            this.sourcePath = sourcePath;
            this.path = path;
            this.isTopLogo = isTopLogo;
            this.addType = addType;
        }
    }

    /**
     * Rows for one tab's adapter together with the panorama limit from addPanoramaModel.
     */
    class ImageListAdapterData {
        List<ImageRow> imageRowList;
        int panoLimit;

        public ImageListAdapterData(List<ImageRow> imageRowList, int panoLimit) {
            this.imageRowList = imageRowList;
            this.panoLimit = panoLimit;
        }
    }

}
