/*
 * Builds and shows a full-screen tutorial dialog with a transparent window background, made of
 * swipeable pages, in either a multi-page full form or a single alert page. createFullTutorial()
 * or createAlertTutorial() must run before show(), because both create the dialog and inflate the
 * layout that show() and dismiss() use. Pages come from TutorialRotatorViewFactory and go to a
 * TutorialRotatorPagerAdapter, reversed for right-to-left locales. The close button and the
 * factory's page buttons all call dismiss(), which notifies the OnCloseListener, ends an analytics
 * timer if one was started and closes the dialog.
 */
package com.mineTro.vrcameraphone.shoot.tutorial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.mineTro.vrcameraphone.utils.RTLUtils;
import com.mineTro.vrcameraphone.utils.SettingPrefs;

import java.util.ArrayList;
import java.util.List;

public class DialogTransparentForTutorialRotator {
    Context mContext;
    Dialog dialog;
    View dialoglayout;
    ViewPager mViewPager;
    TabLayout tabLayout;
    List<View> pageList;
    FloatingActionButton close;
    OnCloseListener onCloseListener;
    SettingPrefs prefs;


    public DialogTransparentForTutorialRotator(Context context) {
        mContext = context;
        prefs = new SettingPrefs(mContext);
    }

    /**
     * mContext must be an Activity because of the cast below; each call creates a new dialog and
     * page list, replacing any earlier ones.
     */
    private void createTutorial(boolean isFirstTutorial) {
        dialog = new Dialog(mContext, R.style.full_screen_dialog);
        LayoutInflater layoutInflaterAndroid = ((Activity) mContext).getLayoutInflater();
        dialoglayout = layoutInflaterAndroid.inflate(R.layout.dialog_tutorial_for_rotator, null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        close = dialoglayout.findViewById(R.id.close);
        // The close button and page dots appear only in the full form; the single alert page
        // carries its own buttons.
        if (isFirstTutorial) {
            close.show();
        } else {
            close.hide();
        }

        mViewPager = dialoglayout.findViewById(R.id.guideViewpager);
        tabLayout = dialoglayout.findViewById(R.id.tabDots);
        // Passing true keeps the dots in step with later adapter changes.
        tabLayout.setupWithViewPager(mViewPager, true);
        tabLayout.setVisibility(isFirstTutorial ? View.VISIBLE : View.GONE);

        TutorialRotatorViewFactory tutorialView = new TutorialRotatorViewFactory(mContext);
        pageList = new ArrayList<View>();

        if (isFirstTutorial) {
            // The compass page is added unless this preference is false (it defaults to true), so
            // the full tutorial has four pages or three.
            if(prefs.getBoolean("KEY_IS_SETTINGS_LOCATION_TIPS", true))
            {
                pageList.add(tutorialView.createTitleView(mContext.getString(R.string.tutorial_correction_title), R.drawable.tutorial_compass));
            }
            pageList.add(tutorialView.createDescView(mContext.getString(R.string.tutorial_fisheye_title), mContext.getString(R.string.tutorial_fisheye_desc), R.drawable.tutorial_fisheye_lens));
            pageList.add(tutorialView.createTitleView(mContext.getString(R.string.tutorial_hdr_title), R.drawable.tutorial_hdr));
            pageList.add(tutorialView.createBtnView(DialogTransparentForTutorialRotator.this, mContext.getString(R.string.tutorial_exposure_title), R.drawable.tutorial_exposure));
            close.setSupportBackgroundTintList(Utils.createEnabledColorStateList(Globals.enterpriseColor));
            close.setImageResource(R.drawable.float_button_close);
            // Closing writes false under KEY_IS_NEED_FIRST_SHOW_TUTORIAL before going through
            // dismiss().
            close.setOnClickListener(v -> {
                prefs.setBoolean("KEY_IS_NEED_FIRST_SHOW_TUTORIAL", false);
                dismiss();
            });

        } else {
            pageList.add(tutorialView.createAlertView(DialogTransparentForTutorialRotator.this, mContext.getString(R.string.tutorial_correction_title), R.drawable.tutorial_compass));
        }

        // For right-to-left locales the pages are reversed and the dots forced left-to-right, so
        // the first logical page sits at the last index; with four pages the pager is moved to
        // item 3.
        if (RTLUtils.isRTL()) {
            tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

            TutorialRotatorPagerAdapter rtlAdapter = new TutorialRotatorPagerAdapter(RTLUtils.invertList(pageList));
            mViewPager.setAdapter(rtlAdapter);
            // Posted so the jump runs on a later UI-thread pass, after the pager has taken the new
            // adapter.
            mViewPager.post(() -> mViewPager.setCurrentItem(pageList.size() - 1));
        } else {
            TutorialRotatorPagerAdapter adapter = new TutorialRotatorPagerAdapter(pageList);
            mViewPager.setAdapter(adapter);
        }
    }

    public DialogTransparentForTutorialRotator createFullTutorial() {
        createTutorial(true);
        return this;
    }

    public DialogTransparentForTutorialRotator createAlertTutorial() {
        createTutorial(false);
        return this;
    }

    public void setOnCloseListener(OnCloseListener mOnCloseListener) {
        onCloseListener = mOnCloseListener;
    }

    /**
     * Does nothing if no tutorial was created; otherwise a listener must already be set, since
     * onClose() is called without a null check.
     */
    public void dismiss() {
        if (dialog != null) {
            onCloseListener.onClose();

            if (AnalysisUtils.hasStartTime("Capture", "ViewRotatorTutorialTime")) {
                AnalysisUtils.endTimeEventToAll("Capture", "ViewRotatorTutorialTime", "Seconds");
            }
            dialog.dismiss();
        }
    }

    /**
     * Needs a prior create call, since mViewPager and dialog are null until then; non-cancelable,
     * so back presses and outside touches do not close it and leaving goes through the page
     * buttons.
     */
    public void show() {
        mViewPager.setCurrentItem(0);
        dialog.setContentView(dialoglayout);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Callback run from dismiss() before the dialog closes.
     */
    public interface OnCloseListener {
        void onClose();
    }
}
