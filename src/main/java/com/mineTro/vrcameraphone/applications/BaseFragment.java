package com.mineTro.vrcameraphone.applications;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's plain (not back-handling) fragments, such as the gallery tabs.
 */
public class BaseFragment extends Fragment {
}
