/*
 * Lets the user rename a building and reorder, recategorise or delete its panoramas, then saves
 * the changes through the server APIs. initData reads the Buildings object from the fragment
 * arguments and loads the building's panoramas once from the Firebase "panoramas" node into an
 * editable list and a separate original list. Dragging reorders the adapter, and the category
 * editor changes one item's category. On save, getPanoramaInfo diffs the two lists, and up to
 * three requests run (building, delete, panoramas). A shared counter decides which response closes
 * the loading dialog and, if none failed, opens BuildingDetailFragment with the updated building.
 */
package com.mineTro.vrcameraphone.building;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.adapters.CategoryAdapter;
import com.mineTro.vrcameraphone.adapters.PanoramaEditAdapter;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.helpers.CategoryUtils;
import com.mineTro.vrcameraphone.helpers.CustomCategoryUtil;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.ErrorResp;
import com.mineTro.vrcameraphone.model.apiParameter.BuildingsParameters;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.Panoramas;
import com.mineTro.vrcameraphone.utils.Log;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildingEditInfoFragment extends BackHandledFragment {
    View view;
    private MainActivity mActivity;
    DatabaseReference mDatabase;

    DragSortListView listView;
    /**
     * listPanoramas backs the drag-sort adapter and receives edits; originallistPanoramas holds
     * separately deserialised copies from the same load, so edits never reach it and it stays the
     * baseline for the save diff.
     */
    List<Panoramas> listPanoramas, originallistPanoramas;

    String buildingId;
    Buildings buildings;
    PanoramaEditAdapter panoramaEditAdapter;
    RelativeLayout editLayout;
    ImageView editImageView;
    EditText editEditView;
    ListView editListView;
    List<String> listCategory;
    CategoryAdapter categoryAdapter;
    EditText nameEt;
    TextInputLayout textInputLayout;

    MenuItem okMenuItem,menuItemSave;
    /**
     * Position of the panorama whose category is being edited, or -1 when the category editor is
     * closed; backAction uses this to decide between leaving the editor and leaving the fragment.
     */
    int iEditItemPosition = -1;
    /**
     * Object ids sent to the delete request on save; initData clears it on each full reload.
     */
    List<String> listDeletePanorama = new ArrayList<>();
    /**
     * A regex character class, so find() succeeds if the text holds any single one of the listed
     * characters (underscore, comma, colon, angle brackets, slashes, backslash, quotes and the
     * rest).
     */
    public static String illegalTexts = "[_,:<>!~@#$%^&=?\\\\|/\"\'ʻ]";
    /**
     * Static, so these flags are shared by every instance of this fragment; resetEventRecord
     * clears both on each initData.
     */
    public static boolean bReorder = false;
    public static boolean bRename = false;
    /**
     * Set on any category change or rename confirmation; when true, leaving the screen asks the
     * user to confirm discarding.
     */
    boolean edited = false;
    /**
     * iFinishApi counts finished save requests and iApiCount is how many are expected; the
     * response that makes them equal closes the loading dialog and decides between success and
     * failure handling, and bApiFailed records whether any earlier response failed.
     */
    int iFinishApi = 0;
    int iApiCount = 3;
    boolean bApiFailed = false;

    void resetEventRecord() {
        bReorder = false;
        bRename = false;
    }

    public void setEdited(boolean edit) {
        this.edited = edit;
    }

    public List<String> getListDeletePanorama() {
        return listDeletePanorama;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // 告訴 fragment 有ActionBar
        setHasOptionsMenu(true);

        // 設定ActionBar(改用toolbar)
        mActivity = (MainActivity)getActivity();
        mActivity.addTextToActionBar(mActivity.getString(R.string.edit));

        // 連接Firebase Database
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // 載入畫面
        view = inflater.inflate(R.layout.fragment_panorama_edit, container, false);
        // 取得物件
        listView = (DragSortListView) view.findViewById(R.id.listview);
        editLayout = (RelativeLayout) view.findViewById(R.id.editLayout);
        editImageView = (ImageView) view.findViewById(R.id.imageView3);
        editEditView = (EditText) view.findViewById(R.id.editText6);
        editListView = (ListView) view.findViewById(R.id.editListView);
        textInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout);
        nameEt =  (EditText)view.findViewById(R.id.panoEditName);
        // initData needs the views found above and the arguments bundle, and it runs on every view
        // creation.
        initData();

        return view;
    }

    /**
     * Opens (edit true) or closes the category editor overlay for one panorama; the menu items
     * from onCreateOptionsMenu must already exist, since both branches toggle them.
     */
    public void showEditCategoryMode(boolean edit, int iItemPosition) {
        if (edit){
            //進入edit模式
            mActivity.addTextToActionBar(mActivity.getString(R.string.rename));
            Glide.with (mActivity)
                    .load(listPanoramas.get(iItemPosition).getData().getThumbnail())
                    .apply(new RequestOptions().centerCrop())
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into (editImageView);

            // Clears any filter left from a previous edit so the category list starts complete.
            categoryAdapter.getFilter().filter("");//剪枝
            Utils.setCursorColor(editEditView);//設定游標顏色
            editEditView.setText(listPanoramas.get(iItemPosition).getData().getCategory());
            // The watcher is attached only after the text is prefilled, so the prefill neither
            // filters the list nor runs the illegal-character check.
            editEditView.addTextChangedListener(categoryTextWatcher);

            //改變menu按鈕
            editLayout.setVisibility(View.VISIBLE);
            menuItemSave.setVisible(false);
            okMenuItem.setVisible(true);
        }
        else{
            //停住edit模式
            editEditView.removeTextChangedListener(categoryTextWatcher);
            //恢復Actionbar

            mActivity.addTextToActionBar(mActivity.getString(R.string.edit_panoramas));
            editLayout.setVisibility(View.GONE);

            menuItemSave.setVisible(true);
            okMenuItem.setVisible(false);

        }
        // Closing always passes -1, which puts the fragment back into its "not editing" state.
        iEditItemPosition = iItemPosition;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Save is shown in list mode and OK in editor mode; showEditCategoryMode swaps them.
        menuItemSave = menu.findItem(R.id.save);
        okMenuItem = menu.findItem(R.id.ok);
    }



    /**
     * Builds the update map, keyed by panorama objectId, of every item whose position or category
     * or thumbnail differs from the loaded original. Example: originals A(0), B(1), C(2); dragging
     * C to the top gives C, A, B, so C goes out with index 0, A with 1 and B with 2, meaning one
     * drag can send all three. An item with no matching original id is always sent.
     */
    Map<String, PanoramasParameters> getPanoramaInfo(){
        List<Panoramas> listSort = panoramaEditAdapter.getItems();

        Map<String, PanoramasParameters> panoramasParametersMap = new HashMap<>();

        //比較不重複的項目

        for (int i=0; i< listSort.size(); i++){
            //先取得調換數值過的順序
            Panoramas pano = listSort.get(i);

            //在與原始panorama逐一比較(原始比較長)
            boolean isEqual = false;
            for (int k=0; k<originallistPanoramas.size(); k++){
                // Each panorama is compared with its own original: it is sent unless that original
                // already had this position as index and the same category and thumbnail. What is
                // sent gets its current adapter position as index, so an item dragged from
                // position 2 to the top goes out with index 0.
                Panoramas origin = originallistPanoramas.get(k);
                if (origin.getData().getObjectId().equals(pano.getData().getObjectId()) &&
                        origin.getData().getIndex().equals(i) &&
                        origin.getData().getCategory().equals(pano.getData().getCategory()) &&
                        origin.getData().getThumbnail().equals(pano.getData().getThumbnail())
                ){
                    isEqual = true;
                }

            }

            //收集不同的變動
            if (isEqual == false){
                PanoramasParameters panoParamC = new PanoramasParameters(true);
                // The index sent is the item's current position in the adapter list, not its
                // stored index.
                panoParamC.setIndex(i);
                panoParamC.setCategory(pano.getData().getCategory());
                panoParamC.setThumbnail(pano.getData().getThumbnail());

                //放入隊列等待更新
                panoramasParametersMap.put(pano.getData().getObjectId(), panoParamC);
            }
        }
        return panoramasParametersMap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 點選返回鈕
            case android.R.id.home:
            {
                backAction();
                return true;
            }
            // 點選確定
            case R.id.save:
            {
                onSaveClick();
                return true;
            }
            case R.id.ok:
            {
                // Confirming the category editor: empty text or any illegal character only shows a
                // toast and leaves the editor open; otherwise the category is applied.
                if (editEditView.getText().toString().length() == 0) Toast.makeText(mActivity, mActivity.getString(R.string.err_add_empty), Toast.LENGTH_SHORT).show();
                else if (Pattern.compile(illegalTexts).matcher(editEditView.getText()).find()) Toast.makeText(mActivity, mActivity.getString(R.string.err_add_special_character), Toast.LENGTH_SHORT).show();
                else {
                    //按完"完成",開始執行
                    bRename = true;
                    setEdited(true);

                    try {
                        // Hide the keyboard.
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // getCurrentFocus can return null, so the resulting exception is caught
                        // and only the keyboard hiding is skipped.
                        imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A true result from add makes the code reload the custom categories and
                    // rebuild the adapter so the list shows the new entry.
                    boolean b = CustomCategoryUtil.add(mActivity, editEditView.getText().toString());
                    if (b) {
                        CustomCategoryUtil.reload(mActivity);
                        listCategory = CustomCategoryUtil.getCustomCategoryShowList(mActivity);
                        categoryAdapter = new CategoryAdapter(listCategory, mActivity);
                        editListView.setAdapter(categoryAdapter);
                    }

                    if (!listPanoramas.get(iEditItemPosition).getData().getCategory().equals(editEditView.getText().toString())) setEdited(true);

                    // Changes only the editable copy; the original list keeps the old category, so
                    // getPanoramaInfo will include this item on save.
                    listPanoramas.get(iEditItemPosition).getData().setCategory(editEditView.getText().toString());
                    panoramaEditAdapter.notifyDataSetChanged();
                    showEditCategoryMode(false, -1);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles both the toolbar home button and the system back key: first the keyboard is hidden,
     * then the editor is closed if open, otherwise the user leaves for BuildingDetailFragment,
     * with a discard prompt when something was edited.
     */
    void backAction(){
        try {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editEditView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (iEditItemPosition != -1) {
            //正在編輯模式,退出編輯模式
            showEditCategoryMode(false, -1);
        }
        else {
            //不在編輯模式,直接返回
            if (edited){
                // The switch only happens if the user picks discard in the dialog; cancel leaves
                // the fragment as it is.
                Utils.askAlertShow(mActivity, mActivity.getString(R.string.discardTitle), mActivity.getString(R.string.discardDes), mActivity.getString(R.string.discard), mActivity.getString(R.string.cancel), new Utils.AlertDialogCallback(){
                    @Override
                    public void alertDialogCallback(){
                        mActivity.switchContent(BuildingEditInfoFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false);
                    }
                });
            }
            else {
                mActivity.switchContent(BuildingEditInfoFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false);
            }
        }
    }

    /**
     * Starts the save: validates the name, opens the loading dialog, works out how many requests
     * will run, and launches them. Each response callback updates the shared counters.
     */
    void onSaveClick(){
        // Counts the building update, which is always sent; lines below add one for changed
        // panoramas and one for deletions.
        iApiCount = 1;
        List<String> listDeletePano = getListDeletePanorama();

        // An empty name aborts before any request or loading dialog.
        if (nameEt.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.err_add_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        iFinishApi = 0;
        bApiFailed = false;
        OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
        Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title), getContext().getString(R.string.loadding_des));

        Map<String, PanoramasParameters> panos = getPanoramaInfo();

        // Example: two reordered panoramas and one deletion give iApiCount 3, so the third
        // response to arrive closes the dialog.
        if (panos.size() > 0) {
            iApiCount++;
        }
        if (listDeletePano.size() > 0) {
            iApiCount++;
        }

        // The building update starts first and runs in parallel with the delete request.
        updateBuilding();

        //如果要刪除圖面
        if (listDeletePano != null && listDeletePano.size() > 0) {
            // When deletions exist, the panorama update is started from inside this callback, so
            // it is sent only after the delete response, whether it succeeded or not.
            okHttpHelper.deletePanorama(listDeletePano, new OkHttpHelper.HttpResultListener() {
                @Override
                public void onResult(boolean bSuccess, String message, Object mObject) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iFinishApi++;
                            // The last response closes the dialog whatever its outcome; success
                            // navigation also requires that no earlier response failed.
                            if (iFinishApi == iApiCount) Utils.closeLoadingDialog();
                            if (bSuccess) {
                                if (iFinishApi == iApiCount && !bApiFailed) {
                                    //換返回頁
                                    updateFinishAction();
                                }
                            } else {
                                //失敗
                                bApiFailed = true;
                                if (iFinishApi == iApiCount) failAction(mObject);
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }

                            // Does nothing when the diff map is empty, matching the fact that
                            // iApiCount was not raised for it.
                            updatePanorama(panos);
                        }
                    });
                }
            });
        }
        else
        {
            // No deletions, so the panorama update starts right away (after its own delay).
            updatePanorama(panos);
        }


    }

    /**
     * Sends the new name together with the building's current logo and floorplan, keyed by its
     * objectId, and joins the shared counting of save responses.
     */
    void updateBuilding() {
        OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
        MainActivity activity = (MainActivity) getActivity();
        Map<String, BuildingsParameters> map = new HashMap<>();
        BuildingsParameters buildingsParameters = new BuildingsParameters();
        buildingsParameters.setName(nameEt.getText().toString());
        buildingsParameters.setLogo(buildings.getData().getLogo());
        buildingsParameters.setFloorplan(buildings.getData().getFloorplan());
        map.put(buildings.getData().getObjectId(), buildingsParameters);
        okHttpHelper.updateBuilding(map, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(boolean bSuccess, String message, Object mObject) {
                Log.rd("bSuccess", bSuccess);
                Log.rd("message", message);
                // The callback posts to the UI thread before it touches the counters, dialog,
                // toasts and navigation.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iFinishApi++;
                        if (iFinishApi == iApiCount) Utils.closeLoadingDialog();
                        if (bSuccess) {
                            if (iFinishApi == iApiCount && !bApiFailed) {
                                //換返回頁
                                updateFinishAction();
                            }
                        } else {
                            //失敗
                            bApiFailed = true;
                            if (iFinishApi == iApiCount) failAction(mObject);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the panorama diff after a one-second delay and observes the repository result with the
     * activity as lifecycle owner. An empty or null map sends nothing and does not touch the
     * counter.
     */
    void updatePanorama(final Map<String, PanoramasParameters> panos) {
        MainActivity activity = (MainActivity) getActivity();
        if (panos != null && panos.size() > 0) {
            // Handler() binds to the calling thread's looper; both callers run on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiRepoFactory.getVrMakerRepository().updatePanorama(panos).observe(mActivity, response -> {
                        JsonArray rsData = null;
                        ErrorCode code = ErrorCode.NO_ERROR;
                        // A null response leaves rsData null, which is then treated as a failure
                        // even though the code stays NO_ERROR.
                        if (response != null) {
                            rsData = response.getRsData();
                            code = response.getError();
                        }
                        iFinishApi++;
                        if (iFinishApi == iApiCount) {
                            Utils.closeLoadingDialog();
                        }
                        // Failure is either an error code or a missing result array; the toast
                        // text comes from the code's memo resource.
                        if (code != ErrorCode.NO_ERROR || rsData == null) {

                            bApiFailed = true;
                            if (iFinishApi == iApiCount) failAction(code);
                            Toast.makeText(getContext(), getString(code.getMemo()), Toast.LENGTH_SHORT).show();
                            Log.e("updatePanorama: %d, %s", code.getCode(), code.getMsg());
                        } else {
                            // success
                            if (iFinishApi == iApiCount && !bApiFailed) updateFinishAction();
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * For the OkHttp-based requests: for "adminv2" users, the error object is cast to ErrorResp,
     * and the listed error codes open a dialog whose confirm action calls MainActivity.openMweb;
     * other errors only get the caller's toast.
     */
    private void failAction(Object mObject){
        ErrorResp errorResp;
        if (mObject != null){
            if (Globals.userType.equals("adminv2")) {
                errorResp = (ErrorResp) mObject;
                if (((errorResp.getCode() == 2023) || (errorResp.getCode() == 2025) || (errorResp.getCode() == 1025)) && Globals.userType.equals("adminv2")){
                    Utils.askAlertShow(getContext(), getContext().getString(R.string.alert_title_remind), getContext().getString(R.string.alert_body_ask_upgrade), new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            ((MainActivity) getContext()).openMweb();
                        }
                    });
                }
            }
        }
    }
    /**
     * Same prompt for the repository-based panorama update, chosen by ErrorCode values for upload
     * limits and account expiry; other codes, including NO_ERROR, show nothing extra.
     */
    private void failAction(ErrorCode errorCode){
        if (errorCode != null){
            if (Globals.userType.equals("adminv2")) {
                if (errorCode == ErrorCode.UPLOAD_BUILDING_LIMIT
                        || errorCode == ErrorCode.UPLOAD_PANORAMA_LIMIT
                        || errorCode == ErrorCode.ACCOUNT_EXPIRED
                        || errorCode == ErrorCode.ACCOUNT_EXPIRED_401) {
                    Utils.askAlertShow(getContext(), getContext().getString(R.string.alert_title_remind), getContext().getString(R.string.alert_body_ask_upgrade), new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            ((MainActivity) getContext()).openMweb();
                        }
                    });
                }
            }
        }
    }
    /**
     * Runs once all save requests succeed: it shows a success toast, copies the new name and
     * possibly a new thumbnail into the local Buildings object, and passes it in a bundle to
     * BuildingDetailFragment.
     */
    void updateFinishAction(){
        ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
        //換返回頁
        MainActivity activity = (MainActivity) getContext();

        // Recomputes the diff after saving; the original list has not been refreshed, so it still
        // holds the panoramas that were just sent.
        Map<String, PanoramasParameters> panoMap = activity.getmMyFragmentManager().getBuildingEditInfoFragment().getPanoramaInfo();
        Bundle bundle = new Bundle();
        buildings.getData().setName(nameEt.getText().toString());
        //更新主圖
        for (String key : panoMap.keySet()){
            // The building thumbnail follows the panorama now at index 0, but only if that
            // panorama is in the diff; if the first item did not change, the thumbnail is left as
            // it was.
            if (panoMap.get(key).getIndex() == 0){
                buildings.getData().setThumbnail(panoMap.get(key).getThumbnail());
                break;
            }
        }
        bundle.putSerializable(Buildings.class.getSimpleName(), buildings);
        activity.switchContent(BuildingEditInfoFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false, bundle);
    }

    /**
     * Returns true so the back press is consumed here and backAction decides where to go.
     */
    @Override
    public boolean interceptBackPressed() {
        backAction();
        return true;
    }

    /**
     * Shown again after being hidden: the title is restored and initData runs, which reloads
     * unless the arguments say otherwise.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // 隱藏後又被呼叫出來顯示就會到這個函式
        if(!hidden)
        {
            // 設定ActionBar(改用toolbar)
            mActivity.addTextToActionBar(mActivity.getString(R.string.edit));
            initData();
        }
    }

    /**
     * Rebuilds the screen from the arguments: a "reload" flag set to false skips everything except
     * the title and flag reset; otherwise the building, its panoramas and the category list are
     * loaded again.
     */
    void initData()
    {
        resetEventRecord();
        mActivity.addTextToActionBar(mActivity.getString(R.string.edit_panoramas));
        final Bundle bundle = getArguments();
        // A missing "reload" key counts as true; a false value is removed, so it affects only one
        // call.
        if (!bundle.getBoolean("reload", true)) {
            bundle.remove("reload");
            return;
        }

        // listPanoramas is null before the first query returns, hence the check.
        if (listPanoramas != null)
            listPanoramas.clear();
        listDeletePanorama.clear();
        buildings = (Buildings) bundle.getSerializable(Buildings.class.getSimpleName());
        nameEt.setText(buildings.getData().getName());
        buildingId = buildings.getData().getObjectId();


        // 設定listview
        Query query = mDatabase.child("panoramas").orderByChild("Building").equalTo(buildingId);
        // Reads the building's panoramas once; nothing later in this fragment refreshes them.
        query.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        listPanoramas = new ArrayList<Panoramas>();
                        originallistPanoramas = new ArrayList<Panoramas>();
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            Panoramas panoramas = postSnapshot.getValue(Panoramas.class);
                            listPanoramas.add(panoramas);

                        }
                        // Iterating the snapshot a second time yields new objects, so the two
                        // lists never share instances.
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            Panoramas panoramas2 = postSnapshot.getValue(Panoramas.class);
                            originallistPanoramas.add(panoramas2);

                        }
                        // Both lists are sorted ascending by stored index, so they start in the
                        // same order and the diff compares positions against the original indexes.
                        Collections.sort(listPanoramas, new Comparator<Panoramas>() {
                            public int compare(Panoramas s1, Panoramas s2) {
                                return s1.getData().getIndex() - s2.getData().getIndex();
                            }
                        });
                        Collections.sort(originallistPanoramas, new Comparator<Panoramas>() {
                            public int compare(Panoramas s1, Panoramas s2) {
                                return s1.getData().getIndex() - s2.getData().getIndex();
                            }
                        });
                        // The adapter and drop listener are set only after data arrives; until
                        // then the list shows nothing and getPanoramaInfo has no adapter.
                        panoramaEditAdapter = new PanoramaEditAdapter(listPanoramas, mActivity);
                        listView.setAdapter(panoramaEditAdapter);
                        listView.setDropListener(onDrop);

                        final DragSortController controller = buildController(listView);
                        listView.setOnTouchListener(controller);
                        listView.setFloatViewManager(controller);
                        listView.setDragEnabled(true);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


        // Category listview
        CustomCategoryUtil.reload(mActivity);
        // The custom categories are reloaded from storage before the list is built so entries
        // added or removed elsewhere appear.
        listCategory = CustomCategoryUtil.getCustomCategoryShowList(mActivity);
        categoryAdapter = new CategoryAdapter(listCategory, mActivity);
        editListView.setAdapter(categoryAdapter);
        // Filtering stays off until the first text change turns it on in the watcher.
        editListView.setTextFilterEnabled(false);//關掉

        // Tapping a category fills the editor with its display name; the watcher is detached
        // meanwhile so the choice does not filter the list, and OK is enabled by hand since
        // afterTextChanged did not run.
        editListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int iItem, long l) {
                //將內容填入editview
                editEditView.removeTextChangedListener(categoryTextWatcher);
                editEditView.setText(CategoryUtils.getCatTranByCatName(categoryAdapter.getItem(iItem),mActivity));
                okMenuItem.setEnabled(true);//一開始是不啟用所以要再開啟
                editEditView.addTextChangedListener(categoryTextWatcher);
                //設定為已被更動
                setEdited(true);

            }
        });

        //刪除功能(delete)
        editListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int iItem, long l) {
                // Long press asks for confirmation, then removes the custom category and rebuilds
                // the adapter from the reloaded list.
                Utils.askAlertShow(mActivity, mActivity.getString(R.string.delete_conf), mActivity.getString(R.string.delete_conf) + " category "+ categoryAdapter.getItem(iItem), mActivity.getString(R.string.delete_conf), mActivity.getString(R.string.cancel), new Utils.AlertDialogCallback(){
                    @Override
                    public void alertDialogCallback(){
                        CustomCategoryUtil.remove(mActivity, categoryAdapter.getItem(iItem));
                        CustomCategoryUtil.reload(mActivity);
                        listCategory = CustomCategoryUtil.getCustomCategoryShowList(mActivity);

                        categoryAdapter = new CategoryAdapter(listCategory, mActivity);
                        editListView.setAdapter(categoryAdapter);
                    }
                });
                // Returning true consumes the long press so a normal item click does not follow
                // it.
                return true;
            }
        });

        // Empties the arguments once read, so each call consumes what was put in them.
        bundle.clear();
    }

    /**
     * Drags start only from the row view with id drag, and the floating row is drawn on white.
     */
    public  DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag);
        controller.setBackgroundColor(Color.WHITE);
        return controller;
    }

    /**
     * Applies a finished drag to the adapter list by removal and reinsertion, which shifts the
     * items between the two positions by one.
     */
    DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        Panoramas item = panoramaEditAdapter.getItem(from);
                        panoramaEditAdapter.remove(from);
                        panoramaEditAdapter.insert(item, to);
                        panoramaEditAdapter.notifyDataSetChanged();
                    }
                }
            };

    /**
     * Filters the category list as the user types and keeps OK disabled for empty text.
     */
    TextWatcher categoryTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Turns filtering on from the first keystroke, since initData leaves it off.
            editListView.setTextFilterEnabled(true);
            categoryAdapter.getFilter().filter(s);// 設定剪枝

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only warns; the OK handler runs the same check and blocks the rename.
            Matcher m = Pattern.compile(illegalTexts).matcher(s);
            if (m.find()) {
                Toast.makeText(mActivity, mActivity.getString(R.string.err_add_special_character), Toast.LENGTH_SHORT).show();
            }
            // An empty field disables OK; any text enables it, including text with illegal
            // characters.
            if (s.length() == 0) {
                okMenuItem.setEnabled(false);
            } else {
                okMenuItem.setEnabled(true);
            }
        }
    };

}
