/*
 * Edits a group's name and the order of its buildings, then saves both to the server. initView()
 * reads the group's Properties from the arguments, fills the name field and binds a drag-sortable
 * list. refreshData() then fills that list with the buildings from the shared list that reference
 * this group, and sort() orders them by the index stored in MainActivity. Dragging reorders the
 * adapter through onDrop. Save sends the name plus a JSON map from building id to list position,
 * updates the local name on success and returns to GroupDetailFragment.
 */
package com.mineTro.vrcameraphone.group;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.FirebaseUIFragmentBuildingBase;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.adapters.SortingBuildingAdapter;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.ErrorResp;
import com.mineTro.vrcameraphone.model.apiParameter.PropertiesParameters;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.Properties;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupEditInfoFragment extends BackHandledFragment {
    /**
     * Static, so shared by every instance. In this class it is only written by resetEventRecord(),
     * which sets it to false each time initView() runs.
     */
    public static boolean bReorder;
    /**
     * Backing list given to the SortingBuildingAdapter; refreshData() clears and refills it in
     * place so the adapter keeps the same list.
     */
    List<Buildings> listBuildingsData = new ArrayList<>();
    DragSortListView listView;
    LayoutInflater inflater;
    SortingBuildingAdapter sortingBuildingAdapter;
    DatabaseReference mDatabase;
    EditText editName;
    Properties properties;
    MainActivity mainActivity;
    /**
     * Set in initView() to the group's object id and used by sort() as the key into MainActivity's
     * group building index map.
     */
    String objectId = "";
    /**
     * Read by backAction() to decide whether to ask before discarding; only setEdited() changes it
     * in this class.
     */
    boolean edited = false;

    /**
     * Called by DragSortListView when a dragged row is dropped. It reads the item at from, removes
     * it and inserts it at to through the adapter, then redraws.
     */
    DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Dropping a row back on its own place changes nothing, so the adapter isn't
                    // touched.
                    if (from == to) {
                        return;
                    }
                    Buildings item = sortingBuildingAdapter.getItem(from);
                    sortingBuildingAdapter.remove(from);
                    sortingBuildingAdapter.insert(item, to);
                    sortingBuildingAdapter.notifyDataSetChanged();
                }
            };


    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    void resetEventRecord() {
        bReorder = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        setTitle();
        setHasOptionsMenu(true);
        this.inflater = inflater;

        mainActivity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_group_sorting, container, false);

        listView = (DragSortListView) view.findViewById(R.id.listView);
        editName = (EditText) view.findViewById(R.id.groupEditName);

        // Runs inside onCreateView, after the list and name field are found, because initView()
        // writes to both.
        initView();
        return view;
    }

    /**
     * Rebuilds the group's building list from the shared list. A building is kept once for each
     * key in its properties map that matches the group id, ignoring case. It does nothing until
     * initView() has created the adapter and loaded Properties with data.
     */
    public void refreshData() {

        if (sortingBuildingAdapter == null) {
            return;
        }
        if (properties == null) {
            return;
        }
        if (properties.getData() == null) {
            return;
        }

        listBuildingsData.clear();

        for (Buildings b : FirebaseUIFragmentBuildingBase.listBuildings) {
            if (b.getProperties() != null) {
                for (String key : b.getProperties().keySet()) {
                    if (key.equalsIgnoreCase(properties.getData().getObjectId())) {
                        listBuildingsData.add(b);
                    }
                }
            }
        }

        // The list must be sorted before notifyDataSetChanged so the first draw already shows the
        // saved order.
        sort();

        sortingBuildingAdapter.notifyDataSetChanged();
    }

    void sort() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // The stored order for this group as building id to position; it is null when no index
        // exists for the group, and the list then keeps the shared list's order.
        final Map<String, Integer> buildingIndex = mainActivity.getGroupBuildingIndex().getGroupBuildingIndexMap().get(objectId);

        if (buildingIndex != null) {
            //sorting, buildings without index come first
            Collections.sort(listBuildingsData, new Comparator<Buildings>() {
                @Override
                public int compare(Buildings o1, Buildings o2) {
                    // An id with no stored position gets -1. For example, with a→0, b→2 and c
                    // missing, the order becomes c, a, b. Collections.sort is stable, so several
                    // unindexed buildings keep their relative order.
                    int index1 = -1;
                    if (buildingIndex.get(o1.getData().getObjectId()) != null) {
                        index1 = buildingIndex.get(o1.getData().getObjectId());
                    }

                    int index2 = -1;
                    if (buildingIndex.get(o2.getData().getObjectId()) != null) {
                        index2 = buildingIndex.get(o2.getData().getObjectId());
                    }

                    return index1 - index2;
                }
            });
        }
    }

    /**
     * Sets up the screen from the arguments and then empties them with bundle.clear(), so a later
     * onHiddenChanged sees only what a caller has put in since.
     */
    void initView() {
        resetEventRecord();
        Bundle bundle = (Bundle) getArguments();
        if (bundle != null) {
            properties = (Properties) bundle.getSerializable(Properties.class.getSimpleName());
            if (properties != null && properties.getData() != null) {
                objectId = properties.getData().getObjectId();
                editName.setText(properties.getData().getName());
                // The adapter is created only when Properties with data arrived, which is what
                // lets refreshData() and getBuildingsInfo() assume it exists.
                sortingBuildingAdapter = new SortingBuildingAdapter(listBuildingsData, getActivity());
                listView.setAdapter(sortingBuildingAdapter);

                listView.setDropListener(onDrop);
                // The controller serves as both touch listener and float view manager, so drags
                // start from the R.id.drag handle and the dragged row is drawn by the controller.
                DragSortController controller = buildController(listView);
                listView.setOnTouchListener(controller);
                listView.setFloatViewManager(controller);
                listView.setDragEnabled(true);


                refreshData();
            }
            bundle.clear();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            Bundle bundle = (Bundle) getArguments();
            if (bundle != null) {
                properties = (Properties) bundle.getSerializable(Properties.class.getSimpleName());

                // "reload" defaults to true, so a full initView() runs unless the caller put
                // false. In that case the key is removed so the next show reloads by default.
                if (bundle.getBoolean("reload", true)) {
                    initView();
                } else {
                    bundle.remove("reload");
                }
            }
            setTitle();

        } else {
            Bundle bundle = (Bundle) getArguments();
            if (bundle != null) {
                bundle.clear();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu
                , inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                backAction();
                return true;
            case R.id.save:

                String name = editName.getText().toString();

                // An empty name shows an error toast and no request is sent.
                if (name.length() == 0) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.err_add_empty), Toast.LENGTH_SHORT).show();
                } else {

                    try {
                        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Inside try because getCurrentFocus() can return null when nothing has
                        // focus; the keyboard is then simply left as it is.
                        inputMgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
                    MainActivity mainActivity = (MainActivity) getContext();

                    //get final building index data from fragment
                    List<Buildings> list = mainActivity.getmMyFragmentManager().getGroupEditInfoFragment().getBuildingsInfo();


                    PropertiesParameters propertiesParameters = new PropertiesParameters();
                    propertiesParameters.setName(editName.getText().toString());

                    //set buildingindex via building info list
                    Map<String, Integer> map = new HashMap<>();
                    // Each building's position becomes its index. For example, list [B, C, A]
                    // gives {"B":0,"C":1,"A":2}, which Gson serializes into the JSON string sent
                    // as buildingIndex.
                    for (int i = 0; i < list.size(); i++) {
                        Buildings b = list.get(i);
                        map.put(b.getData().getObjectId(), i);
                    }
                    propertiesParameters.setBuildingIndex(new Gson().toJson(map));


                    Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title), getContext().getString(R.string.loadding_des));
                    okHttpHelper.updateProperty(properties.getData().getObjectId(), propertiesParameters, new OkHttpHelper.HttpResultListener() {
                        @Override
                        public void onResult(boolean bSuccess, String message, final Object obj) {
                            // The result is posted to the UI thread because the dialog, toasts and
                            // fragment switch touch views.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.closeLoadingDialog();
                                    if (bSuccess) {
                                        //update local properties
                                        properties.getData().setName(name);
                                        ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                                        updateFinishAction();
                                    } else {


                                        // For the "adminv2" user type, a non-null ErrorResp with
                                        // code 2023, 2025 or 1025 also shows the upgrade prompt.
                                        // The server message toast below appears on every failure.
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
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Puts the updated Properties into this fragment's own arguments and passes that bundle to
     * GroupDetailFragment; the arguments must therefore be non-null here.
     */
    void updateFinishAction() {
        mainActivity.addTextToActionBar("VR Maker");

        Bundle args = getArguments();

        args.putSerializable(Properties.class.getSimpleName(), properties);

        mainActivity.switchContent(GroupEditInfoFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false, args);
    }

    List<Buildings> getBuildingsInfo() {
        return sortingBuildingAdapter.getItems();
    }

    @Override
    public boolean interceptBackPressed() {
        backAction();
        return true;
    }

    /**
     * Leaves without saving. The bundle carries the local Properties, whose name only changes
     * after a successful save, so a typed but unsaved name is not passed on.
     */
    void backAction() {
        // The discard prompt appears when the order was edited (setEdited) or the name differs
        // from the group's.
        if (edited || !editName.getText().toString().equals(properties.getData().getName())) {
            Utils.askAlertShow(getContext(),
                    getContext().getString(R.string.discardTitle),
                    getContext().getString(R.string.discardDes),
                    getContext().getString(R.string.discard),
                    getContext().getString(R.string.cancel),
                    new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {

                            Bundle bundle = new Bundle();
                            bundle.putSerializable(Properties.class.getSimpleName(), properties);

                            ((MainActivity) getActivity()).switchContent(GroupEditInfoFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false, bundle);
                        }
                    });
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable(Properties.class.getSimpleName(), properties);

            ((MainActivity) getActivity()).switchContent(GroupEditInfoFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false, bundle);
        }
    }

    void setTitle() {
        MainActivity context = (MainActivity) getContext();
        context.addTextToActionBar(context.getString(R.string.edit_livetours));
    }

    /**
     * Drags start only from the view with id R.id.drag, and the floating row gets a white
     * background.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag);
        controller.setBackgroundColor(Color.WHITE);
        return controller;
    }
}
