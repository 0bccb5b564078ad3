/*
 * Lists the tours in the shared FirebaseUIFragmentBuildingBase.listBuildings and keeps the checked
 * ids in the static BuildingFragment.selectMap. init runs on creation and each time the fragment
 * is shown again; it clears the selection and hides the rows' function buttons through
 * MainTabFragment.isShowFunctionButton. Hiding undoes both. createGroup then walks the list,
 * builds the request from the checked ids and sends it, and the back key returns to
 * NewGroupFragment with the name.
 */
package com.mineTro.vrcameraphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mineTro.vrcameraphone.adapters.BuildingAdapter;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.BuildingFragment;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.apiParameter.PropertiesBuildings;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.PropertiesData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Second step of creating a group: the user's tours, a tap checking or unchecking one (in
 * BuildingFragment.selectMap). Done creates the group named by the "name" argument with the
 * checked tours, in the order shown; the new group arrives through Firebase.
 */
public class AddToGroupFragment extends BackHandledFragment {

    public BuildingAdapter mAdapter;
    ListView listView;
    String name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_firebase_listview, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        mAdapter = new BuildingAdapter(FirebaseUIFragmentBuildingBase.listBuildings, getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            String buildingId = mAdapter.getItem(position).getData().getObjectId();
            // remove returns null when the id was absent, so a tap toggles: an unchecked tour is
            // put in, and a checked one is taken out.
            if (BuildingFragment.selectMap.remove(buildingId) == null) {
                BuildingFragment.selectMap.put(buildingId, true);
            }
            mAdapter.notifyDataSetChanged();
        });
        // Runs after the adapter exists, because init refreshes mAdapter.
        init();
        return view;
    }

    void init() {
        // The fragment must be created with arguments, or this call throws.
        name = getArguments().getString("name");
        BuildingFragment.selectMap.clear();
        // The rows' share and publish buttons are hidden while tours are being picked.
        MainTabFragment.isShowFunctionButton = false;
        mAdapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).addTextToActionBar(getString(R.string.add_to_group));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The fragment is reused through show and hide, so each new showing starts with an empty
        // selection again.
        if (!hidden) {
            init();
        } else {
            BuildingFragment.selectMap.clear();
            MainTabFragment.isShowFunctionButton = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow behaves like the back key.
                interceptBackPressed();
                return true;
            case R.id.done:
                createGroup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void createGroup() {
        List<String> add = new ArrayList<>();
        // LinkedHashMap keeps the list order. If tours A, B and C are shown and A and C are
        // checked, add becomes [A, C] and the index map becomes {"A":0, "C":1}.
        Map<String, Integer> buildingIndex = new LinkedHashMap<>();
        for (Buildings buildings : FirebaseUIFragmentBuildingBase.listBuildings) {
            String buildingId = buildings.getData().getObjectId();
            // The value is always true, so a non-null lookup means the tour is checked.
            if (BuildingFragment.selectMap.get(buildingId) != null) {
                buildingIndex.put(buildingId, add.size());
                add.add(buildingId);
            }
        }
        PropertiesData propertiesData = new PropertiesData();
        propertiesData.setName(name);
        // Gson turns the id-to-position map into a JSON object string.
        propertiesData.setBuildingIndex(new Gson().toJson(buildingIndex));
        PropertiesBuildings propertiesBuildings = new PropertiesBuildings();
        propertiesBuildings.setAdd(add.toArray(new String[0]));

        // Held in a final local so the network callback can use it; the result is posted to the UI
        // thread before the dialog and toast are touched.
        final MainActivity mainActivity = (MainActivity) getActivity();
        Utils.openLoadingDialog(mainActivity, getString(R.string.loadding_title), getString(R.string.loadding_des));
        new OkHttpHelper(mainActivity).createProperty(propertiesData, propertiesBuildings, (isOk, msg, result) ->
                mainActivity.runOnUiThread(() -> {
                    Utils.closeLoadingDialog();
                    if (isOk) {
                        ToastHelper.showToastWithIcon(mainActivity, mainActivity.getString(R.string.copyPano_success), R.drawable.success);
                        // On success the screen returns to MainTabFragment.
                        mainActivity.switchContent(AddToGroupFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
                    } else {
                        // On failure it shows the server's message and stays here so the user can
                        // try again.
                        Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    public boolean interceptBackPressed() {
        Bundle bundle = new Bundle();
        // Hands the name back under the same "name" key this fragment read it from.
        bundle.putString("name", name);
        ((MainActivity) getActivity()).switchContent(AddToGroupFragment.class.getSimpleName(), NewGroupFragment.class.getSimpleName(), false, bundle);
        return true;
    }
}
