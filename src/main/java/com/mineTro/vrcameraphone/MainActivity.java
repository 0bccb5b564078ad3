/*
 * Hosts the app's main screen: it embeds a Unity player, swaps fragments from a shared map inside
 * one content container, and turns results from the shooting, image-editing and gallery activities
 * into fragment switches. On creation it derives the CDN and storage-folder globals, builds the
 * request header map, checks the server's version status, picks the guide or sign-in fragment as
 * the start, and registers a Unity event listener that dispatches on each event's action string.
 * currentFragment holds the simple class name of the visible fragment and drives the bottom
 * navigation, action bar and back behaviour; switchContent is the method that moves it between
 * screens. Deep links carrying a session token are stored in the app database and can trigger a
 * logout, a login or an enterprise building lookup through the server and Firebase. Permission
 * checks record which permissions were already asked, so a later refusal can send the user to the
 * system settings page instead of a request.
 */
package com.mineTro.vrcameraphone;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mineTro.vrcameraphone.applications.BaseActivity;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.building.BuildingDetailFragment;
import com.mineTro.vrcameraphone.gallery.ImportPhotoFragment;
import com.mineTro.vrcameraphone.gallery.OnePressPhotoFragment;
import com.mineTro.vrcameraphone.group.GroupDetailFragment;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.FragmentBackHandler;
import com.mineTro.vrcameraphone.helpers.GoogleAPIHelper;
import com.mineTro.vrcameraphone.helpers.MyFragmentManager;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.PermissionHelper;
import com.mineTro.vrcameraphone.helpers.UnityCommandHelper;
import com.mineTro.vrcameraphone.helpers.UploadPanoramaHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.GoogleAnalyticsData;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.GroupBuildingIndex;
import com.mineTro.vrcameraphone.model.firebase.GroupFirstThreePhotoUrl;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;
import com.mineTro.vrcameraphone.model.unityJsonModel.UnityDataModel;
import com.mineTro.vrcameraphone.model.unityJsonModel.UnityEventModel;
import com.mineTro.vrcameraphone.model.users.Profile;
import com.mineTro.vrcameraphone.shoot.ShootActivity;
import com.mineTro.vrcameraphone.signin.ForgetPasswdFragment;
import com.mineTro.vrcameraphone.signin.SignInFragment;
import com.mineTro.vrcameraphone.signin.SignUpFragment;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.mineTro.vrcameraphone.utils.Log;
import com.unity3d.player.UnityPlayer;
import com.zhy.http.okhttp.callback.FileCallBack;

import minetro.minetro_felix.library.BridgeActivity;
import minetro.minetro_felix.library.interfaces.UnityEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the Unity player and the fragment container; most of its view fields
 * are bound in initUI, so any method touching them assumes onCreate has already called
 * setContentView.
 */
public class MainActivity extends BaseActivity {

    /**
     * Reference to this activity, used inside anonymous listeners and runnables where a bare this
     * would be the anonymous object.
     */
    private MainActivity mActivity = this;
    /**
     * Static so that other classes can reach the running player; it is created once per onCreate
     * as a UnityPlayerWrapper, and the lifecycle overrides forward pause, resume, focus and
     * configuration changes to it.
     */
    public static UnityPlayer mUnityPlayer;
    /**
     * Set in onCreate and returned by getContext(), which helpers such as filterCloudImage and
     * startShoot use for dialogs and HTTP calls.
     */
    static Context context;
    MyFragmentManager mMyFragmentManager;
    LinearLayout bottomNavigation;
    RelativeLayout webviewPage;
    Toolbar toolbar;
    TextView webviewTitle;
    TextView webviewBack;
    WebView webview;
    ImageView navi_camera, navi_more, navi_building;
    TextView teachStartShoot;
    /**
     * Simple class name of the fragment now shown; onCreate overwrites the initial value with the
     * start fragment. It is compared with equals against keys of the fragment map, so it must
     * always be a name that map contains.
     */
    String currentFragment = SignInFragment.class.getSimpleName();
    private FragmentManager fragmentManager;
    private GoogleAPIHelper mGoogleAPIHelper;
    AlertDialog mUpdateAlert;
    private Context mContext;

    /**
     * Shared group data held statically so other screens can read it through the static getters;
     * only the building index can be replaced through its setter.
     */
    private static GroupFirstThreePhotoUrl mGroupFirstThreePhotoUrl = new GroupFirstThreePhotoUrl();
    private static GroupBuildingIndex mGroupBuildingIndex = new GroupBuildingIndex();
    /**
     * Together with the two codes and the flag below, these hold an activity result that
     * onActivityResult does not handle itself, so onResume can replay it once to the sign-in
     * fragment.
     */
    Intent tempIntent;
    int tempRequestCode;
    int tempResultCode;
    boolean changeFragment = false;

    /**
     * Status strings matched case-insensitively against the "status" field of the server's version
     * response in checkUpdateMethod.
     */
    final static String MAINTENANCE = "Maintenance";
    final static String REMIND_UPDATE = "Remind Updated";
    final static String FORCE_UPDATE = "Force Updated";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        mContext = BaseApplication.getAppContext();
        // The CDN is inferred from the API base URL: a base URL containing "vrcam-test-api"
        // selects CDN_TEST, one containing "vrcam-prod-api" selects CDN_PROD, and any other URL
        // falls back to CDN_DEV. Prod is tested first, so it wins if both substrings appear.
        if (Globals.BASE_URL.indexOf("vrcam-prod-api") != -1) {
            Globals.CDN = Globals.CDN_PROD;
        } else if(Globals.BASE_URL.indexOf("vrcam-test-api") != -1) {
            Globals.CDN = Globals.CDN_TEST;
        } else {
            Globals.CDN = Globals.CDN_DEV;
        }
        mGoogleAPIHelper = new GoogleAPIHelper(this);

        String myPackageName = getPackageName();
        // Root of the app's files under external storage; SECOND_FOLDER below it is the hidden
        // folder where per-building data lives, for example SECOND_FOLDER + buildingId +
        // "/HighQuality/" in filterCloudImage. Both folders are created later in this method.
        Globals.ROOT_FOLDER = Environment.getExternalStorageDirectory() + "/Android/data/" + myPackageName + "/files/mineTro";
        Globals.SECOND_FOLDER = Globals.ROOT_FOLDER + "/.FolderList/";

        // With bEmptyToSave set to true, a deep link at launch is only saved; even if the user
        // confirms an account switch, no login is started from here.
        setDeepLinkInfo(getIntent(), true);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String Version = android.os.Build.VERSION.RELEASE;
            String Model = Build.MODEL;
            String Manufacturer = Build.MANUFACTURER;

            // The header map is rebuilt from scratch with app and device details; logoutAction
            // later removes the user and token keys from this same map, so it must exist before
            // any logout.
            Globals.headerMap = new HashMap<>();
            Globals.headerMap.put("mineTro-App-Version", versionName);
            Globals.headerMap.put("mineTro-Mobile-OS", "android");
            Globals.headerMap.put("mineTro-Mobile-Version", Version);
            Globals.headerMap.put("mineTro-Mobile-Model", Model);
            Globals.headerMap.put("mineTro-Mobile-Manufacturer", Manufacturer);

            Log.d("/api/v1/system rq { versionName = %s }", versionName);
            OkHttpHelper okHttpHelper = new OkHttpHelper(this);
            // The version check result is posted to the UI thread before checkUpdateMethod runs,
            // because that method may show dialogs. The message is passed on whether or not the
            // call succeeded; checkUpdateMethod catches JSON errors, so a non-JSON message leads
            // to no dialog.
            okHttpHelper.getVersionFromServer(versionName, new OkHttpHelper.HttpResultListener() {
                @Override
                public void onResult(boolean bSuccess, final String message, Object object) {
                    Log.json(message);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkUpdateMethod(message);
                        }
                    });
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Builds the fragment instances and the name-to-fragment map that switchContent and the
        // Unity bridge both use.
        mMyFragmentManager = new MyFragmentManager(this);//初始化所有需用到的fragments

        //check Guide show
        String startFragmentClass;
        String targetClass = SignInFragment.class.getSimpleName();
        String guideClass = GuideFragment.class.getSimpleName();
        // The guide is shown first only when the stored "IntroSlideInit" value is null or empty;
        // any other value starts on sign-in.
        String introSlideInit = ((BaseApplication) mContext).getDataFromDb("IntroSlideInit");
        if (introSlideInit == null || introSlideInit.equals("")) {
            startFragmentClass = guideClass;
        }else {
            startFragmentClass = targetClass;
        }
        currentFragment = startFragmentClass;

        // Hands the bridge the same fragment map, the container id and the start fragment name, so
        // switches requested from the Unity side use the same instances as this activity.
        BridgeActivity.setSwitchFragment(mMyFragmentManager.getFragmentMap(), R.id.content, startFragmentClass);
        // Each event is first parsed untyped only to read its action, then parsed again with a
        // TypeToken where typed params are needed, since Gson cannot recover a generic parameter
        // type from UnityEventModel.class alone. Actions are compared case-insensitively, and
        // malformed JSON is only logged.
        BridgeActivity.setUnityEventListener(new UnityEventListener() {
            @Override
            public void onEvent(String json) {
                Gson gson = new Gson();
                try {
                    UnityEventModel u = gson.fromJson(json, UnityEventModel.class);
                    // "expired" opens the plan web page; "editImage" starts EditorImageActivity
                    // with request 316, whose RESULT_OK switches from the Unity fragment to
                    // BuildingDetailFragment in onActivityResult.
                    if (u.getAction().equalsIgnoreCase("expired")) {
                        openMweb();
                    } else if (u.getAction().equalsIgnoreCase("editImage")) {
                        Intent i = new Intent(MainActivity.this, EditorImageActivity.class);
                        mActivity.startActivityForResult(i, 316);
                    } else if (u.getAction().equalsIgnoreCase("gaEvent")) {
                        // Analytics events from Unity carry category, event, label type and label,
                        // which are forwarded unchanged to every analytics target.
                        UnityEventModel<GoogleAnalyticsData> mGoogleAnalyticsEvent = gson.fromJson(json, new TypeToken<UnityEventModel<GoogleAnalyticsData>>
                                () {
                        }.getType());
                        GoogleAnalyticsData params = mGoogleAnalyticsEvent.getParams();
                        AnalysisUtils.sendEventToAll(params.getCategory(), params.getEvent(), params.getLabelType(), params.getLabel());
                        android.util.Log.e("native onEvent", "ga sendEvent success");
                    } else if (u.getAction().equalsIgnoreCase("editCloudImage")) {
                        filterCloudImage(json);
                    } else if (u.getAction().equalsIgnoreCase("switch")) {
                        // For "switch", params is a fragment simple name and the source is always
                        // the Unity fragment. When it names ShootActivity, the static
                        // ShootActivity.addPanoramaModel supplies both the fragment to show now
                        // and the data sent to the shoot activity; any other name is switched to
                        // directly.
                        UnityEventModel<String> unityEventModel = gson.fromJson(json, new TypeToken<UnityEventModel<String>>() {
                        }.getType());
                        String param = unityEventModel.getParams();
                        if (param.equalsIgnoreCase(ShootActivity.class.getSimpleName())) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), ShootActivity.addPanoramaModel);
                            switchContent(UnityFragment.class.getSimpleName(), ShootActivity.addPanoramaModel.getFinishToFragment(), false, bundle);
                            startShoot(bundle);
                        } else {
                            switchContent(UnityFragment.class.getSimpleName(), param, false);
                        }
                    } else if (u.getAction().equalsIgnoreCase("exportFloorPlanFile")) {
                    }
                } catch (JsonParseException parseErr) {
                    android.util.Log.e("native onEvent", "json = " + json);
                    android.util.Log.e("native onEvent", "parseErr = " + parseErr.toString());
                }
            }
        });

        // The Unity player is created after the bridge is configured; the GLES mode is read from
        // the player's own settings with 1 as default, and 32-bit colour is turned off.
        mUnityPlayer = new UnityPlayerWrapper(this);

        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        Boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);

        fragmentManager = getSupportFragmentManager();
        //confirm folder exist
        FileUtils.createFolder(Globals.ROOT_FOLDER);
        FileUtils.createFolder(Globals.SECOND_FOLDER);


        // The transaction is begun before setContentView but committed after initUI, so the Unity
        // fragment goes into R.id.content once the layout exists. It is added eagerly under its
        // simple-name tag, while the other fragments are added lazily by switchContent.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        setContentView(R.layout.activity_main);
        initUI();
        fragmentTransaction.add(R.id.content, mMyFragmentManager.getU3dFragment(), UnityFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    /**
     * Opens the image editor on the raw image of the panorama named in a Unity event, downloading
     * it first only when no local copy exists. It reads the panorama list already loaded by the
     * building detail fragment, so that fragment must hold the building's data before Unity sends
     * this event.
     */
    void filterCloudImage(String json) {
        android.util.Log.d("native", "filterCloudImage");
        android.util.Log.d("native", "on unity event, s = " + json);
        Gson gson = new Gson();
        UnityEventModel<UnityDataModel> unityEventModel = gson.fromJson(json, new TypeToken<UnityEventModel<UnityDataModel>>
                () {
        }.getType());
        UnityDataModel param = unityEventModel.getParams();
        final String panoId = param.getCurrentPanoId();
        final String buildingId = param.getBuildingsData().getObjectId();

        List<PanoramasData> panoramas = mMyFragmentManager.getmBuildingDetailFragment().getPanoramaListData();
        // Stays an empty string when no panorama in the list matches panoId.
        String url = "";

        for (PanoramasData data : panoramas) {
            if (panoId.equals(data.getObjectId())) {

                //先由raw_url替代
                url = data.getRawUrl();

                // A non-empty adjusted URL is preferred over the raw one; a timestamp is appended
                // only for cloud storage or current-CDN hosts so a cached copy is not reused, e.g.
                // a CDN URL ending "/x.jpg" becomes "/x.jpg?timeStamp=" plus the current
                // milliseconds.
                String adjusted_raw_url = data.getAdjustedRawUrl();
                if (adjusted_raw_url != null && !adjusted_raw_url.equals("")) {
                    if (adjusted_raw_url.startsWith("https://storage.googleapis.com/")
                            || adjusted_raw_url.startsWith(Globals.CDN)) {
                        adjusted_raw_url = adjusted_raw_url + "?timeStamp=" + System.currentTimeMillis();
                    }

                    url = adjusted_raw_url;
                }
                break;
            }
        }
        // Local cache path SECOND_FOLDER/buildingId/HighQuality/panoId_raw.jpg; the download below
        // writes to the same folder and file name, so a finished download is found here next time
        // and skips the network.
        String path = Globals.SECOND_FOLDER + buildingId + "/HighQuality/" + panoId + "_raw.jpg";
        final File file = new File(path);
        if (!file.exists()) {
            // Missing file: a loading dialog stays up until the download either fails, showing the
            // exception text in a toast, or succeeds and opens the editor. Progress updates are
            // ignored.
            Utils.openLoadingDialog(getContext(), getContext().getString(R.string.loadding_title),
                    getContext().getString(R.string.loadding_des));
            OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
            String img = panoId + "_raw.jpg";
            okHttpHelper.download(url, Globals.SECOND_FOLDER + buildingId + "/HighQuality/",img, new FileCallBack("", "") {

                @Override
                public void onError(Call call, Exception e) {
                    Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    Utils.closeLoadingDialog();
                }

                @Override
                public void onResponse(File response) {
                    Intent i = new Intent(MainActivity.this, EditorImageActivity.class);
                    // The static previewRawPath is how the editor learns which file to open; it is
                    // set before startActivityForResult in both branches, and request 316 routes
                    // the result like the "editImage" event.
                    UnityFragment.previewRawPath = response.getAbsolutePath();
                    Bundle bundle = new Bundle();
                    bundle.putString("buildingId", buildingId);
                    bundle.putString("panoId", panoId);
                    i.putExtras(bundle);
                    mActivity.startActivityForResult(i, 316);
                    Utils.closeLoadingDialog();

                }

                @Override
                public void inProgress(float progress, long total) {
                }
            });

        } else {
            // Cached copy: the editor opens straight away with the same extras and request code,
            // without a loading dialog.
            Intent i = new Intent(this, EditorImageActivity.class);
            UnityFragment.previewRawPath = file.getAbsolutePath();
            Bundle bundle = new Bundle();
            bundle.putString("buildingId", buildingId);
            bundle.putString("panoId", panoId);
            i.putExtras(bundle);
            mActivity.startActivityForResult(i, 316);
        }
    }

    /**
     * Binds views, configures the web page and the bottom navigation buttons; the toolbar must
     * become the support action bar here because switchContent, showBackButton and openMweb call
     * getSupportActionBar().
     */
    private void initUI() {
        UploadPanoramaHelper.init(context);
        webviewTitle = (TextView) findViewById(R.id.webviewTitle);
        webviewPage = (RelativeLayout) findViewById(R.id.webviewPage);
        webview = (WebView) findViewById(R.id.webview);
        bottomNavigation = (LinearLayout) findViewById(R.id.bottom_navigation);

        navi_camera = (ImageView) findViewById(R.id.navi_camera);
        navi_building = (ImageView) findViewById(R.id.navi_building);
        navi_more = (ImageView) findViewById(R.id.navi_more);
        webviewBack = (TextView) findViewById(R.id.webviewBack);
        teachStartShoot = (TextView) findViewById(R.id.teachStartShoot);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundResource(R.drawable.border_layout);
        // JavaScript, database and DOM storage are enabled for the plan portal page that openMweb
        // loads.
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only links whose query has inapp=true stay in this WebView; every other link is
                // handed to an external ACTION_VIEW handler, and a missing handler is just
                // printed. For example "…/plan?inapp=true" loads in place while "…/plan" opens
                // outside the app.
                Uri uri = Uri.parse(url);
                if (uri != null ) {
                    String str = uri.getQueryParameter("inapp");
                    if (str != null && str.equals("true")) {
                        view.loadUrl(url);
                    } else {
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returning true tells the WebView the link was handled here, so in-app pages load
                // only through the explicit loadUrl above.
                return true;
            }
        });

        webviewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
        navi_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the tab already shown does nothing, so the fragment is not hidden and
                // shown again.
                if (currentFragment.equals(ProfileFragment.class.getSimpleName())) {
                    return;
                }
                switchContent(currentFragment, ProfileFragment.class.getSimpleName(), false);
            }
        });

        navi_building.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment.equals(MainTabFragment.class.getSimpleName())) {
                    return;
                }
                switchContent(currentFragment, MainTabFragment.class.getSimpleName(), false);
            }
        });

        navi_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera button goes through startShoot, which checks plan expiry and
                // permissions before launching the shoot activity.
                startShoot();
            }
        });

    }


    /**
     * Starts a new camera capture in a fixed order: an expired plan first offers the plan page and
     * stops; missing permissions (request code 320) trigger a request or a settings prompt and
     * stop; then the working folders are ensured, previews cleared and the AddPanoramaModel built.
     */
    public void startShoot() {
        if (PermissionHelper.isExpired()) {
            AlertHelper.showFunctionDeniedAlert(getContext(), 0, new Utils.AlertDialogCallback() {
                @Override
                public void alertDialogCallback() {
                    openMweb();
                }
            });
            return;
        }

        if(!hasPermissionCamera(320)) {
            return;
        }
        // The hidden temp and slice folders under ROOT_FOLDER are created on demand before each
        // capture.
        String sFile = Globals.ROOT_FOLDER + "/.temp/";
        File file = new File(sFile);
        if (!file.exists()) {
            file.mkdirs();
        }

        sFile = Globals.ROOT_FOLDER + "/.slice/";
        File file1 = new File(sFile);
        if (!file1.exists()) {
            file1.mkdirs();
        }

        Utils.clearPreviewFolder(getContext());

        Bundle bundle = new Bundle();
        AddPanoramaModel addPanoramaModel = new AddPanoramaModel();

        // A camera capture creating new content that both starts from and returns to
        // MainTabFragment; onActivityResult uses the camera display type to choose
        // OnePressPhotoFragment.
        addPanoramaModel.setDisplayType(AddPanoramaModel.DISPLAY_CAMERA);

        addPanoramaModel.setAddType(AddPanoramaModel.ADD_CREATE);
        addPanoramaModel.setFinishToFragment(MainTabFragment.class.getSimpleName());
        addPanoramaModel.setFromFragment(MainTabFragment.class.getSimpleName());
        // The panorama limit is set only when the profile's plan and its custom setting both
        // exist; otherwise the model keeps its default.
        if (UserData.profile.getPlan() != null
                && UserData.profile.getPlan().getCustomSetting() != null) {
            addPanoramaModel.setPanoLimit(UserData.profile.getPlan().getCustomSetting().getPanoramasNumberPerLiveTour());
        }
        bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), addPanoramaModel);

        BaseApplication application = (BaseApplication) BaseApplication.getAppContext();
        // The first capture clears the teaching-hint flag for good and hides the hint, so
        // switchContent no longer shows it on the main tab.
        if (application.getBooleanDataFromDb("DB_KEY_TEACH_START_SHOOT")) {
            application.setBooleanDataToDb("DB_KEY_TEACH_START_SHOOT", false);
            teachStartShoot.setVisibility(View.GONE);
        }

        startShoot(bundle);
        AnalysisUtils.sendEventToAll("Capture", "ClickOnList");

    }

    /**
     * Launches ShootActivity with request 317, whose results 318 and 319 are routed in
     * onActivityResult, and starts a timed analytics event for the capture.
     */
    public void startShoot(Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, ShootActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 317);

        AnalysisUtils.startTimeEventToAll("Capture", "StartUntilDone");
    }

    /**
     * Shows the plan portal only after the stored token is confirmed valid: on success the action
     * bar and bottom navigation are hidden, the title reflects whether the plan has expired, and
     * the web page is made visible; on failure a network error toast is shown.
     */
    public void openMweb() {
        Utils.openLoadingDialog(this, getString(R.string.confdialog_title),
                getString(R.string.loaddialog_login_msg));
        OkHttpHelper okHttpHelper = new OkHttpHelper(this);
        okHttpHelper.isTokenValid(new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(final boolean bSuccess, final String message, Object object) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.closeLoadingDialog();
                        if (bSuccess) {
                            getSupportActionBar().hide();
                            setNavigationShow(false);
                            if (PermissionHelper.isExpired()) {
                                webviewTitle.setText(getString(R.string.plan_expired_title));
                            } else {
                                webviewTitle.setText(getString(R.string.upgrade));
                            }
                            webview.loadUrl(Utils.getPortalPlanUrlWithLoginInfo(MainActivity.this));
                            //清除所有歷史
                            webview.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webview.clearHistory();
                                }
                            }, 1000);
                            webviewPage.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.err_network),Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }


        });
    }

    public void setNavigationShow(boolean bShow) {
        if (bShow) {
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Always false, so none of the switches made from activity results add back stack entries.
        Boolean changeAddToBackStack = false;
        // Request 317 is the shoot activity: 318 means photos were taken, 319 means return to the
        // Unity fragment, and any other result code changes nothing.
        if (requestCode == 317) {
            if (resultCode == 318) {
                // Before showing the new photos, the image replacement list is emptied and the
                // preview folder is deleted, so the next screen sees only this capture's data.
                EditorImageActivity.listReplaceImageModel.clear();
                File outputPreview = new File(Globals.ROOT_FOLDER, "/.preview/");
                if (outputPreview.exists()) {
                    FileUtils.deleteRecursive(this, outputPreview);
                }
                AddPanoramaModel addPanoramaModel = (AddPanoramaModel) data.getSerializableExtra(AddPanoramaModel.class.getSimpleName());
                // Camera captures go to OnePressPhotoFragment and other display types to
                // ImportPhotoFragment, each receiving the shoot result's extras as arguments.
                if (addPanoramaModel.getDisplayType() == AddPanoramaModel.DISPLAY_CAMERA) {
                    //一鍵商家照片是有時間編號的
                    switchContent(currentFragment, OnePressPhotoFragment.class.getSimpleName(), changeAddToBackStack, data.getExtras());
                } else {
                    //商家照片是無時間編號的
                    switchContent(currentFragment, ImportPhotoFragment.class.getSimpleName(), changeAddToBackStack, data.getExtras());
                }

            } else if (resultCode == 319) {
                switchContent(currentFragment, UnityFragment.class.getSimpleName(), changeAddToBackStack);
            }
        } else if (requestCode == 309) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
        } else if (requestCode == ProfileEditFragment.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            mMyFragmentManager.getProfileEditFragment().getPicture();
        } else if (requestCode == ProfileEditFragment.REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK) {
            // Resolves the picked gallery URI to a file path through the media DATA column of the
            // first row and hands that path to the profile edit fragment.
            Uri imageUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            mMyFragmentManager.getProfileEditFragment().getPicture(picturePath);
        } else if (requestCode == 316 && resultCode == RESULT_OK) {
            switchContent(UnityFragment.class.getSimpleName(), BuildingDetailFragment.class.getSimpleName(), changeAddToBackStack);
        } else if (requestCode == GoogleAPIHelper.REQUEST_CODE_SIGN_IN) {
            // Sign-in results are forwarded because the sign-in fragment, not this activity,
            // handles them.
            mMyFragmentManager.getSignInFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 321) {
            // Request 321 carries a picked file; a URI whose path cannot be resolved shows an
            // error toast, otherwise the file opens in TransformImageActivity with request 322,
            // whose result needs no handling here.
            if (data != null) {
                if (getRealPathFromURI(data.getData()) == null) {
                    Toast.makeText(this, "Error file", Toast.LENGTH_LONG).show();
                } else {
                    File f = new File(getRealPathFromURI(data.getData()));
                    Bundle bundle = new Bundle();
                    bundle.putString("filePath", f.getAbsolutePath());
                    Intent i = new Intent(this, TransformImageActivity.class);
                    i.putExtras(bundle);
                    mActivity.startActivityForResult(i, 322);
                }
            }
        } else if (requestCode == 322) {

        } else {
            // Any other request code is parked and replayed to the sign-in fragment in onResume,
            // which Android calls after onActivityResult when the activity returns to the
            // foreground.
            changeFragment = true;
            tempRequestCode = requestCode;
            tempResultCode = resultCode;
            tempIntent = data;
        }
    }

    /**
     * Returns the URI's own path when the resolver gives no cursor; otherwise reads the DATA
     * column of the first row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    /**
     * Merges into existing arguments instead of replacing them, so a fragment reused from the map
     * keeps earlier keys and gains or overwrites the new ones.
     */
    void putBundle(Fragment fragment, Bundle bundle) {
        if (fragment.getArguments() == null) {
            fragment.setArguments(bundle);
        } else {
            fragment.getArguments().putAll(bundle);
        }
    }

    /**
     * Attaches the bundle to the target fragment before switching, so the fragment can read it as
     * arguments when it is shown.
     */
    public void switchContent(String from, String to, Boolean addToBackStack, Bundle bundle) {
        Fragment tofg = mMyFragmentManager.getFragmentMap().get(to);
        putBundle(tofg, bundle);
        switchContent(from, to, addToBackStack);
    }

    /**
     * Hides the source fragment and shows the target, adding the target to the container only the
     * first time, under its simple class name as tag. currentFragment is updated before the side
     * effects below, which then adjust the action bar, back button, bottom navigation, teaching
     * hint and navigation icons for the new screen.
     */
    public void switchContent(String from, String to, Boolean addToBackStack) {
        Fragment fromfg = mMyFragmentManager.getFragmentMap().get(from);
        Fragment tofg = mMyFragmentManager.getFragmentMap().get(to);
        // The action bar is hidden on sign-in and shown again when leaving it, except toward
        // sign-up or forgot-password, which keep it hidden; every other transition leaves it
        // unchanged.
        if (to.equals(SignInFragment.class.getSimpleName())) {
            getSupportActionBar().hide();
        } else if (from.equals(SignInFragment.class.getSimpleName())
                && !to.equals(SignUpFragment.class.getSimpleName())
                && !to.equals(ForgetPasswdFragment.class.getSimpleName())) {
            getSupportActionBar().show();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!tofg.isAdded()) {    // 先判斷是否被add過，往下疊加
            transaction.hide(fromfg).add(R.id.content, tofg, tofg.getClass().getSimpleName()).show(tofg);    // 隱藏當前的fragment，add下一個到Activity中
        } else {
            transaction.hide(fromfg).show(tofg);   // 隱藏當前的fragment，顯示下一個
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        currentFragment = to;
        // Allowing state loss lets switches run from result and network callbacks even after the
        // activity state has been saved, at the cost that such a transaction may not survive a
        // restore.
        transaction.commitAllowingStateLoss();
        // The back button is hidden on the main tab and profile screens and shown on most others;
        // building detail first updates its title colour and hides the button only when
        // UserData.isJgbAccount() is true, otherwise leaving it as it was.
        if (currentFragment.equals(MainTabFragment.class.getSimpleName())
                || currentFragment.equals(ProfileFragment.class.getSimpleName())) {
            //backButton不顯示
            showBackButton(false);
        } else if (currentFragment.equals(BuildingDetailFragment.class.getSimpleName())) {
            getmMyFragmentManager().getmBuildingDetailFragment().setTitleColor();
            if (UserData.isJgbAccount()) {
                //backButton不顯示
                showBackButton(false);
            }
        } else {
            //backButton顯示
            showBackButton(true);
        }
        //各別Fram切換各自作業
        if (from.equals(SignInFragment.class.getSimpleName()) && to.equals(MainTabFragment.class.getSimpleName())) {
            // After a sign-in the main tab is refreshed, whether the user lands on it or directly
            // on a building detail.
            getmMyFragmentManager().getMainTabFragment().refresh();
        } else if (from.equals(SignInFragment.class.getSimpleName()) && to.equals(BuildingDetailFragment.class.getSimpleName())) {
            getmMyFragmentManager().getMainTabFragment().refresh();
        }

        // Leaving the main tab for profile, building detail, group detail or new group closes its
        // search.
        if (from.equals(MainTabFragment.class.getSimpleName())
                && (to.equals(ProfileFragment.class.getSimpleName())
                || to.equals(BuildingDetailFragment.class.getSimpleName())
                || to.equals(GroupDetailFragment.class.getSimpleName())
                || to.equals(NewGroupFragment.class.getSimpleName()))) {
            getmMyFragmentManager().getMainTabFragment().closeSearch();
        }

        // The bottom navigation is visible only on the main tab and profile screens.
        if (to.equals(MainTabFragment.class.getSimpleName())) {
            setNavigationShow(true);
        } else if (to.equals(ProfileFragment.class.getSimpleName())) {
            setNavigationShow(true);
        } else {
            setNavigationShow(false);
        }

        if (to.equals(MainTabFragment.class.getSimpleName())) {
            BaseApplication application = (BaseApplication) BaseApplication.getAppContext();
            // The teaching hint appears only on the main tab and only while its stored flag is
            // still true; startShoot clears that flag.
            if (application.getBooleanDataFromDb("DB_KEY_TEACH_START_SHOOT")) {
                teachStartShoot.setVisibility(View.VISIBLE);
            } else {
                teachStartShoot.setVisibility(View.GONE);
            }
        } else {
            teachStartShoot.setVisibility(View.GONE);
        }
        //更新navigation按鈕圖示
        if (to.equals(MainTabFragment.class.getSimpleName())) {
            // The selected tab's icon and the camera icon are tinted with the enterprise colour;
            // switches to any other screen leave the icons as they were.
            navi_more.setImageResource(R.drawable.navi_more);
            navi_building.setImageDrawable(
                    Utils.changeDrawableColor(this, R.drawable.navi_livetour_select, Globals.enterpriseColor));
            navi_camera.setImageDrawable(
                    Utils.changeDrawableColor(this, R.drawable.camera_round, Globals.enterpriseColor));
        } else if (to.equals(ProfileFragment.class.getSimpleName())) {
            navi_building.setImageResource(R.drawable.navi_livetour);
            navi_more.setImageDrawable(
                    Utils.changeDrawableColor(this, R.drawable.navi_more_select, Globals.enterpriseColor));
            navi_camera.setImageDrawable(
                    Utils.changeDrawableColor(this, R.drawable.camera_round, Globals.enterpriseColor));
        }
    }


    /**
     * Enables and displays the up arrow together, so the home button is never active while
     * invisible or the reverse.
     */
    public void showBackButton(boolean bShow) {
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(bShow);
        ab.setDisplayHomeAsUpEnabled(bShow);
    }

    public MyFragmentManager getmMyFragmentManager() {
        return mMyFragmentManager;
    }

    public void setAppBarTextColor(int color) {
        toolbar.setTitleTextColor(color);
    }

    public void pauseUnity() {
        android.util.Log.d("MainAct", "pauseUnity");
        mUnityPlayer.pause();
    }

    public void resumeUnity() {
        android.util.Log.d("MainAct", "resumeUnity");

        mUnityPlayer.resume();
    }

    public void quitApp() {
        finish();
    }

    /**
     * Deletes the temporary processing folder, shuts down the Unity player, then ends the app's
     * own process.
     */
    @Override
    protected void onDestroy() {
        String tempPath = Globals.ROOT_FOLDER + "/.processing/";
        File file = new File(tempPath);
        FileUtils.deleteDirectory(this, file);
        mUnityPlayer.quit();
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unity rendering is paused and resumed together with the activity.
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        // A parked activity result is replayed once and the flag cleared first so it cannot run
        // twice; otherwise, unless the Unity fragment is showing, the status bar is set grey on
        // API 21 and 22 and white above 22, and left alone below 21.
        if (changeFragment == true) {
            changeFragment = false;
            mMyFragmentManager.getSignInFragment().onActivityResult(tempRequestCode, tempResultCode, tempIntent);
        } else {
            if (!currentFragment.equals(UnityFragment.class.getSimpleName())) {
                //5.0~5.1
                if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
                    Utils.setStatusBar(this, Color.GRAY);
                } else if (Build.VERSION.SDK_INT > 22){//6.0~
                    Utils.setStatusBar(this, Color.WHITE);
                }
            }
        }
    }

    public Toolbar getToolBar() {
        return toolbar;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unity also receives configuration and window focus changes directly.
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE key events go to Unity; all others take the normal dispatch path.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);

        return super.dispatchKeyEvent(event);
    }

    /**
     * Back handling in priority order: WebView history first, then closing the web page with
     * per-screen restoration, then letting a fragment consume the press, and finally the default
     * behaviour.
     */
    void backAction() {
        if (webview.canGoBack()) {
            webview.goBack(); // goBack()表示返回WebView的上一頁面
            return;
        }
        if (webviewPage.getVisibility() == View.VISIBLE) {
            // On the Unity screen the refreshed profile is sent to Unity after the web page
            // closes, and the method returns without showing the action bar again.
            if (currentFragment.equals(UnityFragment.class.getSimpleName())) {
                //關閉webview後，更新Unity的profile
                UnityDataModel model = new UnityDataModel();
                model.setProfile(UserData.profile);
                String json = new Gson().toJson(model);
                UnityCommandHelper.sendEventOnRefreshProfile(json);
                webviewPage.setVisibility(View.GONE);
                return;
            } else if (currentFragment.equals(ProfileFragment.class.getSimpleName())) {
                // On the profile or main tab screens the bottom navigation that openMweb hid is
                // restored, and the profile screen also redraws its content.
                getmMyFragmentManager().getProfileFragment().initDisplay();
                setNavigationShow(true);
            } else if (currentFragment.equals(MainTabFragment.class.getSimpleName())) {
                setNavigationShow(true);
            }
            getSupportActionBar().show();
            webviewPage.setVisibility(View.GONE);
            return;
        }
        // handleBackPress returns true when a fragment consumed the press, in which case the
        // activity itself is not closed.
        if (!FragmentBackHandler.Helper.handleBackPress(this)) {
            android.util.Log.d("mainAct", "default back()");
            super.onBackPressed(); // 不能回退且没有自定义代码，退出当前Activity
        }
    }
    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Clears the stored login data and tokens, the per-building folder, theme and deep-link
     * globals, user headers and the analytics profile, then resets each fragment that holds user
     * data and finally shows sign-in unless it is already showing.
     */
    public void logoutAction() {
        //reset signIn
        mGoogleAPIHelper.resetAuthState();
        ((BaseApplication) mContext).removeDataFromDb("loginType");
        ((BaseApplication) mContext).removeDataFromDb("account");
        ((BaseApplication) mContext).removeDataFromDb("password");
        ((BaseApplication) mContext).removeDataFromDb("DB_KEY_SESSION_TOKEN");
        ((BaseApplication) mContext).removeDataFromDb("DB_KEY_PROFILE");

        ((BaseApplication) mContext).removeDataFromDb("panonoPassword");
        ((BaseApplication) mContext).removeDataFromDb("panonoAccount");
        ((BaseApplication) mContext).removeDataFromDb("panonoApiToken");
        Globals.panonoToken = null;

        //clear folder directory
        File file = new File(Globals.SECOND_FOLDER);
        FileUtils.deleteDirectory(mContext, file);

        //reset theme
        Globals.enterpriseColor = Globals.DEFAULT_COLOR;
        Globals.deeplinkAction = null;
        Globals.buildingIdforEnterprise = null;

        //reset header
        Globals.headerMap.remove("mineTro-User-Id");
        Globals.headerMap.remove("mineTro-Token");
        Globals.headerMap.remove("mineTro-Token-Type");

        AnalysisUtils.resetProfile();

        //reset display
        if (mMyFragmentManager.getMainTabFragment().viewPager != null) {
            mMyFragmentManager.getMainTabFragment().viewPager.setCurrentItem(0);
        }
        if (mMyFragmentManager.getMainTabFragment().getBuildingFragment() != null) {
            mMyFragmentManager.getMainTabFragment().getBuildingFragment().logout();
        }
        if (mMyFragmentManager.getMainTabFragment().getGroupFragment() != null) {
            mMyFragmentManager.getMainTabFragment().getGroupFragment().logout();
        }

        if (mMyFragmentManager.getmBuildingDetailFragment() != null) {
            mMyFragmentManager.getmBuildingDetailFragment().logout();
        }
        mMyFragmentManager.getSignInFragment().logout();

        if (!currentFragment.equals(SignInFragment.class.getSimpleName())) {
            switchContent(currentFragment, SignInFragment.class.getSimpleName(), false);
        }
    }

    /**
     * Overridden without calling super, so no instance state is written for this activity or its
     * fragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * optString returns an empty string for a missing status, which matches none of the three
     * constants and shows nothing. Force update shows a non-cancelable dialog, remind update a
     * dismissable one, and maintenance a hint whose confirm button closes the activity.
     */
    void checkUpdateMethod(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.optString("status").equalsIgnoreCase(FORCE_UPDATE)) {
                //強制更新
                showUpdateDialog(true);
            } else if (obj.optString("status").equalsIgnoreCase(REMIND_UPDATE)) {
                //提醒更新
                showUpdateDialog(false);
            } else if (obj.optString("status").equalsIgnoreCase(MAINTENANCE)) {
                //維護中
                Utils.alertHintShow(this, "", getString(R.string.msg_maintenance),
                        getString(R.string.ok), new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {
                                finish();
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The forced variant cannot be cancelled and closes the activity right after opening the
     * store; the reminder variant adds a cancel button. The dialog is kept in mUpdateAlert so that
     * cancel listener can dismiss it.
     */
    void showUpdateDialog(boolean bForce) {
        if (bForce) {
            mUpdateAlert = new AlertDialog.Builder(this)
                    .setTitle(R.string.updatedialog_title)
                    .setPositiveButton(R.string.updatedialog_bt_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            launchGooglePlayFromPackageName(getApplicationContext().getPackageName());
                            finish();
                        }
                    }).setCancelable(false)
                    .show();
        } else {
            mUpdateAlert = new AlertDialog.Builder(this)
                    .setTitle(R.string.updatedialog_title)
                    .setPositiveButton(R.string.updatedialog_bt_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            launchGooglePlayFromPackageName(getApplicationContext().getPackageName());
                        }
                    })
                    .setNegativeButton(R.string.updatedialog_bt_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUpdateAlert.dismiss();
                        }
                    })
                    .show();
        }
    }

    //去Google play更新
    void launchGooglePlayFromPackageName(String packageName)
    {
        // The market scheme opens the store page for the package; if no app can handle it, the
        // exception is only printed, and a forced update still closes the activity afterwards.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the link has a sessionToken, even while the switch-account question is
     * still open. When a switch is needed the user is asked first, and only on confirm is the
     * current account logged out, the link saved and, if bEmptyToSave is false, a login started. A
     * link without a token changes nothing and returns false.
     */
    boolean setDeepLinkInfo(Intent intent, boolean bEmptyToSave) {
        boolean bSuccess = false;
        Uri data = intent.getData();
        if (data != null) {
            //（1）建立本地登入方式
            final String sessionToken = data.getQueryParameter("sessionToken");
            if (sessionToken != null) {
                if (isNeedSwitchAccount(sessionToken)) {
                    Utils.askAlertShow(getContext(), getString(R.string.switch_account),
                            getString(R.string.switch_account_hint),
                            getString(R.string.switch_button), getString(R.string.cancel),
                            new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            logoutAction();
                            saveDeepLinkData(intent);
                            //清除目前帳號，並用此帳號重新登入
                            if (!bEmptyToSave) {
                                mMyFragmentManager.getSignInFragment().loginAction(sessionToken);
                            }
                        }
                    });
                } else {
                    saveDeepLinkData(intent);
                }
                bSuccess = true;
            }
        }
        return bSuccess;
    }

    /**
     * Applies the headquarter's main colour from the stored profile as theme, when present and
     * non-empty, then asks the server about the enterprise building. On success the returned
     * message is used as the key under "buildings/" for a single Firebase read; on failure the
     * camera is opened instead, unless currentFragment equals ShootActivity's name.
     */
    void enterpriseDeepLinkAction() {
        //（1）查詢是否為公司
        String profileJson = ((BaseApplication) mContext).getDataFromDb("DB_KEY_PROFILE");
        Gson gson = new Gson();
        Profile profile = null;
        try {
            profile = gson.fromJson(profileJson, Profile.class);
        } catch (JsonParseException parseErr) {

        }
        if (profile != null) {
            if (profile.getHeadquarter() != null) {
                if (profile.getHeadquarter().getMainColor() != null
                        && !profile.getHeadquarter().getMainColor().equals("")) {
                    //set theme color
                    Globals.enterpriseColor = Color.parseColor(profile.getHeadquarter().getMainColor());
                    getmMyFragmentManager().getMainTabFragment().setThemeColor();
                }
            }
        }

        //（2）php查詢建築物
        final OkHttpHelper mOkHttpHelper = new OkHttpHelper(context);
        mOkHttpHelper.getBuildingForEnterprise(Globals.buildingIdforEnterprise, new OkHttpHelper.HttpResultListener() {
            @Override
            public void onResult(boolean bSucess, final String message, Object object) {
                //（3）firebase查詢建築物 get mBuildings
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bSucess) {
                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                            DatabaseReference ref = database.getReference().child("buildings/" + message);
                            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Only the four known child keys are copied into the Buildings
                                    // object; other children are ignored.
                                    Buildings mBuilding = new Buildings();
                                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                                        if ("Owner".equals(data.getKey())) {
                                            mBuilding.setOwner(data.getValue().toString());
                                        } else if ("Panoramas".equals(data.getKey())) {
                                            mBuilding.setPanoramas((Map<String, String>) data.getValue());
                                        } else if ("Properties".equals(data.getKey())) {
                                            mBuilding.setProperties((Map<String, String>) data.getValue());
                                        } else if ("data".equals(data.getKey())) {
                                            mBuilding.setData(data.getValue(BuildingsData.class));
                                        }
                                    }
                                    //switch to buildingDetail Fragment
                                    Globals.buildingIdforEnterprise = null;
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(Buildings.class.getSimpleName(), mBuilding);
                                    mActivity.switchContent(currentFragment,
                                            BuildingDetailFragment.class.getSimpleName(), false, bundle);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        } else {
                            //if not null then shoot
                            if (!currentFragment.equals(ShootActivity.class.getSimpleName()))
                                startShoot();//無建築物時自動開啟相機
                        }
                    }
                });
            }
        });

    }

    /**
     * Action and building id are copied to globals only when present, so an absent key leaves the
     * previous global value. A session token marks the login type as local and replaces the stored
     * token.
     */
    void saveDeepLinkData(Intent intent) {
        Uri data = intent.getData();
        String action = data.getQueryParameter("action");
        if (action != null) {
            Globals.deeplinkAction = action;
        }
        String buildingId = data.getQueryParameter("buildingId");
        if (buildingId != null) {
            Globals.buildingIdforEnterprise = buildingId;
        }
        String sessionToken = data.getQueryParameter("sessionToken");
        //登入方式
        if (sessionToken != null) {
            ((BaseApplication) mContext).setDataToDb("loginType", "local");
            ((BaseApplication) mContext).setDataToDb("DB_KEY_SESSION_TOKEN", sessionToken);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //second登入相關作業
        if (!mGoogleAPIHelper.checkIntent(intent)) {
            setIntent(intent);

            // On the sign-in screen a deep link with a token leads to a login with the stored
            // token, read back after setDeepLinkInfo saved it.
            if (currentFragment.equals(SignInFragment.class.getSimpleName())) {
                String sessionToken;
                //deep Link登入
                if (setDeepLinkInfo(intent, false)) {
                    sessionToken = ((BaseApplication) mContext).getDataFromDb("DB_KEY_SESSION_TOKEN");
                    mMyFragmentManager.getSignInFragment().loginAction(sessionToken);
                }

            } else if (currentFragment.equals(SignUpFragment.class.getSimpleName()) || currentFragment.equals(ForgetPasswdFragment.class.getSimpleName())) {

                // On sign-up or forgot-password the screen first switches back to sign-in, then
                // logs in with the stored token if one exists.
                if (setDeepLinkInfo(intent, false)) {
                    if (currentFragment == null) {
                        return;
                    }
                    switchContent(currentFragment, SignInFragment.class.getSimpleName(), false);
                    String sessionToken;
                    if (mContext == null) {
                        return;
                    }
                    //跳回登入頁面登入
                    sessionToken = ((BaseApplication) mContext).getDataFromDb("DB_KEY_SESSION_TOKEN");
                    if (sessionToken == null) {
                        return;
                    }
                    mMyFragmentManager.getSignInFragment().loginAction(sessionToken);
                }

            } else {
                //ignore not data
                if (intent != null) {
                    // On any other screen a link without data is ignored; a token for the current
                    // account plus the "enterprise" action starts the enterprise building lookup.
                    Uri data = intent.getData();
                    if (data == null) {
                        return;
                    }
                    //（1）建立本地登入方式
                    setDeepLinkInfo(intent, false);
                    //（2）查詢是否為公司
                    String sessionToken = data.getQueryParameter("sessionToken");
                    if (sessionToken != null) {
                        //檢查token是否相同
                        if (!isNeedSwitchAccount(sessionToken)) {
                            if (Globals.deeplinkAction != null) {
                                if (Globals.deeplinkAction.equals("enterprise")) {
                                    enterpriseDeepLinkAction();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True means the new token needs an account switch: any stored login type other than "local"
     * returns true; otherwise a non-empty stored token that differs from the new one returns true.
     * For example a local login holding token "A" with new token "B" gives true, while no stored
     * token gives false.
     */
    boolean isNeedSwitchAccount(String newToken) {
        boolean bSame = false;
        String token = ((BaseApplication) mContext).getDataFromDb("DB_KEY_SESSION_TOKEN");
        String loginType = ((BaseApplication) mContext).getDataFromDb("loginType");
        //判斷本地登入及Session token相同
        if (loginType != null && !loginType.equals("local")) {
            bSame = true;
        } else if (token != null && !token.equals("")) {
            if (!token.equals(newToken)) {
                bSame = true;
            }
        }
        return bSame;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start passes the current intent to the Google sign-in helper.
        mGoogleAPIHelper.checkIntent(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static GroupFirstThreePhotoUrl getGroupFirstThreePhotoUrl() {
        return mGroupFirstThreePhotoUrl;
    }

    public static GroupBuildingIndex getGroupBuildingIndex() {
        return mGroupBuildingIndex;
    }

    public static void setGroupBuildingIndex(GroupBuildingIndex data) {
        mGroupBuildingIndex = data;
    }

    public static Context getContext() {
        return context;
    }

    public String getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Every requested permission is recorded as asked, which shouldRequestPermission reads to
        // tell a first request from a refused one.
        for (String permission : permissions) {
            ((BaseApplication) mContext).setDataToDb("PermissionAsked_" + permission, "true");
        }
        boolean bSuccess = true;
        // Success needs every result granted; an empty result array leaves bSuccess true. Only
        // 301, 304 and 307 have follow-up actions, so granting request 320 does not start shooting
        // by itself.
        if (grantResults.length > 0) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED)
                    bSuccess = false;
            }
        }

        if (bSuccess) {
            switch (requestCode) {
                case 301: //相簿
                    mMyFragmentManager.getProfileEditFragment().dispatchGalleryIntent();
                    break;
                case 304: //建築物上傳照片
                    mMyFragmentManager.getmBuildingDetailFragment().itemClickAction();
                    break;
                case 307: /* 相機權限 */
                    mMyFragmentManager.getProfileEditFragment().dispatchTakePictureIntent();
                    break;
            }
        }
    }

    /**
     * Returns true only when every permission needed for the action code is granted: 320 checks
     * camera, storage read and write, and both location permissions; 307 checks camera and
     * storage. When any is missing it either requests them or offers the settings page, and
     * returns false; other codes return false without asking.
     */
    public boolean hasPermissionCamera(int actionCode) {
        boolean bHas = false;
        int permissionCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionLocationCoarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionLocationFine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        switch (actionCode) {
            case 320:
                if (permissionCamera != PackageManager.PERMISSION_GRANTED ||
                        permissionWrite != PackageManager.PERMISSION_GRANTED ||
                        permissionRead != PackageManager.PERMISSION_GRANTED ||
                        permissionLocationCoarse != PackageManager.PERMISSION_GRANTED ||
                        permissionLocationFine != PackageManager.PERMISSION_GRANTED) {

                    //此函數設計給開發者告訴用戶為何要同意APP取權限，回傳為bool，
                    //若選擇過不在顯示，則會回false
                    boolean bShowCamera = true;
                    boolean bShowWrite = true;
                    boolean bShowLocationCoarse = true;
                    boolean bShowLocationFine = true;

                    // Below API 23 there are no runtime prompts, so every flag stays true; a
                    // request is made only when every checked permission may still be asked,
                    // otherwise the settings dialog is offered.
                    if (Build.VERSION.SDK_INT >= 23) {
                        bShowCamera = shouldRequestPermission(Manifest.permission.CAMERA);
                        bShowWrite = shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        bShowLocationFine = shouldRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                        bShowLocationCoarse = shouldRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    if (bShowCamera && bShowWrite && bShowLocationFine && bShowLocationCoarse) {
                        //沒有給權限，也沒有選擇過不在顯示，正常申請權限
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                actionCode);
                    } else {
                        //沒有給權限，也有選擇過不在顯示，這時用AlertDialog(顯示原因 -> 確定，
                        //可以寫request code or Inten去Settings後，再使用step2)跳轉設定頁面改權限；
                        Utils.askAlertShow(this, getString(R.string.request_permission_title),
                                getString(R.string.request_permission_des), getString(R.string.request_permission_settings),
                                getString(R.string.cancel), new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {
                                openSetting();
                            }
                        });
                    }
                    bHas = false;
                } else {
                    //有給相機權限時的操作
                    bHas = true;
                }
                break;
            case 307:
                if (permissionCamera != PackageManager.PERMISSION_GRANTED ||
                        permissionWrite != PackageManager.PERMISSION_GRANTED ||
                        permissionRead != PackageManager.PERMISSION_GRANTED) {

                    //此函數設計給開發者告訴用戶為何要同意APP取權限，回傳為bool，
                    //若選擇過不在顯示，則會回false
                    boolean bShowCamera = true;
                    boolean bShowWrite = true;

                    if (Build.VERSION.SDK_INT >= 23) {
                        bShowCamera = shouldRequestPermission(Manifest.permission.CAMERA);
                        bShowWrite = shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (bShowCamera && bShowWrite) {
                        //沒有給權限，也沒有選擇過不在顯示，正常申請權限
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                actionCode);
                    } else {
                        //沒有給權限，也有選擇過不在顯示，這時用AlertDialog(顯示原因 -> 確定，
                        //可以寫request code or Inten去Settings後，再使用step2)跳轉設定頁面改權限；
                        Utils.askAlertShow(this, getString(R.string.request_permission_title),
                                getString(R.string.request_permission_des), getString(R.string.request_permission_settings),
                                getString(R.string.cancel), new Utils.AlertDialogCallback() {
                            @Override
                            public void alertDialogCallback() {
                                openSetting();
                            }
                        });
                    }
                    bHas = false;
                } else {
                    //有給相機權限時的操作
                    bHas = true;
                }
                break;
        }
        return bHas;
    }

    /**
     * Returns true when storage read and write are both granted. Otherwise it requests them if
     * write may still be asked; if not, only codes 301 and 304 offer the settings page, and other
     * codes return false silently.
     */
    public boolean hasPermissionStorage(int actionCode) {
        boolean bHas = false;

        int permissionRead = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionRead != PackageManager.PERMISSION_GRANTED ||
                permissionWrite != PackageManager.PERMISSION_GRANTED) {

            //此函數設計給開發者告訴用戶為何要同意APP取權限，回傳為bool，
            //若選擇過不在顯示，則會回false
            boolean bShowWrite = true;

            if (Build.VERSION.SDK_INT >= 23) {
                bShowWrite = shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (bShowWrite) {
                //沒有給權限，也沒有選擇過不在顯示，正常申請權限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        actionCode);
            } else {
                if (actionCode == 301
                        || actionCode == 304) {
                    //沒有給權限，也有選擇過不在顯示，這時用AlertDialog(顯示原因 -> 確定，
                    //可以寫request code or Inten去Settings後，再使用step2)跳轉設定頁面改權限；
                    Utils.askAlertShow(this, getString(R.string.request_permission_title),
                            getString(R.string.request_permission_des), getString(R.string.request_permission_settings),
                            getString(R.string.cancel), new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            openSetting();
                        }
                    });
                }
            }
        } else {
            bHas = true;
        }

        return bHas;
    }

    /**
     * True when the permission was never recorded as asked or the system says a rationale should
     * be shown. After a refusal with "don't ask again", the record exists and the rationale is
     * false, so this returns false and the caller offers settings instead.
     */
    private boolean shouldRequestPermission(String permission) {
        String asked = ((BaseApplication) mContext).getDataFromDb("PermissionAsked_" + permission);
        return asked == null || asked.equals("")
                || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    /**
     * Opens this app's system details page, where the user can grant permissions by hand.
     */
    void openSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public TextView getTeachStartShoot() {
        return teachStartShoot;
    }

    /**
     * Opens OccupationActivity only when all three hold: occupation code 0, userType "adminv2",
     * and a headquarter that is missing or has a null or empty id.
     */
    public void checkOccupations() {
        //occupationCode 是否為未選擇（0） => 集團建檔
        if (UserData.profile.getOccupationCode() == 0
                && Globals.userType.equals("adminv2")
                && (UserData.profile.getHeadquarter() == null
                || UserData.profile.getHeadquarter().getObjectId() == null
                || UserData.profile.getHeadquarter().getObjectId().equals("")
        )) {
            Intent intent = new Intent(this, OccupationActivity.class);
            startActivity(intent);
        }
    }

}
