/*
 * Shows the TEMP tab's grid of images using the OnePressViewModel held by the parent
 * OnePressPhotoFragment. Observers build a new adapter whenever the view model sends data and swap
 * between the grid and the empty-state text. Each time the fragment resumes it reloads the tab and
 * selects everything, and each time it stops it clears the selection. setAdapterSelectLogic has to
 * be called before data arrives, because its value is handed to each new adapter.
 */
package com.mineTro.vrcameraphone.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.applications.BaseFragment;

public class RecentlyPhotoFragment extends BaseFragment {

    private GridView mGridView;
    private TextView tvEmpty;
    private ImageListArrayAdapter imageListArrayAdapter;
    private ImageListArrayAdapter.AdapterSelectLogic adapterSelectLogic;

    private Context mContext;
    private OnePressViewModel viewModel;

    public RecentlyPhotoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // The view model is taken from the parent only when the parent is an
        // OnePressPhotoFragment, so the tabs share one state. initObserver and readBundleInfo need
        // that view model.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof OnePressPhotoFragment){
            viewModel = ((OnePressPhotoFragment) parentFragment).getViewModel();
        }
        View v = inflater.inflate(R.layout.fragment_recently_photo, container, false);
        mGridView = (GridView) v.findViewById(R.id.mGridView);
        tvEmpty = (TextView) v.findViewById(R.id.galleryEmpty);

        initObserver();
        viewModel.readBundleInfo(getArguments());

        mGridView.setOnItemClickListener((parent, v1, position, id) -> viewModel.onItemClick(OnePressViewModel.Tab.TEMP, position));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.reload(OnePressViewModel.Tab.TEMP);
        viewModel.autoSelectAll(imageListArrayAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.clearSelect();
    }

    private void initObserver() {
        // Each data emission replaces the adapter, and the select logic stored at that moment is
        // what the new adapter receives.
        viewModel.imageArrayAdapterTempData.observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                imageListArrayAdapter = new ImageListArrayAdapter(mContext, data.imageRowList, data.panoLimit, adapterSelectLogic);
                imageListArrayAdapter.setAdapterTab(OnePressViewModel.Tab.TEMP);
                mGridView.setAdapter(imageListArrayAdapter);
            }
        });
        viewModel.isTempEmpty.observe(getViewLifecycleOwner(), emptyState -> {
            // A null state counts as not empty, so the grid stays visible.
            tvEmpty.setVisibility(emptyState != null && emptyState ? View.VISIBLE : View.GONE);
            mGridView.setVisibility(emptyState != null && emptyState ? View.GONE : View.VISIBLE);
        });
    }

    public void setAdapterSelectLogic(ImageListArrayAdapter.AdapterSelectLogic adapterSelectLogic) {
        this.adapterSelectLogic = adapterSelectLogic;
    }
}
