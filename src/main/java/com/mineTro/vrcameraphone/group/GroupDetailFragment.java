/*
 * Shows one group of buildings (a Properties object passed in the fragment arguments) as a list
 * under a header that carries the group's name, and offers sharing, editing and deleting of that
 * group. onCreateView binds the views and calls initView, which reads the group, builds the
 * adapter over listBuildingsData and calls refreshData. refreshData filters the shared building
 * list down to this group's members and orders them by the index that MainActivity keeps. initView
 * also attaches a Firebase listener on properties/<objectId> that keeps the group's buildings map,
 * data and header title current. Every move to another screen goes through
 * MainActivity.switchContent, and showing the fragment again reruns initView.
 */
package com.mineTro.vrcameraphone.group;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.FirebaseUIFragmentBuildingBase;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.adapters.BuildingInGroupAdapter;
import com.mineTro.vrcameraphone.building.BuildingDetailFragment;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.PermissionHelper;
import com.mineTro.vrcameraphone.helpers.ShareBroadcastReceiver;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.BuildingFragment;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.ErrorResp;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.Properties;
import com.mineTro.vrcameraphone.model.firebase.PropertiesData;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GroupDetailFragment extends BackHandledFragment {
    /**
     * Rows shown by the adapter. The adapter gets this very list in initView, so refreshData can
     * clear and refill it in place and then call notifyDataSetChanged.
     */
    List<Buildings> listBuildingsData = new ArrayList<>();

    BuildingInGroupAdapter mAdapter;
    Properties properties;
    ListView listView;
    MainActivity context;
    RelativeLayout emptyView;
    /**
     * Object id of the shown group, copied from properties in initView. It is the key for the sort
     * index, the share URLs and the delete call.
     */
    String objectId = "";
    TextView addIcon;
    TextView title;
    View listviewHeader;
    LayoutInflater inflater;
    /**
     * Set only while handling the share item, to the first building key of the group. An empty
     * value there means the group has nothing to share.
     */
    String buildingId = "";
    DatabaseReference mDatabase;
    /**
     * The reference and the listener are kept as a pair so that the same listener can be detached
     * again in initView and onDestroyView.
     */
    DatabaseReference groupQuery;
    ValueEventListener groupListener;

    public GroupDetailFragment() {
    }

    /**
     * Rebuilds the rows from FirebaseUIFragmentBuildingBase.listBuildings, which other code owns.
     * A building is kept when one of the keys of its properties map equals this group's object id,
     * ignoring case. It returns early until initView has made the adapter and set properties.
     */
    public void refreshData() {
        if (null == mAdapter || null == properties) return;
        if (null == properties.getData()) return;
        listBuildingsData.clear();

        for (Buildings buildings : FirebaseUIFragmentBuildingBase.listBuildings) {
            if (null != buildings.getProperties()) {
                for (String objectId : buildings.getProperties().keySet()) {
                    if (objectId.equalsIgnoreCase(properties.getData().getObjectId())) {
                        listBuildingsData.add(buildings);
                    }
                }
            }
        }
        // Sorting runs before notifyDataSetChanged so the list is drawn only once, already in its
        // final order.
        sort();
        mAdapter.notifyDataSetChanged();
        // The empty view is worked out from the filtered rows, replacing the first guess initView
        // made from the group's own buildings map.
        if (0 == listBuildingsData.size()) {
            setEmptyViewVisible(true);
        } else {
            setEmptyViewVisible(false);
        }
    }

    /**
     * Orders the rows by the per-group position map that MainActivity holds, looked up by
     * objectId. When the group has no entry in that map, the rows keep the order in which
     * refreshData found them.
     */
    void sort() {
        MainActivity activity = (MainActivity) getActivity();
        final Map<String, Integer> buildingIndex = activity.getGroupBuildingIndex().getGroupBuildingIndexMap().get(objectId);
        if (null != buildingIndex) {
            Collections.sort(listBuildingsData, new Comparator<Buildings>() {
                @Override
                public int compare(Buildings buildings, Buildings buildings1) {
                    // A building missing from the position map gets -1, so it sorts ahead of every
                    // indexed one. For example, with positions a=2 and b=0 and c absent, the order
                    // becomes c(-1), b(0), a(2).
                    int r1 = buildingIndex.get(buildings.getData().getObjectId()) != null ? buildingIndex.get(buildings.getData().getObjectId()) : -1;
                    int r2 = buildingIndex.get(buildings1.getData().getObjectId()) != null ? buildingIndex.get(buildings1.getData().getObjectId()) : -1;
                    return r1 - r2;
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The database root is taken before initView, because initView builds the group listener
        // from it.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        setTitle();
        setHasOptionsMenu(true);
        this.inflater = inflater;
        // The host is cast to MainActivity once here. The item click handler uses this reference
        // for navigation.
        context = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_group_detail, container, false);
        listView = view.findViewById(R.id.listView);
        emptyView = view.findViewById(R.id.emptyView);
        addIcon = view.findViewById(R.id.textView15);
        initView();
        return view;
    }

    /**
     * Runs on first creation and again each time the fragment is shown, so each step here has to
     * tolerate running again on the same views.
     */
    void initView() {
        // The header from an earlier run is removed before a new one is inflated. Without this,
        // each time the fragment is shown again another title header would pile up above the list.
        if (listviewHeader != null) {
            listView.removeHeaderView(listviewHeader);
        }
        this.listviewHeader = inflater.inflate(R.layout.header_list_buildings, null, false);
        // Tints the add icon with the enterprise colour stored in Globals.
        addIcon.setBackground(Utils.changeDrawableColor(getActivity(), R.drawable.icon_add, Globals.enterpriseColor));
        title = listviewHeader.findViewById(R.id.title);

        Bundle args = getArguments();
        if (args != null) {
            // The group is stored under the simple class name of Properties, which is the same key
            // the other screens use when they pass it on. When the arguments hold no group, the
            // one already in properties is kept.
            Properties argProperties = (Properties) args.getSerializable(Properties.class.getSimpleName());
            if (null != argProperties) properties = argProperties;
            objectId = properties.getData().getObjectId();
            listView.addHeaderView(listviewHeader);
            // Tapping the empty view opens the building editor for this group, unless
            // PermissionHelper reports the account as expired. In that case a denial alert is
            // shown instead, and its callback opens the web page through openMweb.
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PermissionHelper.isExpired()) {
                        AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {
                                ((MainActivity) getActivity()).openMweb();
                            }
                        });
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(Properties.class.getSimpleName(), properties);
                    ((MainActivity) getContext()).switchContent(GroupDetailFragment.class.getSimpleName(), GroupEditBuildingFragment.class.getSimpleName(), false, bundle);
                }
            });
            // First guess of the empty state, based on the group's own buildings map. refreshData
            // below replaces it with the result of the actual filter.
            if (null != properties.getBuildings() && properties.getBuildings().size() > 0) {
                setEmptyViewVisible(false);
            } else {
                setEmptyViewVisible(true);
            }

            if (null != properties && null != properties.getData()) {
                title.setText(properties.getData().getName());
                mAdapter = new BuildingInGroupAdapter(listBuildingsData, getContext());
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // Position 0 is the header view, so list rows are shifted by one. For
                        // example, position 1 maps to listBuildingsData.get(0). A tap on the
                        // header itself does nothing.
                        if (position > 0 && position <= listBuildingsData.size()) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(Buildings.class.getSimpleName(), listBuildingsData.get(position - 1));
                            bundle.putSerializable(Properties.class.getSimpleName(), properties);
                            // Besides the building and the group, the detail screen receives the
                            // group id, the name of this fragment and an edit-for-group flag.
                            bundle.putString("objectId", objectId);
                            bundle.putString("fromFragment", GroupDetailFragment.class.getSimpleName());
                            bundle.putBoolean("isEditForGroup", true);
                            context.switchContent(GroupDetailFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false, bundle);
                        }
                    }
                });
                refreshData();
                // Live listener on this group's node. Each change rewrites the cached buildings
                // and data and retitles the header. The listener of the group shown before is
                // removed first.
                if (groupListener != null) groupQuery.removeEventListener(groupListener);
                groupQuery = mDatabase.child("properties/" + properties.getData().getObjectId());
                groupListener = groupQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        updateData(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) { }
                });
            }
            // Emptying the arguments means that a later initView finds no Properties in them and
            // keeps using the group already held in properties.
            args.clear();
        }
    }

    /**
     * Copies only the "Buildings" and "data" children of the snapshot into properties and ignores
     * any other child. It then retitles the header. It does not rebuild the list rows.
     */
    void updateData(DataSnapshot dataSnapshot) {
        for (DataSnapshot data : dataSnapshot.getChildren()) {
            if ("Buildings".equals(data.getKey())) {
                // The value is passed as an untyped Map, as the Firebase snapshot gives it, with
                // no conversion to model objects.
                properties.setBuildings((Map) data.getValue());
            }

            if ("data".equals(data.getKey())) {
                properties.setData(data.getValue(PropertiesData.class));
            }
        }
        title.setText(properties.getData().getName());

    }

    /**
     * Public entry point that simply delegates to refreshData.
     */
    public void refresh() {
        refreshData();
    }

    void setEmptyViewVisible(boolean bShow) {
        if (bShow) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean bHidden) {
        // Being shown again reruns initView and clears the action bar text. Being hidden puts the
        // default action bar text back.
        if (!bHidden) {
            initView();
            setTitle();
        } else {
            resetTitle();

        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener here stops snapshots from reaching a destroyed view. Clearing the
        // field afterwards keeps initView from trying to detach the same listener a second time.
        if (groupListener != null) groupQuery.removeEventListener(groupListener);
        groupListener = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The options menu holds the share, more and home actions that are handled below.
        inflater.inflate(R.menu.buildings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // Each share path needs the network, so the check runs before any sheet is shown.
                if(!Utils.haveInternet(getContext())){
                    Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                    return true;
                }
                buildingId = "";
                // Only the first key in the map's iteration order is needed, because the loop
                // serves solely to tell an empty group from a group that has buildings.
                if(properties.getBuildings()!=null)
                    for(String id:properties.getBuildings().keySet()){
                        buildingId = id;
                        break;
                    }

                if(buildingId.equals("")){
                    Toast.makeText(getContext(), getContext().getString(R.string.cant_share_empty_group), Toast.LENGTH_SHORT).show();
                    return true;
                }

                new com.kennyc.bottomsheet.BottomSheet.Builder(getContext())
                        .setSheet(R.menu.share_option_without_facebook)
                        .setListener(new BottomSheetListener() {
                            @Override
                            public void onSheetShown() {
                            }

                            @Override
                            public void onSheetItemSelected(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.share_link:
                                        // The link is the viewer URL with the group id as its
                                        // "group" query parameter.
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, Globals.VIEWER_URL + "?group=" + objectId);

                                        Intent share = null;
                                        // The three-argument createChooser, which accepts an
                                        // IntentSender, exists from API 22 onwards. Through it the
                                        // chooser broadcasts to ShareBroadcastReceiver, carrying
                                        // "Group" and the object id, once a target has been
                                        // picked. Older versions get the plain chooser.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                            Intent intent = new Intent(context, ShareBroadcastReceiver.class);
                                            intent.putExtra(Intent.EXTRA_TITLE, "Group");
                                            intent.putExtra(Intent.EXTRA_TEXT, objectId);
                                            // Request code 0 with FLAG_CANCEL_CURRENT makes each
                                            // share cancel any earlier pending broadcast of the
                                            // same form and replace it.
                                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                            share = Intent.createChooser(sendIntent, getContext().getString(R.string.share_type_link), pendingIntent.getIntentSender());
                                        } else {
                                            share = Intent.createChooser(sendIntent, getContext().getString(R.string.share_type_link));
                                        }
                                        getContext().startActivity(share);
                                        AnalysisUtils.sendEventToAll("Share", "Link");
                                        break;

                                    case R.id.share_qrcode:
                                        String qrCodeURL = Globals.VIEWER_URL + "?group=" + objectId;
                                        // The QR payload is the same viewer URL as the link. It is
                                        // encoded as UTF-8 with the highest error correction
                                        // level, H.
                                        Map<EncodeHintType, Object> DEFAULT_HINTS = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                                        DEFAULT_HINTS.put(EncodeHintType.CHARACTER_SET, "UTF-8");

                                        MultiFormatWriter writer = new MultiFormatWriter();
                                        try {
                                            DEFAULT_HINTS.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

                                            // The matrix is requested at 150 by 150, which is the
                                            // same size as the bitmap below. That lets every
                                            // bitmap pixel read straight from encode.get(x, y).
                                            BitMatrix encode = writer.encode(qrCodeURL, BarcodeFormat.QR_CODE, 150, 150, DEFAULT_HINTS);

                                            int width = 150;
                                            int height = 150;
                                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                            for (int i = 0; i < height; i++) {
                                                for (int j = 0; j < width; j++) {
                                                    // A set module becomes an opaque black pixel and an
                                                    // unset one an opaque white pixel.
                                                    if (encode.get(j, i)) {
                                                        bmp.setPixel(j, i, 0xFF000000);
                                                    } else {
                                                        bmp.setPixel(j, i, 0xFFFFFFFF);
                                                    }
                                                }
                                            }
                                            String path = BuildingFragment.saveImage(bmp);
                                            // When saving the image fails, the flow stops with a
                                            // toast and no share sheet is opened.
                                            if (path == null) {
                                                Toast.makeText(getContext(), getContext().getString(R.string.post_share_fail), Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                            File file = new File(path);
                                            Intent sendIntentImage = new Intent(Intent.ACTION_SEND);
                                            sendIntentImage.setType("image/jpeg");

                                            // The file is shared through a FileProvider content
                                            // URI rather than a file path. The authority string
                                            // has to match the provider declared in the app
                                            // manifest.
                                            Uri contentUri = FileProvider.getUriForFile(getContext(), "com.mineTro.vrcameraphone.fileprovider", file);
                                            sendIntentImage.putExtra(Intent.EXTRA_STREAM, contentUri);
                                            getContext().startActivity(Intent.createChooser(sendIntentImage, getContext().getString(R.string.share_type_qrcode)));

                                        } catch (WriterException e) {
                                            e.printStackTrace();
                                        }
                                        AnalysisUtils.sendEventToAll("Share", "QRcode");
                                        break;
                                }
                            }

                            @Override
                            public void onSheetDismissed(int which) {
                            }
                        })
                        .show();

                return true;
            case R.id.more:
                // Every action in the edit sheet needs the network, so the check runs before the
                // sheet opens.
                if (!Utils.haveInternet(getContext())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                    return true;
                }

                new com.kennyc.bottomsheet.BottomSheet.Builder(getContext())
                        .setSheet(R.menu.edit_group)
                        .setListener(new BottomSheetListener() {
                            @Override
                            public void onSheetShown() {
                            }

                            @Override
                            public void onSheetItemSelected(MenuItem item) {
                                // The expiry check runs before the switch, so it covers every
                                // entry of the edit sheet.
                                if (PermissionHelper.isExpired()) {
                                    AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                                        @Override
                                        public void alertDialogCallback() {
                                            ((MainActivity) getActivity()).openMweb();
                                        }
                                    });
                                    return;
                                }
                                MainActivity mainActivity = (MainActivity) getContext();
                                Bundle bundle = new Bundle();
                                switch (item.getItemId()) {
                                    case R.id.edit_group_info:
                                        AnalysisUtils.sendEventToAll("EditGroup", "FlowStart");
                                        // The edit-info screen is told it has no unsaved changes
                                        // before it opens for this group.
                                        mainActivity.getmMyFragmentManager().getGroupEditInfoFragment().setEdited(false);
                                        bundle.putSerializable(Properties.class.getSimpleName(), properties);
                                        mainActivity.switchContent(GroupDetailFragment.class.getSimpleName(), GroupEditInfoFragment.class.getSimpleName(), false, bundle);
                                        break;

                                    case R.id.edit_livetours:
                                        bundle.putSerializable(Properties.class.getSimpleName(), properties);
                                        mainActivity.switchContent(GroupDetailFragment.class.getSimpleName(), GroupEditBuildingFragment.class.getSimpleName(), false, bundle);
                                        break;

                                    case R.id.delete:
                                        // Deletion only starts after the user confirms. A loading
                                        // dialog stays open until the server answers.
                                        Utils.askAlertShow(getContext(), "", getContext().getString(R.string.delete_confirm_this_group), getContext().getString(R.string.delete), getContext().getString(R.string.cancel), new Utils.AlertDialogCallback() {
                                            @Override
                                            public void alertDialogCallback() {
                                                OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
                                                Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title), getContext().getString(R.string.loadding_des));
                                                // The group id is sent as a one-element array. The
                                                // result is handled inside runOnUiThread because it
                                                // closes a dialog, shows toasts and navigates.
                                                okHttpHelper.deleteGroup(new String[]{objectId}, new OkHttpHelper.HttpResultListener() {
                                                    @Override
                                                    public void onResult(boolean isSuccess, String message, Object data) {
                                                        mainActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Utils.closeLoadingDialog();
                                                                if (isSuccess) {
                                                                    ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                                                                    // Once the group is deleted, the user is taken to
                                                                    // the main tab.
                                                                    mainActivity.switchContent(GroupDetailFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
                                                                } else {
                                                                    // Only for user type "adminv2", and only for the
                                                                    // three error codes listed, is the upgrade prompt
                                                                    // shown, and it leads to openMweb. The server
                                                                    // message is shown as a toast in every failure case.
                                                                    if (data != null && Globals.userType.equals("adminv2")) {
                                                                        ErrorResp errorResp = (ErrorResp) data;
                                                                        if ((errorResp.getCode() == 2023 || errorResp.getCode() == 2025 || errorResp.getCode() == 1025) && Globals.userType.equals("adminv2")) {
                                                                            Utils.askAlertShow(getContext(), getContext().getString(R.string.alert_title_remind), getContext().getString(R.string.alert_body_ask_upgrade), new Utils.AlertDialogCallback() {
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
                                        });
                                        break;
                                }
                            }

                            @Override
                            public void onSheetDismissed(int which) {
                            }
                        })
                        .show();
                return true;
            case android.R.id.home:
                // The home button takes the same path as the back key.
                backAction();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean interceptBackPressed() {
        backAction();
        return true;
    }

    void backAction() {
        ((MainActivity) getActivity()).switchContent(GroupDetailFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);

    }

    /**
     * An empty string is put in the action bar while this screen is shown, because the group name
     * appears in the list header instead.
     */
    void setTitle() {
        ((MainActivity) getContext()).addTextToActionBar("");
    }

    void resetTitle() {
        ((MainActivity) getContext()).addTextToActionBar("VR Maker");
    }
}
