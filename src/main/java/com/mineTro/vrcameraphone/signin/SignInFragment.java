/*
 * Runs the sign-in screen: login with account and password, automatic login from a stored session
 * token or saved provider, and third-party login through Facebook or Google. Account and token
 * logins go through loginAction. The server reply is screened by the block checks and passed to
 * loginFinishLogic, which stores session data and calls getProfileData. Third-party logins build a
 * ThirdPartyAccount and go through checkTokenForThirdPartyAccountExist, which either starts
 * sign-up via country picking or calls getProfileData. Once the profile arrives, getFirebaseAuth
 * signs into Firebase with a custom token and attaches realtime listeners on the profile and then
 * its plan; the plan listener sets isProfileDataReady, which the enterprise deep-link path polls
 * before it switches to shooting. Network callbacks are posted to the UI thread before they touch
 * views.
 */
package com.mineTro.vrcameraphone.signin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.GuideFragment;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.ProfileFragment;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.building.BuildingDetailFragment;
import com.mineTro.vrcameraphone.helpers.GoogleAPIHelper;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.LoginJsonResp;
import com.mineTro.vrcameraphone.model.ThirdPartyAccount;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.FirebaseAuthObject;
import com.mineTro.vrcameraphone.model.firebase.UserProfile;
import com.mineTro.vrcameraphone.model.users.CheckToken;
import com.mineTro.vrcameraphone.model.users.Plan;
import com.mineTro.vrcameraphone.model.users.Profile;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BackHandledFragment so that interceptBackPressed can take over the back key; on this
 * screen back quits the app instead of returning to an earlier page.
 */
public class SignInFragment extends BackHandledFragment {

    View fragView;
    EditText usernameInput, passwdInput;

    Button signBtn, loginBtn;
    TextView forgetPasswdBtn;
    ImageView displayPwd;

    AppCompatActivity context;
    BaseApplication appContext;

    RelativeLayout googleLayout, facebookLayout;

    CallbackManager callbackManager;
    LoginButton loginButton;

    Query queryProfile, queryProfilePlan;

    Menu menu;

    /**
     * Tracks whether the password is shown in plain text. The displayPwd click toggles it, and
     * onHiddenChanged resets it to false so the field is masked again.
     */
    boolean isShowPwd = false;
    /**
     * Set to true only by profilePlanValueEventListener, and nothing here sets it back.
     * startShootRunnable polls it, so the enterprise shooting flow waits until the plan node has
     * been read at least once.
     */
    boolean isProfileDataReady = false;

    GoogleAPIHelper mGoogleAPIHelper;

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * fragment. startShootRunnable is posted through it and runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Holds the username text as it was just before each edit. The TextWatcher restores it when
     * the edit brings in a forbidden character.
     */
    String textBeforeChange = "";
    /**
     * Regex character class. A username containing any one of these characters anywhere is
     * rejected. The doubled backslash in the Java string becomes an escaped backslash in the
     * regex, so a literal backslash is also forbidden.
     */
    public static String illegalTexts = "[,:<>!~#$%^&=?\\\\|/\"'ʻ]";

    /**
     * Created only by the token loginAction when the enterprise deep link is active. The null
     * checks elsewhere let the same dismiss code run in both modes.
     */
    Dialog dialogFullScreenLoading;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    /**
     * Merges bt into the fragment's existing arguments instead of replacing them, so keys already
     * present survive unless bt holds the same key. For example, existing {a:1} plus bt
     * {username:"x"} gives {a:1, username:"x"}. setArguments is used only when the fragment has no
     * arguments yet.
     */
    void putBundle(Fragment f, Bundle bt) {
        if (f.getArguments() == null)
            f.setArguments(bt);
        else
            f.getArguments().putAll(bt);
    }

    /**
     * Lets other screens push an account name into the username field, for example after sign-up
     * or password recovery.
     */
    public void updateUsername(String userName) {
        usernameInput.setText(userName);
    }

    /**
     * Binds the four core views from fragView. It must run after fragView is inflated, otherwise
     * every lookup hits a null view.
     */
    void findViewById() {
        usernameInput = (EditText) fragView.findViewById(R.id.usernameInput);
        passwdInput = (EditText) fragView.findViewById(R.id.passwdInput);
        signBtn = (Button) fragView.findViewById(R.id.signBtn);
        loginBtn = (Button) fragView.findViewById(R.id.loginBtn);
    }

    /**
     * Builds the view, wires every button and then tries automatic login. The order matters:
     * mGoogleAPIHelper and the Facebook LoginButton must exist before the auto-login branch,
     * because that branch may call them straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both casts assume the host is an AppCompatActivity and the application is a
        // BaseApplication; other code in this file further assumes the host is a MainActivity.
        context = (AppCompatActivity) getActivity();
        appContext = (BaseApplication) BaseApplication.getAppContext();
        // Without this call onCreateOptionsMenu is never invoked, so menu stays null and
        // showOverflowMenu does nothing.
        setHasOptionsMenu(true);
        fragView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        findViewById();
        forgetPasswdBtn = (TextView) fragView.findViewById(R.id.forgetPasswdBtn);
        displayPwd = (ImageView) fragView.findViewById(R.id.displayPwd);
        facebookLayout = (RelativeLayout) fragView.findViewById(R.id.facebookLayout);
        googleLayout = (RelativeLayout) fragView.findViewById(R.id.googleLayout);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logs in only when both fields are non-empty. Otherwise the toast names the first
                // missing field: a filled username means the password is empty, and a blank
                // username reports the username error even when the password is also blank.
                if (usernameInput.getText().toString().length() > 0 && passwdInput.getText().toString().length() > 0) {
                    loginAction(usernameInput.getText().toString(), passwdInput.getText().toString());
                } else {
                    //確認帳號

                    if (usernameInput.getText().toString().length() > 0) {
                        Toast.makeText(context, context.getString(R.string.errPasswordEmpty), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.errUsernameEmpty), Toast.LENGTH_SHORT).show();
                    }

                }

                // The keyboard is hidden in every branch, both before an attempt and after a
                // validation toast, so the loading dialog or toast is not covered.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(passwdInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


            }
        });

        forgetPasswdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getCurrentFocus returns null when no view has focus, which would throw here. The
                // exception is caught and printed, so navigation still goes ahead.
                try {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Passes the typed username to the password-recovery screen through its arguments,
                // merged by putBundle, before switching to it.
                Bundle data = new Bundle();
                data.putString("username", usernameInput.getText().toString());

                MainActivity mActivity = (MainActivity) getActivity();

                putBundle(mActivity.getmMyFragmentManager().getForgetPasswdFragment(), data);

                mActivity.switchContent(SignInFragment.class.getSimpleName(), ForgetPasswdFragment.class.getSimpleName(), false);


            }
        });

        googleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the Google sign-in intent. The result comes back through onActivityResult
                // under GoogleAPIHelper.REQUEST_CODE_SIGN_IN.
                mGoogleAPIHelper.getSignInIntent(SignInFragment.class.getSimpleName());

            }
        });

        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom Facebook row delegates to the LoginButton, so the callback registered
                // in initFacebookSignInButton handles the result.
                loginButton.performClick();
            }
        });

        displayPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the flag first; the new value then picks both the icon and the input type,
                // so the icon always shows the action the next tap will take.
                isShowPwd = !isShowPwd;

                if (isShowPwd) {

                    displayPwd.setImageResource(R.drawable.pwd_hide);
                    // A normal text variation shows the password characters; the password
                    // variation in the else branch masks them again.
                    passwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);

                } else {

                    displayPwd.setImageResource(R.drawable.pwd_show);
                    passwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }


            }
        });

        // Must exist before auto-login, which calls getSignInIntent on it for a saved Google
        // login; the click listener above reads the field only when tapped.
        mGoogleAPIHelper = new GoogleAPIHelper((MainActivity) context);

        // Must run before auto-login, because an expired saved Facebook token calls
        // loginButton.performClick.
        initFacebookSignInButton();

        final MainActivity mActivity = (MainActivity) getActivity();


        // Reads the saved account for prefilling and deletes any stored password, so only the
        // account name and session token stay on the device.
        String theAccount = appContext.getDataFromDb("account");
        appContext.removeDataFromDb("password");


        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the user to accept the login terms first. Only the agree button opens
                // sign-up, and it carries the current username as "account".
                Utils.askAlertShow(getContext(),
                        getContext().getString(R.string.login_check_title),
                        getContext().getString(R.string.login_check_message),
                        getContext().getString(R.string.license_agree),
                        getContext().getString(R.string.disagree),
                        new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {

                                Bundle data = new Bundle();
                                data.putString("account", usernameInput.getText().toString());
                                mActivity.switchContent(SignInFragment.class.getSimpleName(), SignUpFragment.class.getSimpleName(), false, data);
                            }
                        });

            }
        });

        //限制特殊字元
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captures the text before the edit is applied. This is the value onTextChanged
                // falls back to.
                textBeforeChange = usernameInput.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If the edited text contains any forbidden character, the previous text is put
                // back and the cursor moves to its end. For example, typing "#" after "abc" gives
                // "abc#"; the match restores "abc" with the cursor at 3. setText fires this
                // watcher again, but the restored text passes, so it stops after one round.
                Pattern pattern = Pattern.compile(illegalTexts); // 特殊字元
                Matcher matcher = pattern.matcher(s);
                if (matcher.find()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.message_restrictString), Toast.LENGTH_SHORT).show();
                    usernameInput.setText(textBeforeChange); // 設回原來的字（沒有特殊字元的）
                    usernameInput.setSelection(usernameInput.getText().toString().length()); // 設置游標位置
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Runs after the watcher is attached, so the prefilled account also goes through the
        // character check.
        if (theAccount != null) {
            usernameInput.setText(theAccount);
        }


        // Chooses automatic login by the stored login type. "local" with a saved token runs the
        // token login. "facebook" with a current access token either logs out and reopens Facebook
        // login when the token has expired, or queries the Graph API when it is still valid.
        // "google" reopens Google sign-in. A null type leaves the form for manual entry.
        String loginType = appContext.getDataFromDb("loginType");
        if (loginType != null) {

            if (loginType.equals("local")) {

                String token = appContext.getDataFromDb("DB_KEY_SESSION_TOKEN");

                if (token != null) {
                    loginAction(token);
                }

            } else if (loginType.equals("facebook")) {

                if (AccessToken.getCurrentAccessToken() != null) {
                    AccessToken savedToken = AccessToken.getCurrentAccessToken();
                    if (savedToken.isExpired()) {
                        LoginManager.getInstance().logOut();
                        loginButton.performClick();
                    } else {
                        facebookLoginSuccess(savedToken);
                    }
                }


            } else if (loginType.equals("google")) {

                mGoogleAPIHelper.getSignInIntent(getClass().getSimpleName());

            }
        }


        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        //remove guideFragment if it is still attached
        Fragment guideFragment = context.getSupportFragmentManager().findFragmentByTag(GuideFragment.class.getSimpleName());
        // A guide page still attached under its class-name tag is removed whenever this screen is
        // created; the gc call only requests a collection.
        if (guideFragment != null) {
            context.getSupportFragmentManager().beginTransaction().remove(guideFragment).commit();
            System.gc();
        }

        // Applies the shared cursor styling to both input fields.
        Utils.setCursorColor(usernameInput);
        Utils.setCursorColor(passwdInput);

        // Clears this static flag on UnityFragment each time the sign-in view is built.
        UnityFragment.switchPageFromUnity = false;

        return fragView;
    }


    /**
     * Requests id, name and email for the logged-in Facebook user. The callback turns them into a
     * ThirdPartyAccount of type "facebook" that carries the access token, then hands it to the
     * server-side existence check. A null response object, or any missing field, since getString
     * throws, ends in a long toast and no login.
     */
    void facebookLoginSuccess(final AccessToken token) {
        final String facebookToken = token.getToken();
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        if (object == null) {
                            Toast.makeText(getContext(), "facebook JSONObject null", Toast.LENGTH_LONG).show();

                            return;
                        }
                        try {

                            String email = object.getString("email");
                            String name = object.getString("name");
                            String facebookId = object.getString("id");
                            // The profile picture URL is derived from the Facebook id. For id 42
                            // it gives FACEBOOK_GRAPH_URL/42/picture?type=large.
                            String profileUrl = Globals.FACEBOOK_GRAPH_URL + "/" + facebookId + "/picture?type=large";


                            ThirdPartyAccount thirdPartyAccount = new ThirdPartyAccount();
                            thirdPartyAccount.setEmail(email);
                            thirdPartyAccount.setName(name);
                            thirdPartyAccount.setId(facebookId);
                            thirdPartyAccount.setToken(facebookToken);
                            thirdPartyAccount.setType("facebook");
                            thirdPartyAccount.setProfileUrl(profileUrl);


                            checkTokenForThirdPartyAccountExist(thirdPartyAccount);


                        } catch (JSONException e) {
                            Toast.makeText(getContext(), "facebook JSONException " + e.toString(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
        // Without the fields parameter the me request would not return email, and
        // getString("email") would throw.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }




    /**
     * Creates the CallbackManager that onActivityResult forwards non-Google results to.
     * setFragment(this) routes the Facebook activity result to this fragment instead of the
     * activity. The email permission is what makes the email field available to
     * facebookLoginSuccess. Cancel and error are only logged, so the user stays on the form.
     */
    void initFacebookSignInButton() {
        // Initialize Facebook Login button
        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) fragView.findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.setFragment(this);
        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                facebookLoginSuccess(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d("onCancel", "onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("onError", "exception=" + exception.toString());
            }
        });
    }

    /**
     * Splits activity results by request code. Google results are decoded here, and every other
     * code goes to the Facebook CallbackManager when it exists. A Google result that is not a
     * success is dropped, and the form stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {



        // Google sign-in result
        if (requestCode == GoogleAPIHelper.REQUEST_CODE_SIGN_IN) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);


            if (result.isSuccess()) {
                // Signed in successfully
                GoogleSignInAccount acct = result.getSignInAccount();

                String email = acct.getEmail();
                // The Google ID token fills the same token slot that holds the access token for
                // Facebook accounts.
                String idToken = acct.getIdToken();
                String name = acct.getDisplayName();
                String googleId = acct.getId();
                Uri photoUrl = acct.getPhotoUrl();


                ThirdPartyAccount thirdPartyAccount = new ThirdPartyAccount();
                thirdPartyAccount.setEmail(email);
                thirdPartyAccount.setName(name);
                thirdPartyAccount.setId(googleId);
                thirdPartyAccount.setToken(idToken);
                thirdPartyAccount.setType("google");
                // The Google photo URL may be null; in that case the account carries a null
                // profile URL rather than the text "null".
                thirdPartyAccount.setProfileUrl(photoUrl != null ? photoUrl.toString() : null);

                checkTokenForThirdPartyAccountExist(thirdPartyAccount);

            }

        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Inflates an empty menu resource. Storing menu is what later lets showOverflowMenu proceed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty, menu);
        this.menu = menu;
        showOverflowMenu(false);
    }


    /**
     * Returns early until the options menu has been created; after that it sets the action-bar
     * text to the app name.
     */
    public void showOverflowMenu(boolean visible) {
        if (menu == null) {
            return;
        }

        MainActivity mActivity = (MainActivity) getActivity();
        mActivity.addTextToActionBar(getString(R.string.app_name));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the Up button, so it does nothing on this screen.
        if (item.getItemId() == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returning true marks back as handled after quitApp, so no fragment pop follows.
     */
    @Override
    public boolean interceptBackPressed() {

        ((MainActivity) context).quitApp();
        return true;
    }

    /**
     * Asks the server whether a third-party account already exists. The reply is handled on the UI
     * thread. With no error message, an existing account whose register type differs from this
     * provider, ignoring case, is refused with a toast naming that type; a matching or null
     * register type stores the login type and loads the profile. A missing account goes to
     * sign-up. An error message signs out of both providers and is shown as a toast.
     */
    void checkTokenForThirdPartyAccountExist(final ThirdPartyAccount thirdPartyAccount) {

        final MainActivity mActivity = (MainActivity) context;

        // This dialog is closed when the reply arrives and reopened only on the path that loads
        // the profile; getProfileData closes it again.
        Utils.openLoadingDialog(context, context.getString(R.string.loaddialog_login_title), context.getString(R.string.loaddialog_login_msg));

        OkHttpHelper okHelper = new OkHttpHelper(context);

        okHelper.checkTokenForThirdPartyAccountExist(thirdPartyAccount, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean userExist, final String message, final Object mObject) {


                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Utils.closeLoadingDialog();

                        if (message.equals("")) {

                            if (userExist) {


                                CheckToken checkToken = (CheckToken) mObject;

                                //register type 不一樣，已經被其他 provider 使用
                                if (!thirdPartyAccount.getType().equalsIgnoreCase(checkToken.getRegisterType()) && checkToken.getRegisterType() != null) {
                                    logout();
                                    Toast.makeText(context, context.getString(R.string.alert_body_already_signed) + "(" + checkToken.getRegisterType() + ")" , Toast.LENGTH_LONG).show();
                                } else {

                                    Utils.openLoadingDialog(context, context.getString(R.string.loaddialog_login_title), context.getString(R.string.loaddialog_login_msg));

                                    //provider 和這次選的 provider 相同，直接登入拿 user profile
                                    appContext.setDataToDb("loginType", thirdPartyAccount.getType());
                                    getProfileData(true);
                                }



                            } else {
                                // no account for this token yet, continue with sign up
                                signupForPutUserInfoAtThirdParty(thirdPartyAccount);
                            }

                        } else {

                            logout();
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                        }
                    }
                });
            }
        });

    }

    /**
     * Passes the unregistered account to the country-picking step under the ThirdPartyAccount
     * simple class name as the bundle key.
     */
    void signupForPutUserInfoAtThirdParty(ThirdPartyAccount thirdPartyAccount) {

        Bundle data = new Bundle();
        data.putSerializable(ThirdPartyAccount.class.getSimpleName(), thirdPartyAccount);

        MainActivity mActivity = (MainActivity) getActivity();

        mActivity.switchContent(SignInFragment.class.getSimpleName(), PickCountryFragment.class.getSimpleName(), false, data);

    }


    //token login
    public void loginAction(String token) {

        // A detached fragment has no activity for dialogs or toasts, so an auto-login started late
        // simply does nothing.
        if (getActivity() == null) {
            return;
        }

        //if connected to the camera wifi
        if (Utils.getWifiSsid(getContext()).indexOf("THETA") != -1) {
            Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }

        if (Utils.getWifiSsid(getContext()).indexOf("ONE X") != -1) {
            Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }


        // The enterprise deep link uses a full-screen dialog in place of the standard loading
        // dialog. It is dismissed in enterpriceAction, the startShootRunnable, or on login or
        // profile failure.
        if (Globals.deeplinkAction != null && Globals.deeplinkAction.equals("enterprise")) {
            //進入 enterprice action 相關

            dialogFullScreenLoading = new Dialog(getActivity(), R.style.full_screen_dialog);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogview = inflater.inflate(R.layout.dialog_fullscreen_loading, null);


            dialogFullScreenLoading.setContentView(dialogview);

            dialogFullScreenLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialogFullScreenLoading.show();

        } else {
            //顯示 loading dialog

            Utils.openLoadingDialog(getActivity(), getActivity().getString(R.string.loaddialog_login_title), getActivity().getString(R.string.loaddialog_login_msg));
        }

        OkHttpHelper okHelper = new OkHttpHelper(getActivity());

        // Sends the stored session token. The reply is checked on the UI thread against the two
        // account blocks before normal handling. In enterprise mode both block checks return
        // false, so a block can only ever close the standard loading dialog.
        okHelper.doLogin(token, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean bSuccess, final String message, final Object mObject) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // mObject may be null on failure; both block checks accept null and return
                        // false, so failure still reaches loginFinishLogic.
                        LoginJsonResp loginJsonResp = (LoginJsonResp) mObject;

                        if (blockYcAccount(loginJsonResp)) {
                            Toast.makeText(getContext(), getContext().getString(R.string.ycLogin), Toast.LENGTH_SHORT).show();
                            Utils.closeLoadingDialog();
                        } else if (blockJgbAccount(loginJsonResp)) {
                            Toast.makeText(getContext(), getContext().getString(R.string.alert_title_deeplink_fail), Toast.LENGTH_SHORT).show();
                            Utils.closeLoadingDialog();
                        } else {
                            // Token login reports itself as "local", so loginFinishLogic stores
                            // the current username field, prefilled from storage, as the account
                            // and loads the profile with false.
                            loginFinishLogic("local", bSuccess, message, loginJsonResp);
                        }


                    }
                });
            }
        });
    }

    //local login
    void loginAction(final String account, String pwd) {

        final MainActivity mActivity = (MainActivity) getActivity();


        //if connected to the camera wifi
        if (Utils.getWifiSsid(getContext()).indexOf("THETA") != -1) {
            Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }

        if (Utils.getWifiSsid(getContext()).indexOf("ONE X") != -1) {
            Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }

        Utils.openLoadingDialog(context, context.getString(R.string.loaddialog_login_title), context.getString(R.string.loaddialog_login_msg));

        OkHttpHelper okHelper = new OkHttpHelper(context);

        okHelper.doLogin(account, pwd, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean bSuccess, final String message, final Object mObject) {

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        LoginJsonResp loginJsonResp = (LoginJsonResp) mObject;

                        if (blockYcAccount(loginJsonResp)) {
                            Toast.makeText(getContext(), getContext().getString(R.string.ycLogin), Toast.LENGTH_SHORT).show();
                            Utils.closeLoadingDialog();
                        } else {
                            loginFinishLogic("local", bSuccess, message, loginJsonResp);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns false whenever the enterprise deep link is active. Otherwise it returns true only
     * when the response has a headquarter whose title equals a fixed value, compared
     * case-insensitively. A null response, headquarter or title yields false.
     */
    boolean blockJgbAccount(LoginJsonResp loginJsonResp) {

        if (Globals.deeplinkAction != null && Globals.deeplinkAction.equals("enterprise")) {
            return false;
        }

        boolean blockLogin = false;

        if (loginJsonResp != null &&
                loginJsonResp.getHeadquarter() != null &&
                loginJsonResp.getHeadquarter().getTitle() != null &&
                loginJsonResp.getHeadquarter().getTitle().equalsIgnoreCase("jgb")) {
            blockLogin = true;
        }

        return blockLogin;

    }

    /**
     * Same rule as blockJgbAccount but against a different fixed headquarter title. It is checked
     * first in both login paths.
     */
    boolean blockYcAccount(LoginJsonResp loginJsonResp) {

        if (Globals.deeplinkAction != null && Globals.deeplinkAction.equals("enterprise")) {
            return false;
        }

        boolean blockLogin = false;

        if (loginJsonResp != null &&
                loginJsonResp.getHeadquarter() != null &&
                loginJsonResp.getHeadquarter().getTitle() != null &&
                loginJsonResp.getHeadquarter().getTitle().equalsIgnoreCase("yung-ching")) {
            blockLogin = true;
        }

        return blockLogin;

    }

    //local login / token login
    void loginFinishLogic(String loginType, final boolean bSuccess, final String message, final LoginJsonResp loginJsonResp) {

        if (bSuccess) {

            if (loginType.equals("local")) {
                appContext.setDataToDb("account", usernameInput.getText().toString());
            }
            appContext.setDataToDb("DB_KEY_SESSION_TOKEN", loginJsonResp.getSessionToken());
            appContext.setDataToDb("loginType", loginType);
            appContext.setDataToDb("userId", loginJsonResp.getObjectId());


            if (loginType.equals("local")) {
                getProfileData(false);

            } else {
                getProfileData(true);

            }
        } else {
            Utils.closeLoadingDialog();
            if (dialogFullScreenLoading != null) {
                dialogFullScreenLoading.dismiss();
            }

            if (loginType.equals("local")) {
                appContext.removeDataFromDb("DB_KEY_SESSION_TOKEN");

            }

            // account not verified yet: offer to resend the verification mail
            if (message.equals(getString(R.string.err_login_verifiy_not_yet))) {
                // The server message is compared with the localized not-verified string, so this
                // prompt appears only when the two texts match exactly. Otherwise the else branch
                // treats it as a plain error.
                Utils.askAlertShow(context, getString(R.string.err_login_verifiy_not_yet_title), message,
                        getString(R.string.err_login_bt_resend), getString(R.string.confdialog_no),
                        new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {
                                resend();
                            }
                        });

            } else {
                logout();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }


        }
    }

    /**
     * Enterprise deep-link path. It first sets Globals.enterpriseColor from the headquarter main
     * color when that is non-empty; the string must be a format Color.parseColor accepts, such as
     * "#1A2B3C". It then looks up the building for Globals.buildingIdforEnterprise. On success it
     * reads that building once from Firebase and opens its detail page. If the lookup fails or the
     * read is cancelled, it falls back to startShootRunnable.
     */
    void enterpriceAction(final Profile profile) {

        final MainActivity mActivity = (MainActivity) getActivity();

        if (profile != null &&
                profile.getHeadquarter() != null &&
                profile.getHeadquarter().getMainColor() != null &&
                !profile.getHeadquarter().getMainColor().equals("")) {
            Globals.enterpriseColor = Color.parseColor(profile.getHeadquarter().getMainColor());
        }


        OkHttpHelper okHttpHelper = new OkHttpHelper(context);
        //取得 building object id
        okHttpHelper.getBuildingForEnterprise(Globals.buildingIdforEnterprise, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean bSuccess, final String message, Object mObject) {

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        //取得 buildings 資料
                        if (bSuccess) {
                            // On success the message carries the building object id, which becomes
                            // the path under buildings/. The single-value listener reads the node
                            // once and is not kept.
                            FirebaseDatabase.getInstance().getReference().child("buildings/" + message).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {


                                    Buildings buildings = new Buildings();

                                    // Copies only the four known child keys into Buildings: Owner
                                    // as text, Panoramas and Properties as raw maps, and data
                                    // mapped onto BuildingsData. Other keys are ignored.
                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                                        if ("Owner".equals(snapshot.getKey())) {
                                            buildings.setOwner(snapshot.getValue().toString());
                                        } else if ("Panoramas".equals(snapshot.getKey())) {
                                            Map panoramaMap = (Map) snapshot.getValue();
                                            buildings.setPanoramas(panoramaMap);
                                        } else if ("Properties".equals(snapshot.getKey())) {
                                            Map propertiesMap = (Map) snapshot.getValue();
                                            buildings.setProperties(propertiesMap);
                                        } else if ("data".equals(snapshot.getKey())) {
                                            BuildingsData data = snapshot.getValue(BuildingsData.class);
                                            buildings.setData(data);
                                        }

                                    }


                                    // Cleared once used, so the same deep-link building is not
                                    // opened again on a later login.
                                    Globals.buildingIdforEnterprise = null;

                                    if (dialogFullScreenLoading != null) {
                                        dialogFullScreenLoading.dismiss();
                                    }


                                    //跳至 building detail
                                    Bundle data = new Bundle();
                                    data.putSerializable(Buildings.class.getSimpleName(), buildings);
                                    mActivity.switchContent(SignInFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), false, data);


                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    handler.post(startShootRunnable);
                                }
                            });
                        } else {
                            // Both branches end in startShootRunnable, which checks readiness
                            // again itself. The 500 ms delay only spares one immediate failed
                            // check.
                            if (isProfileDataReady) {
                                handler.post(startShootRunnable);
                            } else {
                                handler.postDelayed(startShootRunnable, 500);
                            }
                        }
                    }
                });
            }
        });

    }

    //local login / token login / third party login(FB,GG): load the user profile
    public void getProfileData(final boolean isThirdPartySecondLogin) {

        final MainActivity mActivity = (MainActivity) getActivity();


        OkHttpHelper okHelper = new OkHttpHelper(mActivity);

        okHelper.getProfileDataV2(new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean bSuccess, final String message, final Object mObject) {

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Closes the standard loading dialog in both outcomes. The full-screen
                        // enterprise dialog is left open on success for enterpriceAction or
                        // startShootRunnable to dismiss.
                        Utils.closeLoadingDialog();

                        if (bSuccess) {

                            Profile profile = (Profile) mObject;
                            UserData.profile = profile;

                            // subscribe to the topic of the user's country
                            if (profile != null && profile.getCountry() != null && !profile.getCountry().equals("")) {
                                // Subscribes to a messaging topic named after the profile country,
                                // but only when the country is non-empty.
                                FirebaseMessaging.getInstance().subscribeToTopic(profile.getCountry());
                            }

                            Log.e("Login id", profile.getObjectId());

                            String profileString = new Gson().toJson(profile);

                            // Adds the user id to Globals.headerMap under the mineTro-User-Id key
                            // and saves the profile as Gson JSON, replacing the user id written at
                            // login with the profile's own.
                            Globals.headerMap.put("mineTro-User-Id", profile.getObjectId());

                            appContext.setDataToDb("DB_KEY_PROFILE", profileString);
                            appContext.setDataToDb("userId", profile.getObjectId());


                            if (isThirdPartySecondLogin) {

                                // Only the facebook and google types write a new
                                // KEY_LOGIN_TYPE_EVENT here; the value read for the Login
                                // analytics event below is whatever that key holds at that point.
                                String loginType = appContext.getDataFromDb("loginType");
                                if(loginType.equals("facebook")){
                                    prefs.setString("KEY_LOGIN_TYPE_EVENT","LoginFBSuccessful");

                                }else if(loginType.equals("google")){
                                    prefs.setString("KEY_LOGIN_TYPE_EVENT","LoginGoogleSuccessful");
                                }
                                mActivity.switchContent(SignInFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
                                mActivity.checkOccupations();
                            } else if (Globals.deeplinkAction != null && Globals.deeplinkAction.equals("enterprise")) {
                                enterpriceAction(profile);
                            } else {
                                mActivity.switchContent(SignInFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
                                mActivity.checkOccupations();
                            }

                            AnalysisUtils.sendEventToAll("Login",prefs.getString("KEY_LOGIN_TYPE_EVENT"));
                            // Starts the Firebase step only after UserData.profile is set, because
                            // the profile listeners write into that object.
                            getFirebaseAuth(profile.getObjectId());

                        } else {

                            // The full-screen dialog is dismissed only here on failure; the toast
                            // uses the server message as given.
                            if (dialogFullScreenLoading != null) {
                                dialogFullScreenLoading.dismiss();
                            }

                            //show error
                            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }


    /**
     * Requests a new verification mail for the current username field text and shows the server
     * message in both outcomes.
     */
    void resend() {

        OkHttpHelper okHelper = new OkHttpHelper(context);

        okHelper.resend(usernameInput.getText().toString(), new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(boolean bSuccess, final String message, Object mObject) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity mActivity = (MainActivity) getActivity();
                        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }


    /**
     * Runs when the screen is shown again after being hidden. It removes a leftover guide page,
     * restores the title, clears the password and forces the field back to masked, so a returning
     * user never sees the earlier password.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        if (!hidden) {

            //remove guideFragment if it is still attached
            Fragment guideFragment = context.getSupportFragmentManager().findFragmentByTag(GuideFragment.class.getSimpleName());
            if (guideFragment != null) {
                context.getSupportFragmentManager().beginTransaction().remove(guideFragment).commit();
                System.gc();
            }

            MainActivity mActivity = (MainActivity) getActivity();
            mActivity.addTextToActionBar(getString(R.string.app_name));

            passwdInput.setText("");
            isShowPwd = false;
            displayPwd.setImageResource(R.drawable.pwd_show);
            passwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        }
    }


    /**
     * Signs out of Facebook and, once the helper exists, Google. Stored login data in the app
     * database is not touched here.
     */
    public void logout() {

        LoginManager.getInstance().logOut();
        if (mGoogleAPIHelper != null) {
            mGoogleAPIHelper.signOut();
        }
    }

    /**
     * Fetches a Firebase custom token for the user, signs in with it and attaches the profile
     * listener at userProfile/<id>. A failed fetch does nothing, so the profile and plan listeners
     * are never attached and isProfileDataReady stays false.
     */
    void getFirebaseAuth(final String userObjectID) {


        MainActivity mActivity = (MainActivity) getActivity();
        OkHttpHelper okHelper = new OkHttpHelper(mActivity);
        okHelper.getFirebaseToken(userObjectID, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(boolean bSuccess, String message, Object mObject) {

                if (bSuccess) {
                    FirebaseAuthObject object = (FirebaseAuthObject) mObject;
                    signInFirebaseWithCustomToken(object.getFirebaseToken());

                    // Detaches the listener from any earlier query first, so repeated logins leave
                    // only one profile listener active.
                    if (profileValueEventListener != null && queryProfile != null) {
                        queryProfile.removeEventListener(profileValueEventListener);
                    }

                    queryProfile = FirebaseDatabase.getInstance().getReference().child("userProfile/" + userObjectID);
                    queryProfile.addValueEventListener(profileValueEventListener);
                }
            }
        });


    }

    /**
     * Fires once on attach and again on every change of the user's profile node. A missing node is
     * ignored. Otherwise five fields are copied onto UserData.profile, the profile page is
     * refreshed if it is currently shown, and the plan listener is moved to the node of the
     * current plan key.
     */
    ValueEventListener profileValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);

            if (userProfile == null) {
                return;
            }

            UserData.profile.setCompanyDisplayName(userProfile.getCompanyDisplayName());
            UserData.profile.setPhone(userProfile.getPhone());
            UserData.profile.setExpiredAt(userProfile.getExpiredAt());
            UserData.profile.setName(userProfile.getName());
            UserData.profile.setProfileUrl(userProfile.getProfileUrl());

            MainActivity mActivity = (MainActivity) getActivity();
            if (((MainActivity) getActivity()).getCurrentFragment().equals(ProfileFragment.class.getSimpleName())) {

                mActivity.getmMyFragmentManager().getProfileFragment().initDisplay();

            }

            String planKey = userProfile.getPlan();

            // Swapping the listener keeps exactly one plan watched. For example, a plan change
            // from "basic" to "pro" detaches plan/basic and attaches plan/pro.
            if (queryProfilePlan != null) {
                queryProfilePlan.removeEventListener(profilePlanValueEventListener);
            }
            queryProfilePlan = FirebaseDatabase.getInstance().getReference().child("plan/" + planKey);
            queryProfilePlan.addValueEventListener(profilePlanValueEventListener);


        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Stores the plan on UserData.profile, which may be null if the plan node is empty, and marks
     * profile data as ready. It also refreshes the profile page when that page is the current
     * fragment.
     */
    ValueEventListener profilePlanValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            Plan plan = dataSnapshot.getValue(Plan.class);

            UserData.profile.setPlan(plan);

            isProfileDataReady = true;

            MainActivity mActivity = (MainActivity) getActivity();
            if (((MainActivity) getActivity()).getCurrentFragment().equals(ProfileFragment.class.getSimpleName())) {

                mActivity.getmMyFragmentManager().getProfileFragment().initDisplay();

            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    /**
     * Re-posts itself every 500 ms while isProfileDataReady is false. Once the flag is true it
     * dismisses the full-screen dialog, switches to the main tab and starts shooting, in that
     * order.
     */
    Runnable startShootRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isProfileDataReady) {
                handler.postDelayed(this, 500);
            } else {

                if (dialogFullScreenLoading != null) {
                    dialogFullScreenLoading.dismiss();
                }

                MainActivity mActivity = (MainActivity) getActivity();

                mActivity.switchContent(SignInFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);

                mActivity.startShoot();
            }

        }
    };


    /**
     * Detaches both realtime listeners before destruction; their callbacks call getActivity and
     * would otherwise keep firing after this fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (queryProfile != null) {
            queryProfile.removeEventListener(profileValueEventListener);
        }
        if (queryProfilePlan != null) {
            queryProfilePlan.removeEventListener(profilePlanValueEventListener);
        }
        super.onDestroy();
    }

    /**
     * Signs the shared FirebaseAuth instance in with the server-issued token. Because the listener
     * is registered with the activity, it is tied to that activity's lifecycle. A failure is only
     * logged.
     */
    void signInFirebaseWithCustomToken(String token) {

        mAuth.signInWithCustomToken(token)
                .addOnCompleteListener(context, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d("upload auth", "Authentication failed.");
                        }

                    }
                });
    }


}
