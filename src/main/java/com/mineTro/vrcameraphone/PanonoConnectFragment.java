/*
 * Runs the Panono account login step inside ShootActivity. It prefills the account and password
 * stored in the app database. It enables "next" and the "done" menu item only while both fields
 * have text. It posts the credentials as JSON to Globals.PANONO_URL + "/login" on a background
 * task. On a 200 reply it stores the credentials and the auth token, then switches to
 * ImportPanonoFragment, handing on the AddPanoramaModel it got in its arguments.
 */
package com.mineTro.vrcameraphone;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.google.gson.Gson;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.gallery.ImportPanonoFragment;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.panono.PanonoAccountInfo;
import com.mineTro.vrcameraphone.model.panono.PanonoLoginResp;
import com.mineTro.vrcameraphone.shoot.ShootActivity;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PanonoConnectFragment extends BackHandledFragment {

    View mMainView;
    EditText edAccount, edPassword;
    TextView next, close;
    MenuItem done;
    /**
     * Taken from the fragment arguments and passed on to ImportPanonoFragment in success(); it
     * keeps its last value if later arguments carry none.
     */
    AddPanoramaModel addPanoramaModel;

    BaseApplication appContext;


    public PanonoConnectFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast gives access to getDataFromDb and setDataToDb for the stored credentials and
        // token.
        appContext = (BaseApplication) BaseApplication.getAppContext();
        // Needed for onCreateOptionsMenu to run, which is what sets the done field.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_panono_connect, container, false);
        next = mMainView.findViewById(R.id.next);
        edAccount = mMainView.findViewById(R.id.editText);
        edPassword = mMainView.findViewById(R.id.editText2);
        close = mMainView.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getCurrentFocus can be null, which throws here; the catch lets login go ahead
                // with the keyboard still up.
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PanonoAccountInfo panonoAccountInfo = new PanonoAccountInfo();
                panonoAccountInfo.setAccount(edAccount.getText().toString());
                panonoAccountInfo.setPassword(edPassword.getText().toString());
                login(panonoAccountInfo);
            }
        });

        // One watcher serves both fields because it always re-checks both fields, not only the
        // edited one.
        edAccount.addTextChangedListener(emptyTextWatcher);
        edPassword.addTextChangedListener(emptyTextWatcher);

        readBundleInfo();

        return mMainView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // The fragment is shown and hidden rather than recreated, so arguments and stored
            // credentials are read again each time it reappears.
            readBundleInfo();
        }
    }

    /**
     * Takes the model from the arguments, then clears the bundle so a later show without new
     * arguments cannot reload the same values. It then refills both fields from the database. This
     * overwrites anything typed, and because setText fires emptyTextWatcher it also updates next
     * and done.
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

        String account = appContext.getDataFromDb("panonoAccount");
        String password = appContext.getDataFromDb("panonoPassword");
        edAccount.setText(account);
        edPassword.setText(password);

        Utils.setCursorColor(edAccount);
        Utils.setCursorColor(edPassword);

        // done is null until the menu is created. This line only ever disables done; enabling is
        // left to the watcher.
        if (done != null && (edAccount.getText().toString().equals("") || edPassword.getText().toString().equals("")))
            done.setEnabled(false);

    }

    void login(PanonoAccountInfo account) {
        // The loading dialog opened here is closed in onPostExecute on every path, including a
        // null response.
        Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loaddialog_panono_login_title), getContext().getString(R.string.loaddialog_panono_login_msg));
        // Account and password go in as params[0] and params[1], the order doInBackground expects.
        new AsyncLoginTask().execute(account.getAccount(), account.getPassword());
    }

    @Override
    public boolean interceptBackPressed() {
        // Returning true tells the host the back press was handled, so its default back step is
        // skipped.
        backAction();
        return true;
    }

    void backAction() {
        // The cast assumes the host is ShootActivity; any other host throws ClassCastException.
        ShootActivity shootActivity = (ShootActivity) getActivity();
        shootActivity.backAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Does the same as the "next" click: it hides the keyboard, then logs in with the
            // current field text.
            case R.id.done:
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PanonoAccountInfo panonoAccountInfo = new PanonoAccountInfo();
                panonoAccountInfo.setAccount(edAccount.getText().toString());
                panonoAccountInfo.setPassword(edPassword.getText().toString());
                login(panonoAccountInfo);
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
        inflater.inflate(R.menu.panono_connect, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so readBundleInfo and emptyTextWatcher can enable or disable the menu item.
        done = menu.findItem(R.id.done);
    }

    void success() {
        ShootActivity shootActivity = (ShootActivity) getActivity();
        Bundle bundle = new Bundle();
        bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), addPanoramaModel);
        // This fragment's class name is passed as the source tag and ImportPanonoFragment's name
        // as the target, with the model in the bundle.
        shootActivity.switchContent(PanonoConnectFragment.class.getSimpleName(), ImportPanonoFragment.class.getSimpleName(), bundle);
    }

    TextWatcher emptyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Example: account "a" with the password cleared to "" gives length 0 and an empty
            // field, so both controls are disabled. If the edited field has text but the other is
            // empty, neither branch changes anything, so the controls keep their last state.
            if (s.length() == 0) {  //EditText empty
                if (edAccount.getText().toString().length() == 0 || edPassword.getText().toString().length() == 0) {
                    if (done != null)
                        done.setEnabled(false);
                    if (next != null) {
                        next.setTextColor(Color.GRAY);
                        next.setEnabled(false);
                    }

                }

            } else {

                if (edAccount.getText().toString().length() > 0 && edPassword.getText().toString().length() > 0) {
                    if (done != null)
                        done.setEnabled(true);
                    if (next != null) {
                        next.setTextColor(Color.BLACK);
                        next.setEnabled(true);
                    }
                }

            }
        }
    };

    /**
     * email and password are kept as fields so onPostExecute can store them once the server
     * accepts them.
     */
    class AsyncLoginTask extends AsyncTask<String, Void, Response> {

        String email;
        String password;

        @Override
        protected Response doInBackground(String... params) {
            email = params[0];
            password = params[1];

            try {
                JSONObject postBody = new JSONObject();
                postBody.put("email", email);
                postBody.put("password", password);

                // Blocking call; it is allowed here only because doInBackground runs off the UI
                // thread.
                Response response = AndroidNetworking.post(Globals.PANONO_URL + "/login")
                        .addJSONObjectBody(postBody)
                        .build()
                        .executeForOkHttpResponse()
                        .getOkHttpResponse();

                // The body is read here, off the UI thread; onPostExecute reads it from memory.
                return response == null ? null : response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), response.body().bytes())).build();

            } catch (JSONException | IOException e) {
                // A JSON or I/O failure returns null, which onPostExecute reports as a network
                // error.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Response response) {
            Utils.closeLoadingDialog();
            try {
                if (response == null) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                } else {
                    // The body is read once, here, and used only if the status code is 200.
                    String jsonData = response.body().string();
                    // Only HTTP 200 counts as success. Any other code shows the input-error toast
                    // and stores nothing.
                    if (response.code() == 200) {   //success
                        appContext.setDataToDb("panonoAccount", email);
                        appContext.setDataToDb("panonoPassword", password);

                        Gson gson = new Gson();
                        PanonoLoginResp panonoLoginResp = gson.fromJson(jsonData, PanonoLoginResp.class);
                        String token = panonoLoginResp.getAuth_token();

                        // The token is kept both in the database and in Globals.panonoToken, so
                        // later code can read it from memory.
                        appContext.setDataToDb("panonoApiToken", token);
                        Globals.panonoToken = token;
                        success();

                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.err_login_input), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
