/*
 * Keeps a shared, static list of buildings in step with a Firebase query that each subclass
 * supplies, and shows it in a ListView below a tappable "add" header. onCreateView inflates the
 * layout and gets the database root; onActivityCreated then calls setAdapter, which reads the user
 * id from the stored profile, clears the list, binds a BuildingAdapter and attaches a child
 * listener plus a one-shot value listener that closes the loading dialog. Each child event turns a
 * snapshot into a Buildings object and inserts, replaces or removes it in the list and in the
 * activity's photo map. Every change reschedules one delayed runnable that refreshes several group
 * fragments, and onDestroyView detaches the listener through logout.
 */
package com.mineTro.vrcameraphone;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mineTro.vrcameraphone.adapters.BuildingAdapter;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.GroupFirstThreePhotoUrl;
import com.mineTro.vrcameraphone.model.users.Profile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class FirebaseUIFragmentBuildingBase extends BackHandledFragment {

    private static final String TAG = "BuildingBaseFragment";
    /**
     * Static, so every instance and the adapter share one list, which is kept newest first by
     * createdAt; setAdapter clears it before the listener replays the existing children.
     */
    public static List<Buildings> listBuildings = new ArrayList<>();

    private DatabaseReference mDatabase;
    private String userId;
    private Query mQuery;
    ListView listView;
    public BuildingAdapter mAdapter;
    View listViewHead;
    LayoutInflater inflater;
    RelativeLayout searchResultsLayout;

    public ListView getListView() {
        return listView;
    }

    /**
     * Used only to debounce runnableNotifyDataSetChanged: each change cancels the pending run and
     * posts a new one.
     */
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_firebase_listview, container, false);

        // setAdapter needs mDatabase and listView, so it must not run before this method has set
        // them.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        listView = (ListView) rootView.findViewById(R.id.listView);
        searchResultsLayout = (RelativeLayout) rootView.findViewById(R.id.search_results_layout);

        return rootView;
    }

    public RelativeLayout getSearchResultsLayout() {
        return searchResultsLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setAdapter();
    }

    /**
     * Must run after onCreateView. The child listener is attached before the single-value
     * listener, and the header is added last.
     */
    public void setAdapter() {

        Gson gson = new Gson();
        String data = ((BaseApplication) BaseApplication.getAppContext()).getDataFromDb("DB_KEY_PROFILE");

        // If the stored profile cannot be parsed, userId keeps its earlier value and setup carries
        // on.
        try{
            Profile profile = gson.fromJson(data, Profile.class);
            userId = profile.getObjectId();
            Log.d(TAG, "userId = " + userId);

        }catch (JsonParseException e)
        {

        }

        mQuery = getQuery(mDatabase);

        // Without clearing, a recreated view would show each building twice, because the new child
        // listener reports every existing child again.
        listBuildings.clear();

        mAdapter = new BuildingAdapter(listBuildings, getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // ListView positions count header rows. Subtracting the header count gives the
                // adapter index: with one header, tapping position 1 opens item 0.
                onLivetourClick(mAdapter.getItem(position-listView.getHeaderViewsCount()), position-listView.getHeaderViewsCount());

            }
        });

        mQuery.addChildEventListener(childEventListener);
        // The dialog opens only when no deeplink action is pending. The same check guards both
        // close calls, so opening and closing stay paired.
        if(Globals.deeplinkAction==null) {
            Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title), getContext().getString(R.string.loadding_des));
        }
        // The loading dialog closes once the initial data has arrived
        mQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            // Runs once for the query's current contents. Both this method and onCancelled close
            // the dialog, so a failed read does not leave it open.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(Globals.deeplinkAction==null) {
                    Utils.closeLoadingDialog();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if(Globals.deeplinkAction==null) {
                    Utils.closeLoadingDialog();
                }
            }
        });

        setHeader();
    }

    @Override
    public boolean interceptBackPressed(){
        return true;
    }

    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            refreshBuildingInfo(dataSnapshot);

            // getCount includes header rows. The 500 ms delay lets the list lay out the new row
            // before it scrolls to the top, where the newest item sits.
            if (listView.getCount() > 0) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(0);
                    }
                }, 500);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            refreshBuildingInfo(dataSnapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            removeBuildingInfo(dataSnapshot);
        }

        // Server-side moves are ignored; list order comes only from createdAt.
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Builds a Buildings object from the removed snapshot only to read its objectId. Snapshots
     * with no "data" child are ignored. Otherwise it drops the first match from listBuildings and
     * from each list in the photo map, schedules the group refresh, and deletes the building's
     * local folder.
     */
    void removeBuildingInfo(DataSnapshot dataSnapshot) {
        Buildings info = new Buildings();
        for (DataSnapshot snap : dataSnapshot.getChildren()) {

            if ("Owner".equals(snap.getKey())) {
                info.setOwner(snap.getValue().toString());
            } else if ("Panoramas".equals(snap.getKey())) {
                info.setPanoramas((Map) snap.getValue());
            } else if ("Properties".equals(snap.getKey())) {
                info.setProperties((Map<String, String>) snap.getValue());
            } else if ("data".equals(snap.getKey())) {
                info.setData(snap.getValue(BuildingsData.class));
            }
        }
        if (info.getData() == null)
            return;
        for (int i = 0; i < listBuildings.size(); i++) {
            if (listBuildings.get(i).getData().getObjectId().equals(info.getData().getObjectId())) {
                listBuildings.remove(i);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
        // The host activity must be a MainActivity, because the photo map lives there.
        MainActivity activity = (MainActivity) getActivity();
        Map<String, List<Buildings>> photoUriMap = activity.getGroupFirstThreePhotoUrl().getPhotoUrlMap();
        if (photoUriMap != null) {
            for (List<Buildings> photoList : photoUriMap.values()) {
                for (int i = 0; i < photoList.size(); i++) {
                    // Only the first match is removed from each list, so every list is assumed to
                    // hold each building at most once, which refreshBuildingInfo keeps.
                    if (photoList.get(i).getData() != null && info.getData().getObjectId().equals(photoList.get(i).getData().getObjectId())) {
                        photoList.remove(i);
                        break;
                    }
                }
            }
        }
        // If several removals arrive within 100 ms, they trigger a single group refresh.
        handler.removeCallbacks(runnableNotifyDataSetChanged);
        handler.postDelayed(runnableNotifyDataSetChanged, 100);
        File folder = new File(Globals.SECOND_FOLDER, info.getData().getObjectId());
        if(folder.exists() && folder.isDirectory())
            FileUtils.deleteDirectory(getContext(), folder);
    }

    /**
     * Does nothing until setAdapter has set mQuery, so it can be called at any point in the
     * lifecycle.
     */
    public void logout() {
        if(mQuery!=null&&childEventListener!=null)
            mQuery.removeEventListener(childEventListener);
    }

    @Override
    public void onDestroyView() {
        logout();
        // Cancels a pending refresh so that it cannot reach fragments after this view is gone.
        handler.removeCallbacks(runnableNotifyDataSetChanged);
        super.onDestroyView();
    }

    /**
     * Replaces the building with the same objectId, or inserts it in newest-first order. It then
     * files the building under each empty-valued Properties key in the activity's photo map and
     * schedules the group refresh.
     */
    void refreshBuildingInfo(DataSnapshot dataSnapshot) {
        Buildings info = new Buildings();
        for (DataSnapshot snap : dataSnapshot.getChildren()) {

            if ("Owner".equals(snap.getKey())) {
                info.setOwner(snap.getValue().toString());
            } else if ("Panoramas".equals(snap.getKey())) {
                info.setPanoramas((Map) snap.getValue());
            } else if ("Properties".equals(snap.getKey())) {
                info.setProperties((Map<String, String>) snap.getValue());
            } else if ("data".equals(snap.getKey())) {
                info.setData(snap.getValue(BuildingsData.class));
                com.mineTro.vrcameraphone.utils.Log.json(new Gson().toJson(snap.getValue(BuildingsData.class)));
            }
        }
        // A snapshot with no "data" child changes nothing: no list, adapter or photo map update.
        if (info.getData() == null)
            return;
        boolean isExist = false;
        for (int i = 0; i < listBuildings.size(); i++) {
            if (listBuildings.get(i).getData().getObjectId().equals(info.getData().getObjectId())) {
                listBuildings.set(i, info);
                isExist = true;
                break;
            }
        }
        if(!isExist){
            if (listBuildings.size() != 0) {
                // keep the list ordered by creation time, newest first
                boolean added = false;
                for (int i = 0; i < listBuildings.size(); i++) {
                    // The building goes before the first entry that is not newer. With createdAt
                    // values [30,20,10], a new 25 lands at index 1 to give [30,25,20,10], and a
                    // new 5 matches nothing and is appended below. An equal value goes in front of
                    // the existing entry.
                    if (info.getData().getCreatedAt() >= listBuildings.get(i).getData().getCreatedAt()) {
                        listBuildings.add(i, info);
                        added = true;
                        break;
                    }
                }
                //last item
                if (!added) {
                    listBuildings.add(info);
                }

            } else {
                listBuildings.add(info);
            }
        }

        mAdapter.notifyDataSetChanged();

        MainActivity activity = (MainActivity) getActivity();
        GroupFirstThreePhotoUrl groupFirstThreePhotoUrl = activity.getGroupFirstThreePhotoUrl();

        if (info.getProperties() != null) {
            Map<String, List<Buildings>> photoUriMap = groupFirstThreePhotoUrl.getPhotoUrlMap();
            Map<String, String> propertyMap = info.getProperties();
            Iterator it = propertyMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry<String, String>) it.next();

                // Only keys whose value is an empty string are used for grouping; any other entry
                // is skipped.
                if (pair.getValue().toString().length() > 0)
                    continue;
                String key = pair.getKey().toString();
                // With no map yet, a new HashMap is created and stored on the activity. Later keys
                // in the same loop then take the else branch, because photoUriMap is no longer
                // null.
                if (photoUriMap == null) {
                    if (info.getData() != null) {
                        List<Buildings> photoList = new ArrayList<>();
                        photoList.add(info);

                        photoUriMap = new HashMap<>();
                        photoUriMap.put(key, photoList);

                        groupFirstThreePhotoUrl.setPhotoUrlMap(photoUriMap);
                    }
                } else {
                    if (photoUriMap.get(key) != null) {

                        List<Buildings> photoList = photoUriMap.get(key);

                        isExist = false;
                        // Within one key's list, a building with the same objectId is replaced in
                        // place; otherwise the building is appended, so these lists keep arrival
                        // order rather than createdAt order.
                        for (int i = 0; i < photoList.size(); i++) {
                            if (photoList.get(i).getData().getObjectId().equals(info.getData().getObjectId())) {
                                photoList.set(i, info);
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            photoList.add(info);
                        }

                        photoUriMap.put(key, photoList);

                        groupFirstThreePhotoUrl.setPhotoUrlMap(photoUriMap);

                    } else {
                        List<Buildings> photoList = new ArrayList<>();
                        photoList.add(info);

                        //add new key-value
                        photoUriMap.put(key, photoList);
                        groupFirstThreePhotoUrl.setPhotoUrlMap(photoUriMap);
                    }
                }

            }

        }

        // Debounced like the removal path, so the first load's burst of onChildAdded calls ends in
        // one refresh of the group screens.
        handler.removeCallbacks(runnableNotifyDataSetChanged);
        handler.postDelayed(runnableNotifyDataSetChanged, 100);
    }

    /**
     * Reaches the other fragments through MainActivity's fragment manager, so the fragment must
     * still be attached to a MainActivity when this runs. The two adapters are null-checked
     * because those fragments may not have built them yet.
     */
    Runnable runnableNotifyDataSetChanged = new Runnable() {
        @Override
        public void run() {
            final MainActivity context = (MainActivity) getContext();
            context.getmMyFragmentManager().getMainTabFragment().groupFragment.notifyDataSetChanged();
            context.getmMyFragmentManager().getGroupEditInfoFragment().refreshData();
            context.getmMyFragmentManager().getGroupDetailFragment().refreshData();
            if(context.getmMyFragmentManager().getAddToGroupFragment().mAdapter!=null)
                context.getmMyFragmentManager().getAddToGroupFragment().mAdapter.notifyDataSetChanged();
            if(context.getmMyFragmentManager().getGroupEditBuildingFragment().mAdapter!=null)
                context.getmMyFragmentManager().getGroupEditBuildingFragment().mAdapter.notifyDataSetChanged();
        }
    };

    void setHeader() {
        // The old header is removed before a new one is inflated, so repeated calls, such as
        // showAddCard(true), leave exactly one header.
        if (listViewHead != null)
            listView.removeHeaderView(listViewHead);

        listViewHead = inflater.inflate(R.layout.item_group_add, null, false);
        TextView addBtn = (TextView) listViewHead.findViewById(R.id.textView10);
        TextView addText = (TextView) listViewHead.findViewById(R.id.textView12);
        addText.setText(getContext().getString(R.string.selectPhoto_title_create));


        // Tints the button drawable and the label with Globals.enterpriseColor.
        addBtn.setBackground(Utils.changeDrawableColor(getActivity(), R.drawable.group, Globals.enterpriseColor));
        addText.setTextColor(Globals.enterpriseColor);

        listView.addHeaderView(listViewHead);
        listViewHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddClick();
            }
        });
    }

    public void showAddCard(boolean isShow) {
        if (isShow) {
            setHeader();
        } else {
            if (listViewHead != null)
                listView.removeHeaderView(listViewHead);
        }
    }

    /**
     * Called from setAdapter to choose which part of the database fills the list.
     */
    public abstract Query getQuery(DatabaseReference databaseReference);

    public abstract void onAddClick();

    /**
     * Receives the tapped building and its index in the adapter, with header rows already
     * subtracted.
     */
    public abstract void onLivetourClick(Buildings buildings, int position);


}
