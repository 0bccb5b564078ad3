/*
 * Shows an intro screen before the Panono login, hosted in ShootActivity. It takes an
 * AddPanoramaModel from its arguments. On "next" it may record the "don't show again" choice, then
 * switches to PanonoConnectFragment with the same model. The close button, the back key and the
 * home item all defer to ShootActivity.backAction.
 */
package com.mineTro.vrcameraphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.shoot.ShootActivity;

public class PanonoLaunchFragment extends BackHandledFragment {
    
    View mMainView;
    CheckBox dontShowAgain;
    TextView next, close;
    /**
     * Filled from the arguments by readBundleInfo and handed on to PanonoConnectFragment in
     * next().
     */
    AddPanoramaModel addPanoramaModel;

    BaseApplication appContext;

    MainActivity mainActivity;

    public PanonoLaunchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        appContext = (BaseApplication) BaseApplication.getAppContext();

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_panono_launch, container, false);
        dontShowAgain = mMainView.findViewById(R.id.skip);
        dontShowAgain = mMainView.findViewById(R.id.skip);
        close = mMainView.findViewById(R.id.close);
        next = mMainView.findViewById(R.id.next);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        // Reads the arguments as soon as the view exists; onHiddenChanged repeats this when the
        // fragment is shown again.
        readBundleInfo();

        return mMainView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            readBundleInfo();
        }
    }

    /**
     * Keeps the previous model if the bundle has none, and clears the bundle so the same arguments
     * are not read twice.
     */
    void readBundleInfo() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            AddPanoramaModel model = (AddPanoramaModel) bundle.getSerializable(AddPanoramaModel.class.getSimpleName());
            if (model != null) {
                addPanoramaModel = model;
            }
            bundle.clear();
        }
    }

    @Override
    public boolean interceptBackPressed() {
        backAction();
        // Returning true stops the host's default back handling after backAction runs.
        return true;
    }


    void backAction() {
        ShootActivity shootActivity = (ShootActivity) getActivity();
        shootActivity.backAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.next:
                next();
                return true;
            case android.R.id.home:
                backAction();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.panono_launch, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    void next() {
        ShootActivity shootActivity = (ShootActivity) getActivity();

        // Only ever writes "true"; leaving the box unchecked does not reset an earlier "true" in
        // the database.
        if (dontShowAgain.isChecked()) {
            appContext.setDataToDb("skipPanonoDialog", "true");
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), addPanoramaModel);
        // This fragment's class name is passed as the source tag and PanonoConnectFragment's name
        // as the target, and the model goes in the bundle.
        shootActivity.switchContent(PanonoLaunchFragment.class.getSimpleName(), PanonoConnectFragment.class.getSimpleName(), bundle);
    }


}
