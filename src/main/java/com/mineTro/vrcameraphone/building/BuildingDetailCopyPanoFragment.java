/*
 * Lets the user pick a tour to copy one panorama into. The list shows
 * FirebaseUIFragmentBuildingBase.listBuildings, which this fragment never fills itself. init reads
 * the panorama id, turns off the rows' function buttons and sets the title; it runs at creation
 * and whenever the fragment is shown again. Tapping a tour calls copyTo, which sends the copy
 * through OkHttpHelper behind a loading dialog. On success it shows a toast and returns to
 * BuildingDetailFragment. Hiding the fragment turns the shared button flag back on.
 */
package com.mineTro.vrcameraphone.building;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.FirebaseUIFragmentBuildingBase;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.adapters.BuildingAdapter;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.apiParameter.CopyPanoParameters;
import com.mineTro.vrcameraphone.model.firebase.Buildings;

/**
 * Copies one panorama (argument "panoramaId") into the tour that the user taps, then goes back to
 * the building detail.
 */
public class BuildingDetailCopyPanoFragment extends BackHandledFragment {

    /**
     * Built on FirebaseUIFragmentBuildingBase.listBuildings, so the rows are the tours that list
     * holds.
     */
    BuildingAdapter mAdapter;
    ListView listView;
    String panoramaId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_firebase_listview, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        mAdapter = new BuildingAdapter(FirebaseUIFragmentBuildingBase.listBuildings, getContext());
        listView.setAdapter(mAdapter);
        // The tapped row's Buildings is the copy target.
        listView.setOnItemClickListener((parent, v, position, id) -> copyTo(mAdapter.getItem(position)));
        init();
        return view;
    }

    void init() {
        // Precondition: the arguments must exist. The id is read again on every show, so a new
        // panoramaId takes effect.
        panoramaId = getArguments().getString("panoramaId");
        // The rows' share and publish buttons are hidden while a tour is being picked.
        MainTabFragment.isShowFunctionButton = false;
        // Redraws the rows now that the flag hides their buttons.
        mAdapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).addTextToActionBar(getString(R.string.buildingDetail_addToOtherLiveTour));
    }

    void copyTo(Buildings target) {
        // Captured before the request, so the callback does not call getActivity(), which returns
        // null once the fragment is detached.
        final MainActivity mainActivity = (MainActivity) getActivity();
        Utils.openLoadingDialog(mainActivity, getString(R.string.loadding_title), getString(R.string.loadding_des));
        // The callback's thread is not assumed, so the dialog and toasts are handled on the UI
        // thread.
        new OkHttpHelper(mainActivity).copyPanorama(new CopyPanoParameters(panoramaId, target.getData().getObjectId()), (isOk, msg, result) ->
                mainActivity.runOnUiThread(() -> {
                    Utils.closeLoadingDialog();
                    if (isOk) {
                        ToastHelper.showToastWithIcon(mainActivity, mainActivity.getString(R.string.copyPano_success), R.drawable.success);
                        // On success the fragment returns to the building detail; on failure it
                        // stays so another tour can be tapped.
                        interceptBackPressed();
                    } else {
                        Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            init();
        } else {
            // Restored only on hide, so the other tour lists show their share and publish buttons
            // again.
            MainTabFragment.isShowFunctionButton = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button behaves like back.
        if (item.getItemId() == android.R.id.home) {
            interceptBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean interceptBackPressed() {
        ((MainActivity) getActivity()).switchContent(BuildingDetailCopyPanoFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false);
        // Back is always consumed here; the switch to BuildingDetailFragment replaces the default
        // handling.
        return true;
    }
}
