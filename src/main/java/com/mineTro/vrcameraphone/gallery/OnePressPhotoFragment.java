/*
 * Hosts a two-tab pager of recently taken and history panorama lists and connects them to
 * OnePressViewModel. Both tabs receive the same selection callback, so a tap in either list goes
 * to the view model. The view model drives this screen through LiveData, which initObserver turns
 * into dialogs, toasts, button states and navigation on MainActivity. Picking a photo builds a
 * UnityDataModel, stores it in UnityFragment's static fields, sends it to Unity as JSON and
 * switches to UnityFragment. Back and home hand the panorama model to the fragment named by
 * getFinishToFragment.
 */
package com.mineTro.vrcameraphone.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.UnityCommandHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.unityJsonModel.UnityDataModel;
import com.mineTro.vrcameraphone.view.DialogTransparent;

import java.util.ArrayList;
import java.util.List;

public class OnePressPhotoFragment extends BackHandledFragment {
    /**
     * Holds the host activity. mainActivity is set only when that host is a MainActivity. The
     * observers, onHiddenChanged, backAction and browsePhotoByPath all call MainActivity, so this
     * fragment needs to be hosted by one.
     */
    Context mContext;
    MainActivity mainActivity;
    ImageListArrayAdapter imageListArrayAdapter;

    View mMainView;
    BaseApplication baseApplication;
    OnePressViewModel viewModel;

    ViewPager viewPager;
    TabLayout tabLayout;
    ProgressBar progressBar;
    FlexboxLayout deleteDeselectLayout;
    ConstraintLayout delete;
    ConstraintLayout deselect;
    ConstraintLayout uploadBtn;
    DialogTransparent dialogTransparent;
    /**
     * One callback object is shared by both tabs, so selection state for both lists is kept in the
     * view model rather than in either page.
     */
    ImageListArrayAdapter.AdapterSelectLogic adapterSelectLogic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        baseApplication = (BaseApplication) BaseApplication.getAppContext();
        FragmentActivity activity = getActivity();
        mContext = activity;
        if (activity!=null && activity instanceof MainActivity){
            mainActivity = (MainActivity)mContext;
        }
        // The view model is scoped to this fragment, so it outlives view recreation. Its LiveData
        // is observed against the view lifecycle in initObserver.
        viewModel = ViewModelProviders.of(this).get(OnePressViewModel.class);
        UnityFragment.switchPageFromUnity = false;
        // Without this, onCreateOptionsMenu and onOptionsItemSelected (including the toolbar home
        // button) would not be called for this fragment.
        setHasOptionsMenu(true);

        mMainView = inflater.inflate(R.layout.fragment_one_press_photo, container, false);
        dialogTransparent = new DialogTransparent(mContext, R.layout.dialog_transparent);

        // This must run after the layout is inflated, because it looks up children of mMainView
        // and attaches the delete, deselect and upload click listeners.
        findView();


        // The arguments are read here and also passed unchanged to both child pages below.
        viewModel.readBundleInfo(getArguments());

        //init
        adapterSelectLogic = new ImageListArrayAdapter.AdapterSelectLogic() {
            @Override
            public void onSelect(ImageListArrayAdapter imageArrayAdapter, int position) {
                viewModel.onSelect(imageArrayAdapter, position);
            }

            @Override
            public void onSelectRecentItem(ImageListArrayAdapter imageArrayAdapter, int position) {
                viewModel.onSelectRecentItem(imageArrayAdapter, position);
            }
        };

        // The child fragment manager nests the pages in this fragment's lifecycle instead of the
        // activity's.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        HistoryPhotoFragment historyPhotoFragment = new HistoryPhotoFragment();
        historyPhotoFragment.setArguments(getArguments());
        historyPhotoFragment.setAdapterSelectLogic(adapterSelectLogic);
        RecentlyPhotoFragment recentlyPhotoFragment = new RecentlyPhotoFragment();
        recentlyPhotoFragment.setArguments(getArguments());
        recentlyPhotoFragment.setAdapterSelectLogic(adapterSelectLogic);

        // The order of addFragment calls sets the tab order: index 0 is the recent list and index
        // 1 is the history list. The setCurrentItem(0) calls elsewhere return to the recent tab.
        adapter.addFragment(recentlyPhotoFragment, getString(R.string.gallery_recently_panorama));
        adapter.addFragment(historyPhotoFragment, getString(R.string.gallery_history_panaorama));

        viewPager.setAdapter(adapter);
        // The tab labels come from ViewPagerAdapter.getPageTitle in the order the pages were
        // added.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Globals.enterpriseColor);


        initObserver();

        return mMainView;
    }

    /**
     * Subscribes to every view model stream with the view lifecycle owner, so the callbacks stop
     * when the view is destroyed. Most of them ignore a null value.
     */
    private void initObserver() {
        viewModel.actionBarText.observe(getViewLifecycleOwner(), text ->{
            if(text != null) {
                mainActivity.addTextToActionBar(text).setActionBarElevation(0f);
            }
        });

        // Both loading streams open and close the same dialog through Utils. A false or null from
        // either one closes whatever loading dialog is showing.
        viewModel.isShowLoadingDailog.observe(getViewLifecycleOwner(), isShowLoadingDialog -> {
            if(isShowLoadingDialog!=null && isShowLoadingDialog){
                Utils.openLoadingDialog(mContext, mContext.getString(R.string.loadding_title), mContext.getString(R.string.loadding_des));
            }else{
                Utils.closeLoadingDialog();
            }
        });
        viewModel.isShowLoadingImageDailog.observe(getViewLifecycleOwner(), isShowLoadingImageDailog ->{
            if(isShowLoadingImageDailog!=null && isShowLoadingImageDailog){
                Utils.openLoadingDialog(mContext, mContext.getString(R.string.loaddialog_vrimage_title), mContext.getString(R.string.loaddialog_vrimage_msg));
            }else{
                Utils.closeLoadingDialog();
            }
        });
        // sourcePath becomes the head path and path becomes the preview path in browsePhotoByPath.
        viewModel.browsePhotoData.observe(getViewLifecycleOwner(), photoData->{
            if(photoData == null)return;
            browsePhotoByPath(photoData.sourcePath, photoData.path, photoData.isTopLogo, photoData.addType);
        });
        // A null value leaves the delete/deselect bar as it is. True shows it and false removes it
        // from layout.
        viewModel.isShowDeleteBtn.observe(getViewLifecycleOwner(), show -> {
            if(show != null){
                deleteDeselectLayout.setVisibility(show?View.VISIBLE : View.GONE);
            }
        });
        viewModel.isEnabledUploadBtn.observe(getViewLifecycleOwner(), enable -> {
            if(enable != null){
                uploadBtn.setEnabled(enable);;
            }
        });
        viewModel.showToastMsg.observe(getViewLifecycleOwner(), toastMsg->{
            if(toastMsg != null){
                mainActivity.showShortToast(toastMsg);
            }
        });
        viewModel.showLongToastMsg.observe(getViewLifecycleOwner(), toastMsg -> {
            if(toastMsg != null){
                mainActivity.showLongToast(toastMsg);
            }
        });
        // After a name is entered, the pager goes back to the recent tab. Cancel does nothing.
        viewModel.showAskNameAlert.observe(getViewLifecycleOwner(), defaultName -> Utils.askNameAlertShow(mContext, mContext.getString(R.string.naming),
                defaultName, mContext.getString(R.string.done), mContext.getString(R.string.cancel), new Utils.AlertDialogWithNameAndPublishCallback() {
                    @Override
                    public void onCancelAlert() {

                    }

                    @Override
                    public void alertDialogCallback(String fileName, boolean isPublish) {
                        viewModel.askNameAlertDialogCallback(fileName, isPublish);
                        viewPager.setCurrentItem(0);
                    }
                }));
        // The building-creation result goes straight back into the view model to be processed. The
        // fragment only bridges it across the lifecycle.
        viewModel.createBuildingLiveData.observe(getViewLifecycleOwner(), createBuildingRs -> {
            viewModel.processCreateBuildingRs(createBuildingRs);
        });
        viewModel.showFunctionDeniedAlert.observe(getViewLifecycleOwner(), titleResId -> {
            if(titleResId==null){
                return;
            }
            // The denied alert's action opens the web page through MainActivity.
            AlertHelper.showFunctionDeniedAlert(mContext, titleResId, ()-> mainActivity.openMweb());
        });
        viewModel.switchContent.observe(getViewLifecycleOwner(), fragmentName -> mainActivity.switchContent(OnePressPhotoFragment.class.getSimpleName(), fragmentName, false));
    }

    /**
     * Elevation is 10 while hidden and 0 while shown, which keeps the action bar flat against the
     * tab strip. This matches the 0f set when the action bar text arrives.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        viewModel.onHiddenChanged(hidden, getArguments(), imageListArrayAdapter);
        mainActivity.setActionBarElevation(hidden?10f : 0f);
    }

    /////menu/////
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(imageListArrayAdapter != null) {
            uploadBtn.setEnabled(imageListArrayAdapter.getListSelectPosition().size() > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While the progress bar is visible, the home press is consumed and ignored.
                if(progressBar.getVisibility()== View.VISIBLE)
                    return true;
                backAction();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean interceptBackPressed() {
        if(progressBar.getVisibility()== View.VISIBLE)
            return true;
        backAction();
        return true;
    }

    /**
     * Puts the panorama model in a bundle keyed by AddPanoramaModel's simple name. It switches to
     * the fragment named by getFinishToFragment, starts shooting with the same bundle, then resets
     * the pager so the next visit opens on the recent tab.
     */
    void backAction(){
        // This local variable shadows the field. The cast throws ClassCastException if the host is
        // not a MainActivity.
        final MainActivity mContext = (MainActivity) OnePressPhotoFragment.this.mContext;
        Bundle bundle = new Bundle();
        bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), viewModel.addPanoramaModel);
        mContext.switchContent(OnePressPhotoFragment.class.getSimpleName(), viewModel.addPanoramaModel.getFinishToFragment(), false, bundle);
        mContext.startShoot(bundle);
        viewPager.setCurrentItem(0);
    }

    void findView(){
        viewPager = mMainView.findViewById(R.id.pager);
        tabLayout = mMainView.findViewById(R.id.tabs);
        progressBar = mMainView.findViewById(R.id.progressBar3);
        deleteDeselectLayout = mMainView.findViewById(R.id.flexbox_delete);
        delete = mMainView.findViewById(R.id.delete);
        deselect = mMainView.findViewById(R.id.constraint_deselect);
        uploadBtn = mMainView.findViewById(R.id.constraint_upload);
        // Delete asks for confirmation first. Only the confirm callback reaches the view model.
        delete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.askAlertShow(mContext, mContext.getString(R.string.alert_title_deletePano), mContext.getString(R.string.alert_des_deletePano),
                                mContext.getString(R.string.delete), mContext.getString(R.string.cancel), new Utils.AlertDialogCallback() {
                                    @Override
                                    public void alertDialogCallback() {
                                        viewModel.deleteAlertDialogCallback();
                                    }
                                });
                    }
                }
        );
        deselect.setOnClickListener(v -> viewModel.deselectAll());
        // The upload click passes the adapter field as is. onCreateOptionsMenu checks the same
        // field for null before using it.
        uploadBtn.setOnClickListener(v -> viewModel.uploadAction(imageListArrayAdapter));
    }

    /**
     * Sends the chosen photo to Unity and switches to UnityFragment. When the view model's
     * browsePhotoData fires, sourcePath arrives as headPath and path arrives as previewPath.
     */
    void browsePhotoByPath(String headPath, String previewPath, boolean isTopLogo, int addType) {
        final MainActivity mContext = (MainActivity) this.mContext;

        // Unity receives a path relative to the app's files, while the absolute previewPath is
        // stored on UnityFragment.
        String imageRelativePath = FileUtils.getRelativeFilePath(previewPath);

        UnityDataModel unityDataModel = new UnityDataModel();

        unityDataModel.setTopLogo(isTopLogo);
        unityDataModel.setPath(imageRelativePath);
        unityDataModel.setProfile(UserData.profile);
        // addType 1 creates a new building, anything else appends to the current one
        if (addType == 1) {
            unityDataModel.setFlow("create");
        } else {
            unityDataModel.setFlow("append");
            // The append flow needs the current building's data from the building detail fragment
            // held by MainActivity's fragment manager, so that fragment must already have a
            // building loaded.
            unityDataModel.setBuildingsData(mContext.getmMyFragmentManager().getmBuildingDetailFragment().building.getData());
        }

        // These statics are set before the event is sent and the switch happens, so UnityFragment
        // can read them when it is shown.
        UnityFragment.previewRawPath = headPath;
        UnityFragment.previewPath = previewPath;
        UnityFragment.unityDataModel = unityDataModel;

        // The JSON is serialized with Gson. This fragment's simple name is passed along with it as
        // the back-fragment name.
        UnityCommandHelper.sendEventOnPhotoPickAndSetBackFragment(new Gson().toJson(unityDataModel), OnePressPhotoFragment.class.getSimpleName());
        mContext.resumeUnity();
        Utils.closeLoadingDialog();
        mContext.switchContent(this.getClass().getSimpleName(), UnityFragment.class.getSimpleName(), false);
    }

    public OnePressViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Keeps two parallel lists that addFragment fills together, so getItem and getPageTitle return
     * the page and title added at the same position.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }



        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * All pages are added before the adapter is given to the pager, so no notifyDataSetChanged
         * call is needed.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
