/*
 * Lets the user choose which buildings belong to a group and saves the change to the server.
 * init() reads the group's Properties from the fragment arguments and marks its current buildings
 * in the static BuildingFragment.selectMap. setAdapter() then shows the shared
 * FirebaseUIFragmentBuildingBase.listBuildings in the list. Each tap flips that map entry and
 * records the building in one of two pending arrays, add or remove, inside propertiesParameters,
 * never in both at once. The done item sends those arrays with updateProperty, applies the same
 * edits to the local Properties on success and switches to GroupDetailFragment.
 */
package com.mineTro.vrcameraphone.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.FirebaseUIFragmentBuildingBase;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.adapters.BuildingAdapter;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.BuildingFragment;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.ErrorResp;
import com.mineTro.vrcameraphone.model.apiParameter.PropertiesBuildings;
import com.mineTro.vrcameraphone.model.apiParameter.PropertiesParameters;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.Properties;

import java.util.HashMap;
import java.util.Map;

public class GroupEditBuildingFragment extends BackHandledFragment {

    /**
     * Built over the shared building list in setAdapter(); onLivetourClick calls
     * notifyDataSetChanged on it after every toggle so the rows are redrawn.
     */
    public BuildingAdapter mAdapter;
    ListView listView;
    /**
     * The group being edited, read from the arguments in init(); on a successful save its
     * buildings map is updated in place and handed on to GroupDetailFragment.
     */
    Properties properties;
    /**
     * Request body for updateProperty: the group's current name and description plus a
     * PropertiesBuildings holding the pending add and remove id arrays. A null array means nothing
     * has been recorded on that side yet.
     */
    PropertiesParameters propertiesParameters;
    BaseApplication appContext;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_firebase_listview, container, false);
        listView = (ListView) view.findViewById(R.id.listView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is bound here rather than in onCreateView because setAdapter() also sets the
        // action bar through the host MainActivity.
        setAdapter();
    }

    void setAdapter() {
        // init() must run before the adapter and click listener exist, because every click reads
        // propertiesParameters.getBuildings().
        init();

        // Static flag shared with MainTabFragment; it is false while this screen is shown and set
        // back to true in onHiddenChanged when the screen is hidden.
        MainTabFragment.isShowFunctionButton = false;
        mainActivity = (MainActivity) getContext();
        mainActivity.addTextToActionBar(getContext().getString(R.string.add_to_group));

        // The adapter and the click listener both index the same static list, so a tapped position
        // maps to the building on that row only while the list is unchanged.
        mAdapter = new BuildingAdapter(FirebaseUIFragmentBuildingBase.listBuildings, getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                onLivetourClick(FirebaseUIFragmentBuildingBase.listBuildings.get(position), position);
            }
        });
    }

    void init() {
        // The map is static and shared with BuildingFragment, so it is emptied first. Otherwise
        // marks left from another screen or an earlier visit would count as current members.
        BuildingFragment.selectMap.clear();
        propertiesParameters = new PropertiesParameters();
        Bundle bundle = getArguments();
        if (bundle != null) {
            properties = (Properties) bundle.getSerializable(Properties.class.getSimpleName());
            //set basic parameter
            propertiesParameters.setName(properties.getData().getName());
            propertiesParameters.setDescription(properties.getData().getDescription());
            //set building add, remove
            PropertiesBuildings buildings = new PropertiesBuildings();
            // A fresh PropertiesBuildings starts with no pending changes. It exists only when
            // arguments are present, and onLivetourClick, backAction and save all rely on it.
            propertiesParameters.setBuildings(buildings);

            if (properties.getBuildings() != null) {
                // Only the keys of the group's building map matter here; each one becomes a
                // selected entry, so the list opens with the current members marked.
                for (String key : properties.getBuildings().keySet()) {
                    BuildingFragment.selectMap.put(key, true);
                }
            }
        }
    }

    /**
     * Toggles one building. A key present in selectMap means the building is selected, so tapping
     * it unselects it and queues a removal; otherwise the tap selects it and queues an addition.
     * The building is then taken out of the opposite array, so each id sits in at most one of add
     * and remove.
     */
    public void onLivetourClick(Buildings buildings, int position) {

        // get() returning non-null is the "currently selected" test; init() and the else branch
        // only ever store true.
        if (BuildingFragment.selectMap != null && BuildingFragment.selectMap.get(buildings.getData().getObjectId()) != null) {//uncheck
            BuildingFragment.selectMap.remove(buildings.getData().getObjectId());

            boolean findRemove = false;
            if (propertiesParameters.getBuildings().getRemove() != null) {
                //check whether the remove record already includes it
                for (String uid : propertiesParameters.getBuildings().getRemove()) {
                    if (uid.equals(buildings.getData().getObjectId())) {
                        findRemove = true;
                    }
                }
            } else {
                // An empty array lets the append step below run the same way for the first removal
                // as for later ones.
                propertiesParameters.getBuildings().setRemove(new String[0]);
            }

            if (!findRemove) {
                // Arrays can't grow, so the list is copied into an array one longer and the id is
                // written to the last slot. For example, remove ["a","b"] plus "c" gives
                // ["a","b","c"].
                int countRemove = propertiesParameters.getBuildings().getRemove().length + 1;
                String[] tmpRemove = new String[countRemove];
                for (int i = 0; i < propertiesParameters.getBuildings().getRemove().length; i++) {
                    String id = propertiesParameters.getBuildings().getRemove()[i];
                    tmpRemove[i] = id;
                }

                tmpRemove[countRemove - 1] = buildings.getData().getObjectId();
                propertiesParameters.getBuildings().setRemove(tmpRemove);
            }

            //remove the same id from add array
            if (propertiesParameters.getBuildings().getAdd() != null) {
                for (String uid : propertiesParameters.getBuildings().getAdd()) {
                    if (uid.equals(buildings.getData().getObjectId())) {
                        //find same id , remove it
                        //create a new array
                        String[] tmpAdd = new String[propertiesParameters.getBuildings().getAdd().length - 1];
                        int index = 0;
                        for (String id : propertiesParameters.getBuildings().getAdd()) {
                            if (!id.equals(uid)) {
                                tmpAdd[index] = id;
                                index++;
                            }
                        }
                        propertiesParameters.getBuildings().setAdd(tmpAdd);
                        // The outer loop stops here because the add array it was iterating has
                        // just been replaced.
                        break;
                    }
                }
            }
        } else {
            // Selecting a building mirrors the uncheck branch: mark it, append it to add if it is
            // not already there, and drop it from remove.
            BuildingFragment.selectMap.put(buildings.getData().getObjectId(), true);

            boolean findAdd = false;
            if (propertiesParameters.getBuildings().getAdd() != null) {
                for (String id : propertiesParameters.getBuildings().getAdd()) {
                    if (id.equals(buildings.getData().getObjectId())) {
                        findAdd = true;
                    }
                }
            } else {
                // Starts an empty add array so the copy-and-append below works on the first
                // addition.
                propertiesParameters.getBuildings().setAdd(new String[0]);
            }

            if (!findAdd) {
                // Same grow-by-one copy as the remove side. For example, add ["x"] plus "y" gives
                // ["x","y"].
                int countAdd = propertiesParameters.getBuildings().getAdd().length + 1;
                String[] tmpAdd = new String[countAdd];

                //copy the origin data to new array

                for (int i = 0; i < propertiesParameters.getBuildings().getAdd().length; i++) {
                    String id = propertiesParameters.getBuildings().getAdd()[i];
                    tmpAdd[i] = id;
                }

                tmpAdd[countAdd - 1] = buildings.getData().getObjectId();

                propertiesParameters.getBuildings().setAdd(tmpAdd);
            }

            //find the same id from remove array
            if (propertiesParameters.getBuildings().getRemove() != null) {
                for (String uid : propertiesParameters.getBuildings().getRemove()) {
                    if (uid.equals(buildings.getData().getObjectId())) {
                        //find same id , remove it
                        //create a new array
                        String[] tmpRemove = new String[propertiesParameters.getBuildings().getRemove().length - 1];
                        int index = 0;
                        for (String id : propertiesParameters.getBuildings().getRemove()) {
                            if (!id.equals(uid)) {
                                tmpRemove[index] = id;
                                index++;
                            }
                        }
                        propertiesParameters.getBuildings().setRemove(tmpRemove);
                        break;
                    }
                }
            }
        }
        // Runs after either branch so the rows show the new selection.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backAction();
                return true;
            case R.id.done:
                // Saving sends the whole propertiesParameters, including the name and description
                // copied in init(), together with the pending add and remove arrays.
                OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());

                Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title), getContext().getString(R.string.loadding_des));

                okHttpHelper.updateProperty(properties.getData().getObjectId(), propertiesParameters, new OkHttpHelper.HttpResultListener() {
                    @Override
                    public void onResult(boolean bSuccess, String message, final Object obj) {
                        // The result is posted to the UI thread because the loading dialog, toasts
                        // and fragment switch below all touch views.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.closeLoadingDialog();
                                if (bSuccess) {
                                    ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);

                                    //update local properties
                                    PropertiesBuildings buildings = propertiesParameters.getBuildings();

                                    //buildings in properties may be null
                                    if (buildings.getRemove() != null && properties.getBuildings() != null) {
                                        //remove buildings from properties
                                        for (String rid : buildings.getRemove()) {
                                            // The break after remove() ends the scan of the key
                                            // set right after it changes, so iteration never
                                            // continues over a modified map.
                                            for (String removeId : properties.getBuildings().keySet()) {
                                                if (removeId.equals(rid)) {
                                                    properties.getBuildings().remove(removeId);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (buildings.getAdd() != null) {
                                        //buildings in properties may be null
                                        Map<String, String> buildingsMap = properties.getBuildings();
                                        if (buildingsMap == null) {
                                            buildingsMap = new HashMap<>();
                                        }

                                        //add buildings into properties
                                        for (String addId : buildings.getAdd()) {
                                            buildingsMap.put(addId, "");
                                        }

                                        properties.setBuildings(buildingsMap);
                                    }

                                    Bundle bundle = new Bundle();
                                    // The updated Properties travels in a new bundle, so
                                    // GroupDetailFragment receives the local copy with the saved
                                    // membership.
                                    bundle.putSerializable(Properties.class.getSimpleName(), properties);
                                    ((MainActivity) getContext()).switchContent(GroupEditBuildingFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false, bundle);
                                } else {


                                    // For the "adminv2" user type, a non-null ErrorResp with code
                                    // 2023, 2025 or 1025 also shows the upgrade prompt. The server
                                    // message toast below appears on every failure either way.
                                    if (obj != null && Globals.userType.equals("adminv2")) {
                                        ErrorResp errorResp = (ErrorResp) obj;
                                        if (errorResp.getCode() == 2023 || errorResp.getCode() == 2025 || errorResp.getCode() == 1025) {
                                            Utils.askAlertShow(getContext(),
                                                    getContext().getString(R.string.alert_title_remind),
                                                    getContext().getString(R.string.alert_body_ask_upgrade),
                                                    new Utils.AlertDialogCallback() {
                                                        @Override
                                                        public void alertDialogCallback() {
                                                            ((MainActivity) getContext()).openMweb();
                                                        }
                                                    });
                                        }
                                    }


                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Coming back into view rebuilds everything through setAdapter(). Because that calls
            // init() again, pending add and remove entries from before are dropped and reseeded
            // from the arguments.
            MainTabFragment.isShowFunctionButton = false;

            mainActivity.addTextToActionBar(getContext().getString(R.string.add_to_group));

            //refresh listview
            setAdapter();

        } else {
            // On hiding, the shared selection map is emptied and the function button flag restored
            // so other screens don't inherit this screen's state.
            BuildingFragment.selectMap.clear();
            MainTabFragment.isShowFunctionButton = true;

            Bundle bundle = getArguments();
            if (bundle != null) {
                // The arguments are emptied here, so the next time this fragment is shown it
                // depends on fresh Properties being put into them.
                bundle.clear();
            }

        }

    }

    @Override
    public boolean interceptBackPressed() {
        backAction();
        return true;
    }

    /**
     * Leaves for GroupDetailFragment with the same arguments bundle. If either pending array holds
     * at least one id, a discard dialog asks first and switches only on confirm.
     */
    void backAction() {
        final Bundle bundle = getArguments();

        if ((propertiesParameters.getBuildings().getAdd() != null && propertiesParameters.getBuildings().getAdd().length > 0)
                || (propertiesParameters.getBuildings().getRemove() != null && propertiesParameters.getBuildings().getRemove().length > 0)) {
            Utils.askAlertShow(getContext(),
                    getContext().getString(R.string.discardTitle),
                    getContext().getString(R.string.discardDes),
                    getContext().getString(R.string.discard),
                    getContext().getString(R.string.cancel),
                    new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            if (bundle != null) {
                                ((MainActivity) getContext()).switchContent(GroupEditBuildingFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false, bundle);
                            }
                        }
                    });
        } else {
            if (bundle != null) {
                ((MainActivity) getContext()).switchContent(GroupEditBuildingFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false, bundle);
            }
        }
    }
}
