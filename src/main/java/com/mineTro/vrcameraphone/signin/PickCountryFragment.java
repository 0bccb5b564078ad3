/*
 * Completes a sign-up for a third-party account by greeting the user and asking for a country. The
 * account arrives as a Serializable argument keyed by ThirdPartyAccount's simple class name.
 * initValue shows the account's name and profile photo and seeds countryCode from the device
 * region, and the picker listener keeps that code current. The done menu item runs signup, which
 * sends the account and country through OkHttpHelper. On the UI thread it then switches back to
 * SignInFragment and hands the result to that fragment's loginFinishLogic. Going back instead logs
 * the sign-in fragment out before switching.
 */
package com.mineTro.vrcameraphone.signin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.hbb20.CountryCodePicker;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.LoginJsonResp;
import com.mineTro.vrcameraphone.model.ThirdPartyAccount;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;

import java.util.Locale;

public class PickCountryFragment extends BackHandledFragment {
    CountryCodePicker countryCodePicker;
    /**
     * Uppercase name code of the chosen country, e.g. "TW"; it stays empty until initValue runs
     * with an account.
     */
    String countryCode = "";
    TextView tvHi;
    ImageView profileIcon;
    /**
     * Refreshed from getContext on every create and show, so it follows the current host activity.
     */
    MainActivity mainActivity;
    /**
     * Stays null when the fragment has no arguments; initValue then does nothing.
     */
    ThirdPartyAccount thirdPartyAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not run and the done button would never appear.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pick_country, container, false);
        tvHi = v.findViewById(R.id.tvHi);
        profileIcon = v.findViewById(R.id.profileIcon);
        countryCodePicker = (CountryCodePicker) v.findViewById(R.id.ccp);
        // The picker language is set before any default country is chosen, so country names appear
        // in the device language.
        setLanguage();

        Bundle bundle = getArguments();
        if (bundle != null) {
            thirdPartyAccount = (ThirdPartyAccount) bundle.getSerializable(ThirdPartyAccount.class.getSimpleName());
            // initValue writes to tvHi, profileIcon and countryCodePicker, so it can run only
            // after all three lookups.
            initValue();
        }

        mainActivity = (MainActivity) getContext();
        mainActivity.addTextToActionBar(getContext().getString(R.string.create_account));
        return v;
    }

    @Override
    public boolean interceptBackPressed() {
        backAction();
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            mainActivity = (MainActivity) getContext();
            mainActivity.addTextToActionBar(getContext().getString(R.string.create_account));
            // Shown again for another third-party account: that account is the one to sign up.
            if (getArguments() != null) {
                thirdPartyAccount = (ThirdPartyAccount) getArguments().getSerializable(ThirdPartyAccount.class.getSimpleName());
                initValue();
            }
        } else {
            mainActivity = (MainActivity) getContext();
            // While hidden, the title is set to a literal string rather than a string resource.
            mainActivity.addTextToActionBar("VR Maker");
        }
    }

    void initValue() {
        if (thirdPartyAccount != null) {
            // The greeting joins a literal "Hi, " with the account name, so the prefix is not
            // localized.
            tvHi.setText("Hi, " + thirdPartyAccount.getName());
            Glide.with(getContext())
                    .load(thirdPartyAccount.getProfileUrl())
                    .apply(new RequestOptions().circleCrop().centerCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(profileIcon);
            // The default country comes from the device region, e.g. "TW". countryCode takes the
            // picker's selection, so sign-up has a value even if the picker is never touched.
            countryCodePicker.setDefaultCountryUsingNameCode(Locale.getDefault().getCountry());
            countryCodePicker.resetToDefaultCountry();
            countryCode = countryCodePicker.getSelectedCountryNameCode().toUpperCase();
            countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                @Override
                public void onCountrySelected() {
                    countryCode = countryCodePicker.getSelectedCountryNameCode().toUpperCase();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backAction();
                return true;
            case R.id.done:
                // signup sends whatever countryCode holds at that moment: the region default from
                // initValue, or the user's latest pick.
                signup();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void signup() {
        // Taken before the request so the callback can post to this activity's UI thread.
        MainActivity mActivity = (MainActivity) getContext();
        OkHttpHelper httpHelper = new OkHttpHelper(getContext());
        // Opened before the request so progress shows while the sign-up call runs.
        Utils.openLoadingDialog(getContext(),
                getContext().getString(R.string.loaddialog_login_title),
                getContext().getString(R.string.loaddialog_login_msg));
        httpHelper.signupForThirdParty(thirdPartyAccount, countryCode, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(boolean bSuccess, String message, Object mObject) {
                // The listener's thread is not assumed, so all UI work is reposted with
                // runOnUiThread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast runs on both outcomes. Whatever object arrives is later passed
                        // to loginFinishLogic together with the success flag.
                        LoginJsonResp loginJsonResp = (LoginJsonResp) mObject;
                        if (bSuccess) {
                            // Analytics events are sent only for the "facebook" and "google"
                            // types; any other type succeeds without an event.
                            if (thirdPartyAccount.getType().equals("facebook")) {
                                AnalysisUtils.sendEventToAll("SignUp", "SignUpFBSuccessful", "", "", loginJsonResp.getObjectId());
                            } else if (thirdPartyAccount.getType().equals("google")) {
                                AnalysisUtils.sendEventToAll("SignUp", "SignUpGoogleSuccessful", "", "", loginJsonResp.getObjectId());
                            }
                        }
                        // Navigation runs on both success and failure; loginFinishLogic in the
                        // sign-in fragment then acts on the flag, message and response.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.switchContent(PickCountryFragment.class.getSimpleName(), SignInFragment.class.getSimpleName(), false);
                        SignInFragment signInFragment = mainActivity.getmMyFragmentManager().getSignInFragment();
                        signInFragment.loginFinishLogic(thirdPartyAccount.getType(), bSuccess, message, loginJsonResp);
                    }
                });
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    void backAction() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Backing out abandons the third-party sign-up, so the sign-in fragment is logged out
            // before the switch. The null check skips both steps if the fragment has already
            // detached.
            mainActivity.getmMyFragmentManager().getSignInFragment().logout();
            mainActivity.switchContent(getClass().getSimpleName(), SignInFragment.class.getSimpleName(), false);
        }
    }

    /**
     * Maps the device language to a picker language. Only Chinese, Japanese, French and Arabic are
     * mapped. "zh" is split by region: TW gets Traditional, every other region Simplified. Any
     * other language leaves the picker's own default.
     */
    void setLanguage() {
        String lang = Locale.getDefault().getLanguage();
        switch (lang) {
            case "zh":
                if (Locale.getDefault().getCountry().equals("TW")) {
                    countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_TRADITIONAL);
                } else {
                    countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_SIMPLIFIED);
                }
                break;
            case "ja":
                countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.JAPANESE);
                break;
            case "fr":
                countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.FRENCH);
                break;
            case "ar":
                countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
                break;
            default:
                break;
        }
    }
}
