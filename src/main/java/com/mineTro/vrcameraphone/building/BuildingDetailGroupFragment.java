/*
 * Lets the user add the building named by the "buildingId" argument to a group, or take it out,
 * from a list of the user's groups. onCreateView wraps the static
 * FirebaseUIFragmentGroupBase.listGroups in a GroupInBuildingAdapter, and init tells the adapter
 * which building to mark. A tap sends a one-id add or remove change through
 * OkHttpHelper.updateProperty behind a loading dialog. The list itself is redrawn only through
 * refresh, so the mark moves once the shared list has changed.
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
import com.mineTro.vrcameraphone.FirebaseUIFragmentGroupBase;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.adapters.GroupInBuildingAdapter;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.apiParameter.PropertiesBuildings;
import com.mineTro.vrcameraphone.model.apiParameter.PropertiesParameters;
import com.mineTro.vrcameraphone.model.firebase.Properties;

/**
 * The groups of one building (argument "buildingId"): every group of the user, the building's
 * own checked. A tap adds the building to the group or takes it out; the check follows the change
 * through Firebase.
 */
public class BuildingDetailGroupFragment extends BackHandledFragment {

    /**
     * Built over the shared static group list rather than a list of its own, so
     * notifyDataSetChanged shows whatever that list holds at that moment.
     */
    GroupInBuildingAdapter mAdapter;
    ListView listView;
    String buildingId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_firebase_listview, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        mAdapter = new GroupInBuildingAdapter(FirebaseUIFragmentGroupBase.listGroups, getContext());
        listView.setAdapter(mAdapter);
        // The row's Properties is the group whose buildings map decides between add and remove.
        listView.setOnItemClickListener((parent, v, position, id) -> onGroupClick(mAdapter.getItem(position)));
        init();
        return view;
    }

    void init() {
        // The arguments must hold "buildingId" before the view is made; init runs again each time
        // the fragment is shown, so a reused fragment picks up a new building.
        buildingId = getArguments().getString("buildingId");
        mAdapter.setBuildingId(buildingId);
        mAdapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).addTextToActionBar(getString(R.string.add_to_group));
    }

    void onGroupClick(Properties properties) {
        // Membership is judged from the locally held map, and a null map counts as not a member:
        // with buildings {b1} and buildingId b1 the tap removes, otherwise it adds.
        boolean member = properties.getBuildings() != null && properties.getBuildings().containsKey(buildingId);
        PropertiesBuildings change = new PropertiesBuildings();
        if (member) {
            // Exactly one of remove and add is set, each with the single building id.
            change.setRemove(new String[]{buildingId});
        } else {
            change.setAdd(new String[]{buildingId});
        }
        PropertiesParameters parameters = new PropertiesParameters();
        parameters.setBuildings(change);

        final MainActivity mainActivity = (MainActivity) getActivity();
        // The dialog opened here is closed in the callback whatever the outcome, so every request
        // must answer.
        Utils.openLoadingDialog(mainActivity, getString(R.string.loadding_title), getString(R.string.loadding_des));
        new OkHttpHelper(mainActivity).updateProperty(properties.getData().getObjectId(), parameters, (isOk, msg, result) ->
                mainActivity.runOnUiThread(() -> {
                    Utils.closeLoadingDialog();
                    if (!isOk) {
                        Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Called on every change of the groups; does nothing before the view exists.
     */
    public void refresh() {
        // Null until onCreateView has run, so an early call is a no-op.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            init();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Home arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            interceptBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean interceptBackPressed() {
        ((MainActivity) getActivity()).switchContent(BuildingDetailGroupFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false);
        return true;
    }
}
