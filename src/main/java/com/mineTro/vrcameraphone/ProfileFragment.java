/*
 * Builds the profile and settings screen from the signed-in user's data and global build settings.
 * onCreateView binds every view first, then calls initDisplay to fill them and initListener to
 * wire the taps, and both rely on those fields. initDisplay runs again whenever the fragment is
 * shown after being hidden, so the screen picks up profile changes made elsewhere. The host
 * activity is cast to MainActivity for the title, navigation, the upgrade page and logout, so this
 * fragment works only inside that activity. The location-tips switch reads and writes one boolean
 * preference.
 */
package com.mineTro.vrcameraphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.PermissionHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;

import java.util.Locale;

public class ProfileFragment extends BackHandledFragment {
    /**
     * Host activity, set in onCreateView and again in initDisplay if it is still null, and used by
     * every handler that needs strings or MainActivity calls.
     */
    AppCompatActivity context;
    BaseApplication appContext;
    TextView version;
    TextView aboutUs;
    TextView helpCenter;
    TextView rateUs;
    TextView logout;
    TextView toturial;
    TextView viewUpgradeOptions;
    TextView name;
    TextView editProdile;
    TextView arrowRight ;
    ImageView profileIcon;
    /**
     * Row holding the plan label, visible only for "adminv2" and "agentv2" users.
     */
    LinearLayout viewUpgradeOptionsLayout;
    /**
     * Mirrors the "KEY_IS_SETTINGS_LOCATION_TIPS" preference in both directions.
     */
    Switch locationSwitch;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (AppCompatActivity)getActivity();
        appContext = (BaseApplication) BaseApplication.getAppContext();

        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        version = v.findViewById(R.id.version);
        aboutUs = v.findViewById(R.id.aboutUs);
        helpCenter = v.findViewById(R.id.helpCenter);
        rateUs = v.findViewById(R.id.rateUs);
        logout = v.findViewById(R.id.logout);
        toturial = v.findViewById(R.id.toturial);
        viewUpgradeOptions = v.findViewById(R.id.viewUpgradeOptions);
        viewUpgradeOptionsLayout = v.findViewById(R.id.viewUpgradeOptionsLayout);
        name = v.findViewById(R.id.name);
        editProdile = v.findViewById(R.id.editProdile);
        profileIcon = (ImageView)v.findViewById(R.id.profileIcon);
        arrowRight = (TextView)v.findViewById(R.id.arrowRight);
        locationSwitch = (Switch)v.findViewById(R.id.profile_locationSwitch);

        // Views must be bound before these two calls, because both dereference the view fields
        // without null checks.
        initDisplay();
        initListener();

        return v;
    }

    /**
     * Also called from onHiddenChanged, so it must be safe to repeat: it only sets text,
     * visibility and images on views that already exist.
     */
    public void initDisplay(){
        if(context==null){
            context = (AppCompatActivity) getActivity();
        }
        MainActivity act = (MainActivity)context;
        try {
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            // The suffix depends on BASE_URL. If it lacks "prod" and contains "test", it gets "
            // TEST", otherwise " DEV". A production URL shows only the name. For example,
            // versionName 1.2 and code 34 on a test URL gives "<more_version>:1.2 (34) TEST".
            if(!Globals.BASE_URL.contains("prod")){
                if(Globals.BASE_URL.contains("test")){
                    version.setText(act.getString(R.string.more_version) + ":" + versionName + " (" + versionCode + ") TEST");
                }else{
                    version.setText(act.getString(R.string.more_version) + ":" + versionName + " (" + versionCode + ") DEV");
                }
            }else{
                version.setText(act.getString(R.string.more_version) + ":" + versionName);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package info should not fail. If it does, the error is
            // only logged and the label keeps its layout text.
            e.printStackTrace();
        }
        act.addTextToActionBar(context.getString(R.string.page_title_settings));

        // The avatar comes from the profile URL only when it is non-null and non-empty. Otherwise
        // the bundled default image is loaded with the same circular crop.
        if(UserData.profile != null && UserData.profile.getProfileUrl()!=null && !UserData.profile.getProfileUrl().equals("")){
            String profileUrl = UserData.profile.getProfileUrl();
            if(profileUrl.startsWith("https://storage.googleapis.com/") || profileUrl.startsWith(Globals.CDN)){
                // A fresh timestamp query makes each load a distinct URL, so Glide's URL-keyed
                // cache cannot return an old picture after a new one is uploaded to the same
                // storage path.
                profileUrl = profileUrl + "?timeStamp=" + System.currentTimeMillis();
            }
            Glide.with(context).load(profileUrl).apply(new RequestOptions().centerCrop().circleCrop().placeholder(R.drawable.user_default_image)).transition(new DrawableTransitionOptions().crossFade()).into(profileIcon);
        }else{
            Glide.with(context).load(R.drawable.user_default_image).apply(new RequestOptions().circleCrop().centerCrop()).transition(new DrawableTransitionOptions().crossFade()).into(profileIcon);
        }
        if(UserData.profile != null){
            name.setText(UserData.profile.getName());
        }
        editProdile.setTextColor(Globals.enterpriseColor);
        // For these two user types the row is shown even without a plan. In that case the label
        // keeps its current text and colour.
        if(Globals.userType.equals("adminv2") || Globals.userType.equals("agentv2")){
            if(UserData.profile!=null && UserData.profile.getPlan() !=null){
                viewUpgradeOptions.setTextColor(Globals.enterpriseColor);
                viewUpgradeOptions.setText(getPlanLocalization(UserData.profile.getPlan().getTitle()));
            }
            viewUpgradeOptionsLayout.setVisibility(View.VISIBLE);
        }else{
            viewUpgradeOptionsLayout.setVisibility(View.GONE);
        }

        // The flag stays true unless the plan's coupon type is exactly "offline". For example, an
        // adminv2 user with an "offline" coupon gets no arrow, while one with no coupon does. The
        // click handler repeats this test, so the arrow appears exactly when tapping the plan
        // opens the upgrade page.
        boolean isCouponTypeOffline = true;
        if(UserData.profile!=null && UserData.profile.getPlan() !=null && UserData.profile.getPlan().getCoupon()!=null &&
                UserData.profile.getPlan().getCoupon().getType()!=null && UserData.profile.getPlan().getCoupon().getType().equals("offline")){
            isCouponTypeOffline = false;
        }
        if(Globals.userType.equals("adminv2") && isCouponTypeOffline){
            arrowRight.setVisibility(View.VISIBLE);
        }else{
            arrowRight.setVisibility(View.GONE);
        }

        // Defaults to true when the preference was never written. In onCreateView this runs before
        // the listener is attached, so it does not write back. On later calls the listener writes
        // back only the value just read.
        locationSwitch.setChecked(prefs.getBoolean("KEY_IS_SETTINGS_LOCATION_TIPS", true));
    }

    private void initListener(){

        // Every network-bound item here first checks Utils.haveInternet and shows the err_network
        // toast instead of acting.
        viewUpgradeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.haveInternet(getContext())) {
                    Toast.makeText(getContext(),  getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                } else {
                    AnalysisUtils.sendEventToAll("Profiles", "ClickPlan");
                    boolean isCouponTypeOffline = true;
                    if(UserData.profile!=null && UserData.profile.getPlan() !=null && UserData.profile.getPlan().getCoupon()!=null &&
                            UserData.profile.getPlan().getCoupon().getType()!=null && UserData.profile.getPlan().getCoupon().getType().equals("offline")){
                        isCouponTypeOffline = false;
                    }
                    // Other users, and adminv2 users with an "offline" coupon, get only the
                    // analytics event on tap.
                    if(Globals.userType.equals("adminv2") && isCouponTypeOffline){
                        ((MainActivity)context).openMweb();
                    }
                }
            }
        });
        editProdile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An expired account gets the denial alert with code 3, whose confirm callback
                // opens the upgrade page. Otherwise MainActivity swaps this fragment for
                // ProfileEditFragment.
                if(PermissionHelper.isExpired()){
                    AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            ((MainActivity)getActivity()).openMweb();
                        }
                    });
                }else{
                    ((MainActivity)context).switchContent(ProfileFragment.class.getSimpleName(), ProfileEditFragment.class.getSimpleName(), false);
                }
            }
        });

        toturial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.haveInternet(getContext())) {
                    Toast.makeText(getContext(),  getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                } else {
                    AnalysisUtils.sendEventToAll("Profiles", "Tutorial");
                    // The page's language path segment comes from getLang, for example "ja" or
                    // "zh-tw".
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/"+getLang()+"/vr-tours-solution/tutorials-capturing"));
                    startActivity(intent);
                }
            }
        });

        aboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.haveInternet(getContext())) {
                    Toast.makeText(getContext(),  getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                    startActivity(intent);
                }
            }
        });

        helpCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.haveInternet(getContext())) {
                    Toast.makeText(getContext(),  getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                } else {
                    // The help-center language segment is chosen by Utils, not by getLang.
                    String helpCenterLang = Utils.getHelpCenterLang();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/"+helpCenterLang));
                    startActivity(intent);
                }
            }
        });

        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no connectivity check here. The store intent goes to whatever app
                // handles the market scheme.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout happens only through the dialog's yes callback. Choosing no just closes
                // the dialog.
                Utils.askAlertShow(context, context.getString(R.string.confdialog_title),
                        context.getString(R.string.confdialog_confirm_logout),
                        context.getString(R.string.confdialog_yes),
                        context.getString(R.string.confdialog_no), new Utils.AlertDialogCallback() {
                    @Override
                    public void alertDialogCallback() {
                        ((MainActivity)context).logoutAction();
                    }
                });
            }
        });

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // buttonView.isChecked() equals isChecked here, so the stored value always matches
                // the switch.
                prefs.setBoolean("KEY_IS_SETTINGS_LOCATION_TIPS", buttonView.isChecked());
            }
        });

        // This debug aid is registered only when BASE_URL lacks "vrcam-prod-api". A long press on
        // logout then toasts the current API base URL.
        if(!Globals.BASE_URL.contains("vrcam-prod-api")){
            logout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(getContext(), Globals.BASE_URL, Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // An empty menu replaces any items left by the previous fragment, and invalidating forces
        // the action bar to redraw.
        inflater.inflate(R.menu.empty, menu);
        context.supportInvalidateOptionsMenu();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refresh only when becoming visible. Nothing happens on hide.
        if (!hidden) {
            initDisplay();
        }
    }

    /**
     * Back always returns to MainTabFragment, and returning true stops the default back handling
     * from also running.
     */
    @Override
    public boolean interceptBackPressed() {
        ((MainActivity)context).switchContent(ProfileFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
        return true;
    }

    /**
     * The plan title is matched case-insensitively against five names, so "PRO" and "pro" both
     * give plan_pro. Any other title falls back to the generic view_upgrade_options text.
     */
    String getPlanLocalization(String planName){
        if(planName.equalsIgnoreCase("pro")){
            return context.getString(R.string.plan_pro);
        }else if(planName.equalsIgnoreCase("advanced")){
            return context.getString(R.string.plan_advanced);
        }else if(planName.equalsIgnoreCase("premium")){
            return context.getString(R.string.plan_premium);
        }else if(planName.equalsIgnoreCase("ultra")){
            return context.getString(R.string.plan_ultra);
        }else if(planName.equalsIgnoreCase("ultimate")){
            return context.getString(R.string.plan_ultimate);
        }else{
            return context.getString(R.string.view_upgrade_options);
        }
    }

    /**
     * Only Japanese and French keep their own code, and Chinese adds the lowercased country, so
     * zh_TW becomes "zh-tw". Every other language maps to "en".
     */
    String getLang(){
        String lang = "en";
        Locale current = Locale.getDefault();
        if((current.getLanguage().equalsIgnoreCase("ja"))||(current.getLanguage().equalsIgnoreCase("fr"))){
            lang = current.getLanguage();
        }else if(current.getLanguage().equalsIgnoreCase("zh")){
            lang = current.getLanguage() + "-" + current.getCountry().toLowerCase();
        }
        return lang;
    }
}
