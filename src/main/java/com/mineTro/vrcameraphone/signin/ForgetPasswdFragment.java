/*
 * Lets a user request a password reset by email and then returns to the sign-in screen.
 * onCreateView builds the form, pre-fills the address from the fragment arguments through
 * readBundleInfo, and wires the send button to OkHttpHelper.forgetPassword. onHiddenChanged
 * repeats the pre-fill each time the fragment is shown again. A successful reply goes through
 * showSignMsg, which posts to a handler before touching the activity, while a failure shows the
 * server message in a toast. Both a back press and a successful reply switch content from this
 * fragment to SignInFragment, naming each by its simple class name.
 */
package com.mineTro.vrcameraphone.signin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.Utils;

public class ForgetPasswdFragment extends BackHandledFragment {
    /**
     * Address taken from the "username" argument; it is reset to empty on every read so a value
     * from an earlier showing never carries over.
     */
    String username = "";
    EditText mailEdit;
    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs the
     * fragment.
     */
    Handler handlerFinishSign = new Handler();
    private Menu menu;
    private View fragView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as username across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        fragView = inflater.inflate(R.layout.fragment_forget_passwd, container, false);
        mailEdit = (EditText) fragView.findViewById(R.id.mailEditText);
        Utils.setCursorColor(mailEdit);
        // Must come after the mailEdit lookup, because readBundleInfo writes into that field.
        readBundleInfo();
        Button sendBtn = (Button) fragView.findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = mailEdit.getText().toString();
                if (email.length() > 5) {
                    final Context context = getActivity();
                    OkHttpHelper httpHelper = new OkHttpHelper(context);
                    httpHelper.forgetPassword(email, new OkHttpHelper.HttpResultListener() {
                        @Override
                        public void onResult(boolean bSuccess, String message, Object mObject) {
                            // On success the toast and navigation happen in showSignMsg; on
                            // failure the server message is shown and the loading dialog is
                            // closed.
                            if (bSuccess == true) {
                                showSignMsg();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                Utils.closeLoadingDialog();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.err_forgetpasswd_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        return fragView;
    }

    private void showSignMsg() {
        // The handler post and then runOnUiThread put the toast and navigation on the main thread.
        // The null check skips both if the fragment has already detached by then.
        handlerFinishSign.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity mainActivity = ((MainActivity) getActivity());
                            Toast.makeText(getActivity(), getActivity().getString(R.string.suc_reset_passwd), Toast.LENGTH_LONG).show();
                            mainActivity.switchContent(ForgetPasswdFragment.class.getSimpleName(), SignInFragment.class.getSimpleName(), false);
                        }
                    });
                } else {
                    Log.d("ForgetPassFrag", "activity is null");
                }
            }
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates an empty menu so no action items show, then titles the action bar for this
        // screen.
        menuInflater.inflate(R.menu.empty, menu);
        this.menu = menu;
        if (menu == null) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.addTextToActionBar(getString(R.string.login_forget_passwd));
    }

    /**
     * A hidden fragment is shown again rather than recreated, so the pre-fill must be repeated
     * here each time it becomes visible.
     */
    public void onHiddenChanged(boolean hidden) {
        if (hidden == false) {
            readBundleInfo();
        }
    }

    void readBundleInfo() {
        username = "";

        if (getArguments() != null) {
            if (getArguments().getString("username") != null) {
                username = getArguments().getString("username");
            }
            // Clearing the arguments makes the pre-fill one-shot: a later showing without new
            // arguments leaves the field empty instead of repeating the old address.
            getArguments().clear();
        }

        mailEdit.setText(username);
    }

    @Override
    public boolean interceptBackPressed() {
        // Restores the app-name title before switching back to sign-in; it returns true after
        // handling the press itself.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.addTextToActionBar(getString(R.string.app_name));
        mainActivity.switchContent(ForgetPasswdFragment.class.getSimpleName(), SignInFragment.class.getSimpleName(),false);
        return true;
    }
}
