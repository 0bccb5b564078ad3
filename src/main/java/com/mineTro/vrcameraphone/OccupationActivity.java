/*
 * Lets the user choose an occupation from fixed options or type a custom one, sends the choice to
 * the server through OkHttpHelper.updateProfile, and then closes. The screen has two pages in one
 * layout. firstPage holds the fixed choices, and secondPage holds the text field and the save
 * button. Choosing "others" swaps to the text page. The back button and the system back key swap
 * back to the list. The save button's alpha shows whether the text field is empty, and a check in
 * its click handler blocks an empty submit.
 */
package com.mineTro.vrcameraphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mineTro.vrcameraphone.helpers.OccupationsHelper;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.Utils;

public class OccupationActivity extends Activity {

    /**
     * Views from activity_occupation; each is bound once in onCreate and used by the click
     * handlers and the TextWatcher below.
     */
    TextView occupation_agent, occupation_designer, occupation_retailer, occupation_photographer, occupation_others, back, close;
    FloatingActionButton save;
    RelativeLayout secondPage, firstPage;
    EditText editTextOccupation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_occupation);
        occupation_agent = findViewById(R.id.occupation_agent);
        occupation_designer = findViewById(R.id.occupation_designer);
        occupation_retailer = findViewById(R.id.occupation_retailer);
        occupation_photographer = findViewById(R.id.occupation_photographer);
        occupation_others = findViewById(R.id.occupation_others);
        back = findViewById(R.id.back);
        close = findViewById(R.id.close);
        save = findViewById(R.id.save);
        editTextOccupation = findViewById(R.id.editTextOccupation);
        secondPage = findViewById(R.id.secondPage);
        firstPage = findViewById(R.id.firstPage);

        occupation_agent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fixed choices send an empty string as the free-text part; only
                // OCCUPATION_CODE_OTHERS carries typed text.
                onOccupationClick(OccupationsHelper.OCCUPATION_CODE_AGENT, "");
            }
        });

        occupation_designer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOccupationClick(OccupationsHelper.OCCUPATION_CODE_DESIGNER, "");
            }
        });

        occupation_retailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOccupationClick(OccupationsHelper.OCCUPATION_CODE_RETAILER, "");
            }
        });

        occupation_photographer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOccupationClick(OccupationsHelper.OCCUPATION_CODE_PHOTOGRAPHER, "");
            }
        });

        occupation_others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Others" sends nothing yet; it opens the text page, where save does the sending.
                onSecondPageShow();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without calling updateProfile, so nothing is saved.
                finish();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save is only dimmed, not disabled, so this check is what blocks an empty entry.
                // A string of spaces is not empty and is sent as typed.
                if (editTextOccupation.getText().toString().equals("")) return;
                onOccupationClick(OccupationsHelper.OCCUPATION_CODE_OTHERS, editTextOccupation.getText().toString());
            }
        });

        editTextOccupation.addTextChangedListener(textWatcher);
        // The watcher changes alpha only after the text changes, so this sets the starting look.
        save.setAlpha(0.5f);

    }

    /**
     * Shows the text page, clears the field and focuses it, then asks for the soft keyboard. A
     * keyboard failure is printed and ignored, so the page swap still happens.
     */
    void onSecondPageShow() {
        secondPage.setVisibility(View.VISIBLE);
        firstPage.setVisibility(View.GONE);
        // Clearing the field fires afterTextChanged with length 0, which sets save back to 0.5
        // alpha for each new visit.
        editTextOccupation.setText("");

        editTextOccupation.requestFocus();
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a loading dialog, sends the occupation code and text, and in the callback closes the
     * dialog and finishes the activity. The callback's success flag and message are not read, so
     * any result ends the screen.
     */
    void onOccupationClick(int occupationType, String occupationOthers) {
        OkHttpHelper okHttpHelper = new OkHttpHelper(this);
        Utils.openLoadingDialog(this, getString(R.string.loadding_title), getString(R.string.loadding_des));
        okHttpHelper.updateProfile(occupationType, occupationOthers, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(boolean isSuccess, String resultMsg, Object resultObject) {
                // runOnUiThread makes the dialog close and finish run on the UI thread, whichever
                // thread delivers the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.closeLoadingDialog();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Undoes onSecondPageShow: it shows the list again and hides the keyboard. The typed text
     * stays until the next onSecondPageShow clears it.
     */
    void onBackClick() {
        secondPage.setVisibility(View.GONE);
        firstPage.setVisibility(View.VISIBLE);
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editTextOccupation.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // A GONE firstPage means the text page is showing, so back returns to the list instead of
        // leaving the activity.
        if (firstPage.getVisibility() == View.GONE) {
            onBackClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only afterTextChanged has a body. Example: typing "a" gives length 1, so alpha becomes 1;
     * deleting it gives length 0, so alpha becomes 0.5.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                save.setAlpha(0.5f);
            } else {
                save.setAlpha(1f);
            }
        }
    };
}
