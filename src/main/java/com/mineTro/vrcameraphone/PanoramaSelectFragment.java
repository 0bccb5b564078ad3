/*
 * Shows the panoramas of one building as a selectable list, read live from the Firebase
 * "panoramas" node, and acts on the chosen ones from an options menu. A child listener keeps
 * listData ordered newest createdAt first. The static selectMap records the selected object ids,
 * and its size drives the post button state and the action bar title. The arguments supply the
 * building, the fragment to return to, the share type and an access token. readBundle has to run
 * before setAdapter, because the adapter and the click handler read shareType. Posting does one of
 * three things: it schedules a raw download job when local files are missing, shares the local
 * files to Facebook, or uploads each file and counts the results before reporting.
 */
package com.mineTro.vrcameraphone;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.adobe.internal.xmp.XMPException;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.mineTro.vrcameraphone.adapters.PanoramaForSelectAdapter;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.JobManager.DownloadRawPanoramaJob;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.SharePhotoHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.Panoramas;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Back presses are consumed here and turned into a switch back to the calling fragment.
 */
public class PanoramaSelectFragment extends BackHandledFragment {
    String fromFragment;
    private String shareType;
    private String accessToken;
    Buildings buildings;
    /**
     * Holds the object ids of selected panoramas, and every stored value is true. An absent key
     * means unselected, so the map's size is the selected count. The map is static, so it is
     * shared by all instances and outlives this fragment.
     */
    public static Map<String, Boolean> selectMap = new HashMap<String, Boolean>();
    ListView listView;
    Query queryRef;
    /**
     * The adapter holds this same list, so every change made here is followed by
     * notifyDataSetChanged.
     */
    List<Panoramas> listData = new ArrayList<Panoramas>();
    PanoramaForSelectAdapter panoramaForSelectAdapter;
    MenuItem post;
    MenuItem selectAll, deselectAll;
    /**
     * Counters for one post batch. The upload listener compares success plus fail against the
     * total to detect the last result.
     */
    int iTotalCount, iSuccessCount, iFailCount;
    /**
     * Adds and changes both go to refreshDataInfo, which inserts or replaces by objectId. Removals
     * go to removeDataInfo, while moves and cancellation are ignored.
     */
    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            refreshDataInfo(dataSnapshot);

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            refreshDataInfo(dataSnapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            removeDataInfo(dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle();
        setHasOptionsMenu(true);
        readBundle();

        View view = inflater.inflate(R.layout.fragment_firebase_listview, container, false);
        listView= (ListView) view.findViewById(R.id.listView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setAdapter();
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops later database events from changing listData and the adapter once
        // the view is gone.
        if (queryRef != null) queryRef.removeEventListener(childEventListener);
        super.onDestroyView();
    }

    void setAdapter(){
        // The selection and the list are emptied because the newly attached listener reports every
        // existing matching child through onChildAdded, which rebuilds listData from scratch.
        selectMap.clear();

        listData.clear();
        //Adapter
        buildings = (Buildings) getArguments().getSerializable(Buildings.class.getSimpleName());
        String objectId = buildings.getData().getObjectId();

        final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        // The listener of the previous query is removed, so only this building fills listData.
        if (queryRef != null) queryRef.removeEventListener(childEventListener);
        // Matches only the children whose "Building" field equals this building's objectId.
        queryRef = myRef.child("panoramas").orderByChild("Building").equalTo(objectId);

        panoramaForSelectAdapter = new PanoramaForSelectAdapter(listData, getContext(), shareType);
        listView.setAdapter(panoramaForSelectAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    //Choose panoramas

                //If panoramas geoLocation is 0,0, can't be selected when post. So ignore. But it can selected when share to Facebook.
                if(!shareType.equals("facebook") && (listData.get(position).getData().getGeoLatitude() == 0 || listData.get(position).getData().getGeoLongitude() == 0 ))
                    return;

                // Acts as a toggle. A null entry means the item is unselected, so it is added and
                // post is enabled. Otherwise it is removed, and post is disabled only when nothing
                // remains selected.
                if(selectMap.get(listData.get(position).getData().getObjectId()) == null){
                    selectMap.put(listData.get(position).getData().getObjectId(), true);
                    setPostEnable();
                }else{
                    selectMap.remove(listData.get(position).getData().getObjectId());

                    if(selectMap.size() == 0 ){
                        setPostDisable();
                    }
                }

                //Set this fragment's title to selected count
                MainActivity mainActivity = (MainActivity) getContext();
                // With 3 items selected the title becomes "3 " followed by the items_selected
                // string. With none it goes back to the select prompt.
                if(selectMap.size() == 0) {
                    mainActivity.addTextToActionBar(getContext().getString(R.string.select_panorama));
                }else{
                    mainActivity.addTextToActionBar(selectMap.size()+" "+getContext().getString(R.string.items_selected));
                }

                panoramaForSelectAdapter.notifyDataSetChanged();
            }
        });

        queryRef.addChildEventListener(childEventListener);
    }

    /**
     * Only the snapshot's "data" child is read into the model. If a listed entry has the same
     * objectId, it is replaced in place and keeps its position even when its createdAt changed.
     */
    void refreshDataInfo(DataSnapshot dataSnapshot){
        Panoramas panoramas = new Panoramas();

        for (DataSnapshot dataItem: dataSnapshot.getChildren()) {
            if("data".equals(dataItem.getKey())){
                PanoramasData panoramasData = dataItem.getValue(PanoramasData.class);

                panoramas.setData(panoramasData);
            }
        }

        boolean isFound = false;
        for (int i = 0; i < listData.size(); i++) {
            Panoramas panoramas2 = listData.get(i);
            if(panoramas2.getData().getObjectId().equals(panoramas.getData().getObjectId())){
                listData.set(i, panoramas);
                isFound = true;
                break;
            }
        }

        if(!isFound) {
            //Sorting by createdTime when first time called or any child onChildAdded called.
            //newest one  will be add to top
            if (listData.size() != 0) {
                boolean isAdd = false;
                for (int i = 0; i < listData.size(); i++) {
                    Panoramas _panoramas = listData.get(i);

                    // For example, with createdAt values [300, 200, 100] and a new item of 250,
                    // the test fails at index 0 and passes at index 1, giving [300, 250, 200,
                    // 100]. An equal createdAt goes in front of the existing item.
                    if (panoramas.getData().getCreatedAt() >= _panoramas.getData().getCreatedAt()) {
                        listData.add(i, panoramas);
                        isAdd = true;
                        break;
                    }
                }

                // The item is older than every listed one, so it goes at the end.
                if(!isAdd){
                    listData.add(panoramas);
                }
            } else
                listData.add(panoramas);
        }

        panoramaForSelectAdapter.notifyDataSetChanged();
    }

    /**
     * The removed item is found by the objectId in its "data" child. Only the first match is
     * removed, and if none is found the list and adapter are left untouched.
     */
    void removeDataInfo(DataSnapshot dataSnapshot){
        Panoramas panoramas = new Panoramas();
        for (DataSnapshot dataItem: dataSnapshot.getChildren()) {
            if("data".equals(dataItem.getKey())){
                PanoramasData panoramasData = dataItem.getValue(PanoramasData.class);
                panoramas.setData(panoramasData);
            }
        }

        for (int i = 0; i < listData.size(); i++) {
            if(listData.get(i).getData().getObjectId().equals(panoramas.getData().getObjectId())){
                listData.remove(i);
                panoramaForSelectAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public boolean interceptBackPressed() {
        backAction();
        // Returning true tells the back handler that the press was consumed.
        return true;
    }

    void backAction(){
        MainActivity mainActivity = (MainActivity)getActivity();
        // With no caller recorded, the main tab fragment is shown instead.
        if(fromFragment != null)
            mainActivity.switchContent(PanoramaSelectFragment.class.getSimpleName(), fromFragment, false);
        else
            mainActivity.switchContent(PanoramaSelectFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // While hidden, the title is reset and the arguments are emptied, so values from this
        // visit are not read again unless the caller supplies new ones.
        if (hidden) {
            resetTitleColor();

            //Clear data
            Bundle bundle = getArguments();
            if(bundle != null)
                bundle.clear();

            setPostEnable();
        }else{
            setTitle();

            setAdapter();

            readBundle();
            setAdapter();
        }
    }

    /**
     * A field is overwritten only when its key holds a non-null string. Otherwise fromFragment,
     * shareType and accessToken keep their earlier values, for example after the bundle was
     * cleared on hide.
     */
    void readBundle(){
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getString("fromFragment") != null) {
            fromFragment = bundle.getString("fromFragment");
        }

        if (bundle != null && bundle.getString("shareType") != null) {
            shareType = bundle.getString("shareType");
        }

        if(bundle != null && bundle.getString("accessToken") != null){
            accessToken = bundle.getString("accessToken");
        }
    }

    void setTitle(){
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.addTextToActionBar(getContext().getString(R.string.select_panorama));
    }

    void resetTitleColor(){
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.addTextToActionBar("VR Maker");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_menu, menu);

        // The items are kept for setPostEnable and setPostDisable, which do nothing while post is
        // still null before the menu exists. Post starts disabled until something is selected.
        post = menu.findItem(R.id.post);
        selectAll = menu.findItem(R.id.selectAll);
        deselectAll = menu.findItem(R.id.deselectAll);

        setPostDisable();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();

        switch (selectedIndex) {
            case (android.R.id.home):
                backAction();
                return true;

            case(R.id.selectAll):
                // The selection is rebuilt from scratch. For non-Facebook sharing it applies the
                // same rule as a click: a latitude or longitude of 0 excludes the item.
                selectMap.clear();

                if(shareType.equals("facebook")){
                    for (Panoramas panoramas: listData
                            ) {

                        selectMap.put(panoramas.getData().getObjectId(), true);
                    }
                }else{
                    for (Panoramas panoramas: listData
                            ) {
                        if(panoramas.getData().getGeoLatitude() != 0 && panoramas.getData().getGeoLongitude() != 0)
                            selectMap.put(panoramas.getData().getObjectId(), true);
                    }
                }


                // When nothing qualifies, the post state is left as it was.
                if (selectMap.size() > 0)
                    setPostEnable();
                panoramaForSelectAdapter.notifyDataSetChanged();

                return true;

            case(R.id.deselectAll):
                setPostDisable();

                selectMap.clear();
                panoramaForSelectAdapter.notifyDataSetChanged();

                return true;

            case(R.id.post):
                // Selected records are collected in listData order. An id in selectMap with no
                // matching listed panorama is skipped.
                List<PanoramasData> selectList = new ArrayList<PanoramasData>();
                for (Panoramas _panoramas:
                     listData) {
                    if(selectMap.get(_panoramas.getData().getObjectId()) != null)
                        selectList.add(_panoramas.getData());
                }

                // Returns without action when none of the listed panoramas is selected.
                if (selectList.size() == 0)
                    return true;

                // If the selected raw files are not all present locally, a download job is
                // scheduled for every listed panorama of the building, not only the selected ones,
                // and nothing is shared or uploaded on this press.
                if (!FileUtils.getBuildingRawDownloadedStatus(buildings.getData(), selectList)) {
                    List<PanoramasData> dataList = new ArrayList<PanoramasData>();
                    for (Panoramas panoramas : listData
                            ) {
                        dataList.add(panoramas.getData());
                    }

                    Toast.makeText(getContext(), getContext().getString(R.string.data_preparing), Toast.LENGTH_SHORT).show();
                    DownloadRawPanoramaJob.scheduleJob(buildings.getData(), dataList, true);
                } else {
                    if(shareType.equals("facebook")){
                        // Facebook sharing takes local absolute file paths built from the building
                        // and each record, then returns to the caller at once.
                        List<String> imageList = new ArrayList<String>();
                        for (PanoramasData panoramasData:
                             selectList) {
                            imageList.add(Utils.getLocalAbsolutePathFromFirebaseModel(buildings, panoramasData));
                        }

                        SharePhotoHelper sharePhotoHelper = new SharePhotoHelper(getContext());
                        sharePhotoHelper.shareToFacebook(imageList);

                        backAction();
                    }else {
                        // The counters are reset before any request is sent, since the listener
                        // checks their sum against iTotalCount.
                        iTotalCount = selectList.size();
                        iSuccessCount = iFailCount = 0;

                        final OkHttpHelper.HttpResultListener uploadListener = new OkHttpHelper.HttpResultListener() {
                            @Override
                            public void onResult(boolean isSuccess, String responseString, Object jsonObject) {

                                if (isSuccess) {
                                    iSuccessCount++;
                                } else {
                                    iFailCount++;
                                }

                                // The batch is finished once every file has reported. For example,
                                // with 3 files where 2 succeed and 1 fails, the third result makes
                                // the sum 3, closes the dialog and shows the mixed toast "2
                                // Success, 1Fail". The UI work is posted through runOnUiThread.
                                if (iSuccessCount + iFailCount >= iTotalCount) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.closeLoadingDialog();

                                            // On full success the app returns to fromFragment. On
                                            // total failure, or a mix, only a toast is shown and
                                            // the list stays on screen.
                                            if (iFailCount == 0) {
                                                ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                                                MainActivity mainActivity = (MainActivity) getContext();
                                                mainActivity.switchContent(PanoramaSelectFragment.class.getSimpleName(), fromFragment, false);
                                            } else if (iSuccessCount == 0) {
                                                Toast.makeText(getContext(), getContext().getString(R.string.post_share_fail), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getContext(), iSuccessCount + " Success, " + iFailCount + "Fail", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        for (PanoramasData panoramas : selectList) {

                            // The same path helper as the Facebook branch gives the local
                            // high-resolution file for this record.
                            String absHiResFilePath = Utils.getLocalAbsolutePathFromFirebaseModel(buildings, panoramas);

                            File hiResFile = new File(absHiResFilePath);
                            try {
                                // The EXIF heading is written into the file's XMP before
                                // uploading. If this throws, the file is logged and counted
                                // as failed without a request.
                                FileUtils.addExifHeadingToXMP(hiResFile);

                                Log.d("PanoSelFrag", "call upload api, absHiResFilePath: " + absHiResFilePath);

                                // A loading dialog is opened before each request, and the listener
                                // closes it after the last result.
                                Utils.openLoadingDialog(getActivity(), getActivity().getString(R.string.loadding_title), getActivity().getString(R.string.loadding_title));
                                OkHttpHelper okHttpHelper = new OkHttpHelper(getActivity());
                                okHttpHelper.requestUploadUrl(accessToken, absHiResFilePath, uploadListener);

                            } catch (IOException e) {
                                Log.e("PanoSelFrag", "e: " + e);
                                // Failures are reported through the same listener, so the success
                                // and fail counts still add up to iTotalCount and the batch
                                // completes.
                                uploadListener.onResult(false, null, null);
                            } catch (XMPException e) {
                                Log.e("PanoSelFrag", "e: " + e);
                                uploadListener.onResult(false, null, null);
                            }
                        }
                    }
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An alpha of 130 out of 255 dims the post icon to show it is disabled, while setPostEnable
     * restores full opacity at 255.
     */
    void setPostDisable(){
        if(post != null) {
            post.setEnabled(false);
            post.getIcon().setAlpha(130);
        }
    }

    void setPostEnable(){
        if(post != null) {
            post.setEnabled(true);
            post.getIcon().setAlpha(255);
        }
    }
}
