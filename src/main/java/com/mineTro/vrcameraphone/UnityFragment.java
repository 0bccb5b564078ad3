/*
 * Shows the Unity player view owned by MainActivity.mUnityPlayer inside the app's fragment
 * navigation. The first view creation hides the action bar. Later creations show it with the
 * app-name title and enable the options menu. Pause and resume are forwarded to the shared player.
 * Back presses are sent to Unity once it is ready. When the fragment is hidden or shown,
 * fullscreen, screen orientation and the action bar are switched to match.
 */
package com.mineTro.vrcameraphone;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mineTro.vrcameraphone.helpers.UnityCommandHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.unityJsonModel.UnityDataModel;

import minetro.minetro_felix.library.BridgeActivity;

public class UnityFragment extends BackHandledFragment {
    private Activity context;

    public static UnityDataModel unityDataModel;

    public static String previewPath = "";
    public static String previewRawPath = "";
    /**
     * Set to true each time this fragment is hidden and never reset here.
     */
    public static boolean switchPageFromUnity;

    View playerView;
    /**
     * True only until the first onCreateView of this instance, which keeps the action bar hidden.
     */
    private Boolean initialFlag = true;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Unity player view is shared, so detach it from any previous parent first.
        playerView = MainActivity.mUnityPlayer.getView();
        // removeAllViews clears every child of the old parent, not only the player view, before
        // the view is returned for a new parent.
        if(playerView.getParent() != null) {
            ((ViewGroup) playerView.getParent()).removeAllViews();
        }

        if(!initialFlag){
            setHasOptionsMenu(true);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.show();
            ((MainActivity) getActivity()).addTextToActionBar(getString(R.string.app_name));

            judgeSelCatBtnShow();
        }else {
            setHasOptionsMenu(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            initialFlag = false;
        }

        // Portrait is forced on every view creation. onHiddenChanged switches to automatic
        // orientation when the fragment is shown.
        Utils.setOrientationPortrait(this.getActivity());
        return playerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is shared, so its pause and resume follow this fragment's lifecycle.
        MainActivity.mUnityPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.mUnityPlayer.resume();
    }

    @Override
    public boolean interceptBackPressed() {
        backAction();
        return true;
    }

    private void backAction() {
        if (BridgeActivity.isUnityReady()) {
            UnityCommandHelper.sendEventOnBackToNative();
        } else {
            Log.d("UnityFrag", "unity not ready, do not action");
        }
    }

    private void judgeSelCatBtnShow() {
    }

    public void showOverflowMenu( boolean bShow ){
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // When shown, the screen goes fullscreen, orientation follows the sensor and the
            // action bar is hidden. Hiding reverses all three.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Utils.setOrientationAuto(this.getActivity());
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } else {
            switchPageFromUnity = true;
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            Utils.setOrientationPortrait(this.getActivity());
        }
    }

}
