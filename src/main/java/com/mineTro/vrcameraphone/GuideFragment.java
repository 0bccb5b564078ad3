package com.mineTro.vrcameraphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.signin.SignInFragment;

/**
 * The introduction shown at the first start, before the sign-in screen. Once it has been gone
 * through ("IntroSlideInit" set) the app starts on the sign-in screen.
 */
public class GuideFragment extends BackHandledFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        view.findViewById(R.id.guideStart).setOnClickListener(v -> {
            ((BaseApplication) BaseApplication.getAppContext()).setDataToDb("IntroSlideInit", "true");
            ((MainActivity) getActivity()).switchContent(GuideFragment.class.getSimpleName(),
                    SignInFragment.class.getSimpleName(), false);
        });
        return view;
    }
}
