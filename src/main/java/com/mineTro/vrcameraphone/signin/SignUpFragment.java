/*
 * Email and password registration screen. onCreateView builds the form: a watcher on the email
 * field rejects restricted characters, and the sign button validates the input and calls
 * OkHttpHelper.signup with the picker's country. An icon toggles password visibility, and a text
 * view opens a hint dialog. Replies come back through a listener and are reposted to the UI
 * thread. On success the email goes to SignInFragment.updateUsername and the screen switches
 * there; an "account used" reply offers the same move through a dialog. Each time the fragment is
 * shown again, onHiddenChanged clears the fields and hides the password.
 */
package com.mineTro.vrcameraphone.signin;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hbb20.CountryCodePicker;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.users.Profile;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpFragment extends BackHandledFragment {
    /**
     * Regex character class of characters refused in the email field: comma, colon, angle
     * brackets, ! ~ # $ % ^ & = ?, backslash, pipe, slash, both quote marks and U+02BB. The four
     * backslashes in the source become one escaped backslash in the pattern.
     */
    public static String illegalTexts = "[,:<>!~#$%^&=?\\\\|/\"'\u02BB]";
    EditText mailEdit;
    EditText passwdEdit;
    CountryCodePicker ccp;
    /**
     * This value is replaced by the picker's default country in onCreateView.
     */
    String country = "US";
    ImageView displayPwd;
    /**
     * True while the password is shown as plain text; reset to false each time the fragment is
     * shown.
     */
    boolean isShowPwd = false;
    private View fragView;
    private Menu menu;
    /**
     * Email text captured before each edit, so the watcher can roll back an edit that adds a
     * restricted character.
     */
    String textBeforeChange = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as country across configuration changes.
        setRetainInstance(true);
    }

    public void onHiddenChanged(boolean hidden) {
        if (hidden == false) {
            readBundle();
            isShowPwd = false;
            displayPwd.setImageResource(R.drawable.pwd_show);
            // The toggle may have left the field as plain text, so the password variation is
            // restored here.
            passwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Only clears both fields; it runs on view creation and on every showing.
     */
    void readBundle() {
        mailEdit.setText("");
        passwdEdit.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        fragView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        mailEdit = (EditText) fragView.findViewById(R.id.mailEditText);
        passwdEdit = (EditText) fragView.findViewById(R.id.passwdEditText);
        mailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The watcher's own setText fires it again. That nested change carries the
                // earlier, accepted text, which has no restricted character, so the rollback does
                // not loop.
                textBeforeChange = mailEdit.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Recompiled on each change. find succeeds on any single restricted character
                // anywhere, so pasting "a,b" rolls the whole paste back.
                Pattern p = Pattern.compile(illegalTexts);
                Matcher m = p.matcher(charSequence);
                if (m.find()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.message_restrictString), Toast.LENGTH_SHORT).show();
                    mailEdit.setText(textBeforeChange);
                    // Moves the cursor to the end of the restored text.
                    mailEdit.setSelection(mailEdit.getText().toString().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        displayPwd = (ImageView) fragView.findViewById(R.id.displayPwd);
        Utils.setCursorColor(mailEdit);
        Utils.setCursorColor(passwdEdit);
        readBundle();
        Button signBtn = (Button) fragView.findViewById(R.id.signBtn);
        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String passwd = passwdEdit.getText().toString();
                final String email = mailEdit.getText().toString();
                // Checks run in order (empty email, empty password, then the platform email
                // pattern), and only the first failure is toasted. For example "user@" with a
                // password fails only the pattern check.
                if (email.length() == 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.errEmailEmpty), Toast.LENGTH_SHORT).show();
                } else if (passwd.length() == 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.errPasswordEmpty), Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(getContext(), getContext().getString(R.string.err_sign_mail), Toast.LENGTH_SHORT).show();
                } else {
                    final MainActivity mActivity = (MainActivity) getActivity();
                    // Opened before the request; the callback closes it on both outcomes before
                    // anything else.
                    Utils.openLoadingDialog(mActivity, mActivity.getString(R.string.loaddialog_start_sign_title),
                            mActivity.getString(R.string.loaddialog_start_sign_msg));
                    OkHttpHelper httpHelper = new OkHttpHelper(getContext());
                    // country holds the picker's current uppercase code, set at view creation or
                    // by the change listener.
                    httpHelper.signup(email, passwd, country, new OkHttpHelper.HttpResultListener() {
                        @Override
                        public void onResult(boolean bSuccess, final String message, final Object mObject) {
                            // The listener's thread is not assumed, so dialog, toast and
                            // navigation work is reposted with runOnUiThread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.closeLoadingDialog();
                                    if (bSuccess) {
                                        Profile profile = (Profile) mObject;
                                        AnalysisUtils.sendEventToAll("SignUp", "SignUpEmail", "", "", profile.getObjectId());
                                        Toast.makeText(getActivity(), mActivity.getString(R.string.sign_suc), Toast.LENGTH_LONG).show();
                                        // The email is handed to the sign-in fragment before the
                                        // switch to it.
                                        mActivity.getmMyFragmentManager().getSignInFragment().updateUsername(email);
                                        mActivity.switchContent(SignUpFragment.class.getSimpleName(), SignInFragment.class.getSimpleName(), false);
                                    } else {
                                        // This failure is recognised only by comparing the reply
                                        // text exactly with a string resource. Any other message
                                        // falls through to a plain toast.
                                        if (message.equals(mActivity.getString(R.string.alert_body_signup_account_used))) {
                                            // Confirming the dialog does what success does: it
                                            // passes the email to sign-in and switches there.
                                            Utils.askAlertShow(mActivity, "", mActivity.getString(R.string.alert_body_signup_account_used), new Utils.AlertDialogCallback() {
                                                @Override
                                                public void alertDialogCallback() {
                                                    mActivity.getmMyFragmentManager().getSignInFragment().updateUsername(email);
                                                    mActivity.switchContent(SignUpFragment.class.getSimpleName(), SignInFragment.class.getSimpleName(), false);
                                                }
                                            });
                                        } else {
                                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        displayPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag, then swaps the icon: plain text uses TYPE_CLASS_TEXT alone, and
                // hidden text adds the password variation.
                isShowPwd = !isShowPwd;
                if (isShowPwd) {
                    displayPwd.setImageResource(R.drawable.pwd_hide);
                    passwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    displayPwd.setImageResource(R.drawable.pwd_show);
                    passwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        ccp = (CountryCodePicker) fragView.findViewById(R.id.ccp);
        // The language is set before the default country, so picker names appear in the device
        // language.
        setLanguage();
        // The picker default comes from the device region and the country field takes the picker's
        // selection, so sign-up sends a country even if the user never opens the picker.
        ccp.setDefaultCountryUsingNameCode(Locale.getDefault().getCountry());
        ccp.resetToDefaultCountry();
        // Replaces the initial "US" with the region default, so a country is sent even if the
        // picker is never opened.
        country = ccp.getSelectedCountryNameCode().toUpperCase();
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                country = ccp.getSelectedCountryNameCode().toUpperCase();
            }
        });

        TextView tv = (TextView) fragView.findViewById(R.id.textView7);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.alertHintShow(getContext(), getContext().getString(R.string.login_check_title),
                        getContext().getString(R.string.login_check_message),
                        getContext().getString(R.string.confdialog_yes));
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        return fragView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // An empty menu, so this screen shows no action items.
        menuInflater.inflate(R.menu.empty, menu);
        this.menu = menu;
        showOverflowMenu(false);
    }

    public void showOverflowMenu(boolean showMenu) {
        if (this.menu == null) {
            return;
        }
    }

    @Override
    public boolean interceptBackPressed() {
        backAction();
        return true;
    }

    /**
     * Restores the app-name title, then switches to sign-in; here getClass().getSimpleName() names
     * this fragment as the one being left.
     */
    void backAction() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.addTextToActionBar(getString(R.string.app_name));
        mainActivity.switchContent(getClass().getSimpleName(), SignInFragment.class.getSimpleName(), false);
    }

    /**
     * The same language mapping as the pick-country screen: "zh" becomes Traditional for TW and
     * Simplified for other regions; ja, fr and ar map directly; other languages keep the picker
     * default.
     */
    void setLanguage() {
        String lang = Locale.getDefault().getLanguage();
        switch (lang) {
            case "zh":
                if (Locale.getDefault().getCountry().equals("TW")) {
                    ccp.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_TRADITIONAL);
                } else {
                    ccp.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_SIMPLIFIED);
                }
                break;
            case "ja":
                ccp.changeDefaultLanguage(CountryCodePicker.Language.JAPANESE);
                break;
            case "fr":
                ccp.changeDefaultLanguage(CountryCodePicker.Language.FRENCH);
                break;
            case "ar":
                ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
                break;
            default:
                break;
        }
    }
}
