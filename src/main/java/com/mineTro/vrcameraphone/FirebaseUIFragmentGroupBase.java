/*
 * Keeps a shared, static list of groups (Properties) in step with a Firebase query that each
 * subclass supplies, and shows it in a bottom-stacked ListView with an "add" header. onCreateView
 * inflates the layout and gets the database root; onActivityCreated calls setAdapter, which clears
 * the list, detaches any earlier listener, binds a GroupAdapter, finds the views and attaches a
 * child listener. Added or changed groups are placed newest first or replaced by objectId, and
 * each group's buildingIndex JSON is parsed into the activity's group-to-index map. Removed groups
 * are dropped from the list, and the listener stays attached until onDestroy.
 */
package com.mineTro.vrcameraphone;

import android.os.Bundle;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mineTro.vrcameraphone.adapters.GroupAdapter;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.firebase.GroupBuildingIndex;
import com.mineTro.vrcameraphone.model.firebase.Properties;
import com.mineTro.vrcameraphone.model.firebase.PropertiesData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FirebaseUIFragmentGroupBase extends BackHandledFragment {

    private static final String TAG = "GroupBaseFragment";
    /**
     * Static and shared by every instance; setAdapter clears it, and refreshMapInfo keeps it
     * newest first by createdAt.
     */
    public static List<Properties> listGroups = new ArrayList<>();

    private DatabaseReference mDatabase;
    ListView listView;
    public GroupAdapter mAdapter;
    private Query mQuery;
    View listViewHead;
    LayoutInflater inflater;
    View rootView;
    RelativeLayout searchResultsLayout;

    public RelativeLayout getSearchResultsLayout() {
        return searchResultsLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_firebase_listview, container, false);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setAdapter();
    }

    /**
     * Calling logout before the new query replaces mQuery keeps a repeated setAdapter from leaving
     * the old listener attached, which would deliver every event twice. The views are looked up
     * here, so rootView from onCreateView must already be set.
     */
    public void setAdapter() {
        listGroups.clear();

        logout();
        mQuery = getQuery(mDatabase);

        mAdapter = new GroupAdapter(listGroups, getContext());

        listView = (ListView) rootView.findViewById(R.id.listView);
        searchResultsLayout = (RelativeLayout) rootView.findViewById(R.id.search_results_layout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Subtracting the header count maps the ListView position to an adapter index; the
                // adapter shows the filtered list while searching.
                onGroupClick(mAdapter.getItem(position-listView.getHeaderViewsCount()), mAdapter.getItem(position-listView.getHeaderViewsCount()).getData().getObjectId());

            }
        });
        // When the rows do not fill the view, they sit at the bottom instead of the top.
        listView.setStackFromBottom(true);
        listView.setAdapter(mAdapter);
        setHeader();
        // The listener is attached last, so its first events find the adapter and header already
        // in place.
        mQuery.addChildEventListener(childEventListener);
    }

    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            refreshMapInfo(dataSnapshot);
            // Position 0 is the "add" header row.
            listView.smoothScrollToPosition(0);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            refreshMapInfo(dataSnapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            removeGroupInfo(dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Parses the removed snapshot only to get its objectId, ignores snapshots with no "data"
     * child, and drops the first matching group. Unlike refreshMapInfo, it leaves the activity's
     * building index map unchanged.
     */
    void removeGroupInfo(DataSnapshot dataSnapshot) {
        Properties info = new Properties();
        for (DataSnapshot snap : dataSnapshot.getChildren()) {

            if ("Owner".equals(snap.getKey())) {
                info.setOwner(snap.getValue().toString());
            } else if ("Buildings".equals(snap.getKey())) {
                info.setBuildings((Map) snap.getValue());
            } else if ("data".equals(snap.getKey())) {
                info.setData(snap.getValue(PropertiesData.class));
            }
        }
        if (info.getData() == null)
            return;
        for (int i = 0; i < listGroups.size(); i++) {
            if (listGroups.get(i).getData().getObjectId().equals(info.getData().getObjectId())) {
                listGroups.remove(i);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void logout() {
        if(mQuery!=null&&childEventListener!=null)
            mQuery.removeEventListener(childEventListener);
    }

    /**
     * Unlike the building version, a snapshot with no "data" child does not return early. The list
     * is left as it is, but the adapter notify and the BuildingDetailGroupFragment refresh still
     * run.
     */
    void refreshMapInfo(DataSnapshot dataSnapshot) {
        Properties info = new Properties();

        for (DataSnapshot snap : dataSnapshot.getChildren()) {
            if ("Owner".equals(snap.getKey())) {
                info.setOwner(snap.getValue().toString());
            } else if ("Buildings".equals(snap.getKey())) {
                info.setBuildings((Map) snap.getValue());
            } else if ("data".equals(snap.getKey())) {
                info.setData(snap.getValue(PropertiesData.class));
            }
        }
        boolean isExist = false;
        for (int i = 0; info.getData() != null && i < listGroups.size(); i++) {
            if (listGroups.get(i).getData().getObjectId().equals(info.getData().getObjectId())) {
                listGroups.set(i,info);
                isExist = true;
                break;
            }
        }

        if(!isExist && info.getData() != null){

            if (listGroups.size() != 0) {
                // keep the list ordered by creation time, newest first
                boolean added = false;
                for (int i = 0; i < listGroups.size(); i++) {

                    // Same newest-first insertion as for buildings: with [30,20,10], a new 25 goes
                    // to index 1, a new 5 is appended below, and an equal createdAt goes first.
                    if (info.getData().getCreatedAt() >= listGroups.get(i).getData().getCreatedAt()) {
                        listGroups.add(i, info);
                        added = true;
                        break;
                    }
                }
                //last item
                if (!added) {
                    listGroups.add(info);
                }

            } else {
                listGroups.add(info);

            }
        }


        mAdapter.notifyDataSetChanged();
        final MainActivity context = (MainActivity) getContext();
        context.getmMyFragmentManager().getBuildingDetailGroupFragment().refresh();

        MainActivity activity = (MainActivity) getActivity();
        GroupBuildingIndex groupBuildingIndex = activity.getGroupBuildingIndex();

        if(info.getData()!=null) {
            String buildingIndexStr = info.getData().getBuildingIndex();
            String groupId = info.getData().getObjectId();

            // buildingIndex is a JSON object that maps strings to integers. For example,
            // {"b1":0,"b2":1} becomes a map of b1 to 0 and b2 to 1, stored under this group's
            // objectId and replacing any earlier entry.
            if(buildingIndexStr != null){
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Integer>>() {
                }.getType();
                Map<String, Integer> buildingIndex = new HashMap<>();

                Log.d(TAG,"groupId : "+groupId );
                Log.d(TAG,"buildingIndexStr : "+buildingIndexStr );

                buildingIndex = gson.fromJson(buildingIndexStr, type);

                // getGroupBuildingIndexMap must return a non-null map here, because put is called
                // on it directly.
                Map<String, Map<String, Integer>> groupBuildingIndexMap = groupBuildingIndex.getGroupBuildingIndexMap();
                Log.d(TAG,"buildingIndex  : "+buildingIndex.toString());

                groupBuildingIndexMap.put(groupId, buildingIndex);
                groupBuildingIndex.setGroupBuildingIndexMap(groupBuildingIndexMap);

                // The updated index is written back to the activity before the group detail screen
                // is refreshed, so that screen reads the new order.
                activity.setGroupBuildingIndex(groupBuildingIndex);
                context.getmMyFragmentManager().getGroupDetailFragment().refresh();
            }
        }
    }

    void setHeader() {
        // Removing the old header first leaves at most one "add" row, however often
        // showAddCard(true) is called.
        if (listViewHead != null)
            listView.removeHeaderView(listViewHead);

        listViewHead = inflater.inflate(R.layout.item_group_add, null, false);
        TextView addBtn = (TextView) listViewHead.findViewById(R.id.textView10);
        TextView addText = (TextView) listViewHead.findViewById(R.id.textView12);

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
     * The child listener stays attached after the view is destroyed, until the fragment itself is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logout();

    }

    @Override
    public boolean interceptBackPressed(){
        return true;
    }

    public abstract Query getQuery(DatabaseReference databaseReference);

    public abstract void onAddClick();

    /**
     * Receives the tapped group together with its data objectId.
     */
    public abstract void onGroupClick(Properties info, String groupId);

}
