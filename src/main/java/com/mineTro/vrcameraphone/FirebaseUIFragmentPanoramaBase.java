/*
 * Keeps an on-screen list of one building's panoramas in step with a Firebase query that a
 * subclass supplies. onActivityCreated calls setAdapter, which detaches any earlier listener,
 * resets the list and attaches childEventListener to the new query. Added and changed children go
 * through refreshPanoramaInfo, which keeps listPanoramas sorted by data.index. Removed children
 * are dropped by objectId, while moves and cancellations are ignored. Clicks and long clicks pass
 * the list position to the subclass, which can map it through getPanoramaListData.
 */
package com.mineTro.vrcameraphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.mineTro.vrcameraphone.adapters.PanoramaAdapter;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.Panoramas;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract list of one building's panoramas, fed by the Firebase query that a subclass returns
 * from getQuery and kept in ascending data.index order (the tour's order). The building comes from
 * the arguments under "Buildings".
 */
public abstract class FirebaseUIFragmentPanoramaBase extends BackHandledFragment {

    public Buildings building;
    /**
     * Built over listPanoramas itself, so every change to that list is followed by
     * notifyDataSetChanged.
     */
    protected PanoramaAdapter panoramaAdapter;
    /**
     * The lowest panorama index shown; panoramas added to the tour are numbered below it.
     */
    protected int startIndex = 0;
    /**
     * Sorted by data.index. Each objectId appears at most once, because refreshPanoramaInfo
     * removes the old entry before inserting.
     */
    List<Panoramas> listPanoramas = new ArrayList<>();
    private DatabaseReference mDatabase;
    /**
     * Kept so that logout can detach the listener from the same query it was attached to.
     */
    private Query mQuery;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_firebase_listview, container, false);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        listView = (ListView) rootView.findViewById(R.id.listView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setAdapter();
    }

    public void setAdapter() {
        // Must run before mQuery is replaced below. Otherwise a second setAdapter would leave the
        // old query's listener attached, and both queries would feed the same list.
        logout();
        building = (Buildings) getArguments().getSerializable(Buildings.class.getSimpleName());
        mQuery = getQuery(mDatabase);
        // Reset to 0 each time; nothing in this class lowers it, only setStartIndex does.
        startIndex = 0;
        listPanoramas.clear();
        panoramaAdapter = new PanoramaAdapter(listPanoramas, getContext());
        listView.setAdapter(panoramaAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> listOnItemClick(position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            listonItemLongClick(position);
            // Returning true consumes the long click, so the item click does not fire as well.
            return true;
        });
        // Firebase first reports every existing child through onChildAdded, then reports later
        // changes, so the list is filled here.
        mQuery.addChildEventListener(childEventListener);
    }

    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            refreshPanoramaInfo(dataSnapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            refreshPanoramaInfo(dataSnapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // The snapshot key is matched against data.objectId. Removal therefore works only
            // where a child's key equals its objectId.
            int i = find(dataSnapshot.getKey());
            if (i >= 0) {
                listPanoramas.remove(i);
                panoramaAdapter.notifyDataSetChanged();
            }
        }

        // Ignored because the list's order comes from data.index, not from the query's order.
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Linear scan returning -1 when absent. Every entry has non-null data, since
     * refreshPanoramaInfo drops snapshots without it.
     */
    int find(String objectId) {
        for (int i = 0; i < listPanoramas.size(); i++) {
            if (listPanoramas.get(i).getData().getObjectId().equals(objectId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the panorama in index order, replacing the entry with the same objectId.
     */
    void refreshPanoramaInfo(DataSnapshot dataSnapshot) {
        Panoramas panoramas = new Panoramas();
        for (DataSnapshot snap : dataSnapshot.getChildren()) {
            // Only the "Building" and "data" children are read; other keys are ignored.
            if ("Building".equals(snap.getKey())) {
                panoramas.setBuilding(String.valueOf(snap.getValue()));
            } else if ("data".equals(snap.getKey())) {
                panoramas.setData(snap.getValue(PanoramasData.class));
            }
        }
        // A snapshot without "data" is dropped. For onChildChanged this leaves the previous entry
        // in place.
        if (panoramas.getData() == null) {
            return;
        }
        // Removing the old entry first keeps a change from duplicating the panorama and lets a
        // changed index move it.
        int old = find(panoramas.getData().getObjectId());
        if (old >= 0) {
            listPanoramas.remove(old);
        }
        // Inserts after every entry with an index no greater than the new one. With indexes
        // [1,3,3,5] a new 3 lands at position 3, after both 3s, so equal indexes keep their
        // arrival order.
        int i = 0;
        while (i < listPanoramas.size() && listPanoramas.get(i).getData().getIndex() <= panoramas.getData().getIndex()) {
            i++;
        }
        listPanoramas.add(i, panoramas);
        panoramaAdapter.notifyDataSetChanged();
    }

    /**
     * The panoramas' data in the order the list shows them, so a list position indexes it.
     */
    public List<PanoramasData> getPanoramaListData() {
        // A new list on each call; later database changes do not show in it.
        List<PanoramasData> list = new ArrayList<>();
        for (Panoramas panoramas : listPanoramas) {
            list.add(panoramas.getData());
        }
        return list;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * Detaches the child listener, so the list no longer follows the database.
     */
    public void logout() {
        // mQuery is null before the first setAdapter, so calling this early does nothing.
        if (mQuery != null) {
            mQuery.removeEventListener(childEventListener);
        }
    }

    public abstract Query getQuery(DatabaseReference databaseReference);

    public abstract void listOnItemClick(int position);

    public abstract void listonItemLongClick(int position);
}
