package com.mineTro.vrcameraphone;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mineTro.vrcameraphone.helpers.FragmentBackHandler;
import com.mineTro.vrcameraphone.utils.SettingPrefs;

/**
 * A screen that gets the back key first: MainActivity's back handling asks the visible screen
 * through interceptBackPressed before it goes back itself.
 */
public abstract class BackHandledFragment extends Fragment implements FragmentBackHandler {
    protected SettingPrefs prefs;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        prefs = new SettingPrefs(context.getApplicationContext());
    }

    /** Returns true when the screen handled the back key itself; by default it leaves it to the activity. */
    public boolean interceptBackPressed() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return interceptBackPressed();
    }
}
