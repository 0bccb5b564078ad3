/*
 * Shows the history tab's photos in a grid that is driven by a view model shared with the parent
 * fragment. onCreateView takes the view model from the parent and hands it the fragment arguments.
 * It sends grid taps to the view model and starts observing two LiveData values. Each emission of
 * history data builds a fresh ImageListArrayAdapter, and the empty flag switches between the grid
 * and an empty-gallery label. Every onResume asks the view model to reload the history tab.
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

public class HistoryPhotoFragment extends BaseFragment {

    /**
     * Holds the history images; hidden while the empty label is shown.
     */
    private GridView mGridView;
    private TextView tvEmpty; // this is for empty gallery

    private Context mContext;
    private OnePressViewModel viewModel;
    private ImageListArrayAdapter imageListArrayAdapter;

    /**
     * Handed to each adapter when it is built, so it must be set before the data arrives to take
     * effect.
     */
    private ImageListArrayAdapter.AdapterSelectLogic adapterSelectLogic;


    public HistoryPhotoFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        Fragment parentFragment = getParentFragment();
        // onCreateView requires the parent to be an OnePressPhotoFragment; otherwise viewModel
        // stays null when readBundleInfo is called below.
        if (parentFragment instanceof OnePressPhotoFragment) {
            viewModel = ((OnePressPhotoFragment) parentFragment).getViewModel();
        }

        View rootView = inflater.inflate(R.layout.fragment_history_photo, container, false);
        mGridView = rootView.findViewById(R.id.mGridView);
        tvEmpty = rootView.findViewById(R.id.galleryEmpty);

        viewModel.readBundleInfo(getArguments());

        mGridView.setOnItemClickListener((adapterView, view, position, id) -> {
            viewModel.onItemClick(OnePressViewModel.Tab.HISTORY, position);
        });

        initObserver();

        return rootView;
    }

    private void initObserver() {
        viewModel.imageArrayAdapterHistoryData.observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                // A new adapter is created on each emission, so selection lists held by an earlier
                // adapter are not carried over.
                imageListArrayAdapter = new ImageListArrayAdapter(mContext, data.imageRowList, data.panoLimit, adapterSelectLogic);
                imageListArrayAdapter.setAdapterTab(OnePressViewModel.Tab.HISTORY);
                mGridView.setAdapter(imageListArrayAdapter);
            }
        });

        viewModel.isHistoryEmpty.observe(getViewLifecycleOwner(), isEmpty -> {
            // A null flag counts as not empty, so the grid is shown and the label hidden.
            tvEmpty.setVisibility(isEmpty != null && isEmpty ? View.VISIBLE : View.GONE);
            mGridView.setVisibility(isEmpty != null && isEmpty ? View.GONE : View.VISIBLE);
        });
    }


    /**
     * Changes only the field; an adapter that was already built keeps the logic it was given.
     */
    public void setAdapterSelectLogic(ImageListArrayAdapter.AdapterSelectLogic adapterSelectLogic) {
        this.adapterSelectLogic = adapterSelectLogic;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreateView, so the observers above
        // are already attached when the reload publishes.
        viewModel.reload(OnePressViewModel.Tab.HISTORY);
    }
}
