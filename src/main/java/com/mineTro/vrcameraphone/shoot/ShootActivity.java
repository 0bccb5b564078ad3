/*
 * Runs a panorama capture screen with five modes, chosen from tabs: handheld LENS, Bluetooth
 * ROTATOR, INSTA through SDKApi, THETA over Wi-Fi, and a PANONO fragment flow. For LENS and
 * ROTATOR, init() builds one DMD_Capture shooter, and mCallbackInterface drives the rest: camera
 * start, each photo, stitching, equirectangular output, then XMP tagging and a gallery thumbnail
 * refresh. Each on…Click mode method hides the other modes' layouts, stops their previews and
 * saves the mode; onResume and the Bluetooth, location and Wi-Fi receivers call these methods
 * again when conditions change. The flags selectedMode, isStartShoot, mIsCameraReady and
 * isRotatorMode are read by nearly every handler. A 16 ms Timer keeps posting progressUiRunnable
 * to animate the pie progress.
 */
package com.mineTro.vrcameraphone.shoot;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.adobe.internal.xmp.XMPException;
import com.melsatra.arvbmg.hdr.HdrResult;
import com.melsatra.sdk.SDKApi;
import com.melsatra.sdk.camera.BaseCamera;
import com.melsatra.sdk.camera.BaseCameraController;
import com.melsatra.sdk.event.CameraStatusChangedEvent;
import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.ui.player.capture.CapturePlayerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.welletor.dmd_lib.CallbackInterfaceShooter;
import com.welletor.dmd_lib.DMD_Capture;
import com.google.android.material.tabs.TabLayout;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.applications.BaseActivity;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.BluetoothHelper;
import com.mineTro.vrcameraphone.helpers.DMDSDKUtil;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.GLSurfaceViewRendererBuilder;
import com.mineTro.vrcameraphone.helpers.ImageLoadLogic;
import com.mineTro.vrcameraphone.helpers.MyFragmentManager;
import com.mineTro.vrcameraphone.helpers.PermissionUiHelper;
import com.mineTro.vrcameraphone.helpers.SensorHelper;
import com.mineTro.vrcameraphone.helpers.ThetaHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.shoot.tutorial.DialogTransparentForTutorialRotator;
import com.mineTro.vrcameraphone.theta.view.ImageRow;
import com.mineTro.vrcameraphone.theta.view.MJpegView;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.mineTro.vrcameraphone.utils.Log;
import com.mineTro.vrcameraphone.view.DialogTransparent;
import com.mineTro.vrcameraphone.view.PieProgressDrawable;
import com.liulishuo.filedownloader.FileDownloader;
import com.nativesystem.Core;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also listens for SDKApi preview and capture status changes; these listeners are attached only
 * while the INSTA camera is in use.
 */
public class ShootActivity extends BaseActivity implements BaseCameraController.IPreviewStatusChangedListener,
        BaseCameraController.ICaptureStatusChangedListener {
    /**
     * Read from the launching intent in readBundle, handed to the PANONO fragments, and sent back
     * with its display type set in onGalleryClick.
     */
    public static AddPanoramaModel addPanoramaModel;
    /**
     * Null until init() runs; onCreate resets it, so a shooter left from an earlier instance is
     * never reused; releaseShooter is called in onDestroy.
     */
    public static DMD_Capture mDMDCapture;
    public static final String MERCURY = "Mercury";
    public static final String TORRAS = "Torras";
    /**
     * The mode strings are saved under DB_KEY_LAST_SHOOT_MODE and compared with equals or
     * equalsIgnoreCase; the tab order in initStart and onTabSelected maps LENS, ROTATOR, INSTA,
     * THETA, PANONO to positions 0 to 4.
     */
    public final String ROTATOR = "rotator";
    public final String THETA = "theta";
    public final String INSTA = "insta";
    public final String LENS = "lens";
    public final String PANONO = "panono";
    /**
     * This default holds only until onCreate reads the saved mode from prefs.
     */
    public String selectedMode = ROTATOR;

    @BindView(R.id.bottomLayout)
    LinearLayout bottomLayout;
    @BindView(R.id.connectingLayout)
    RelativeLayout connectingLayout;
    Context context;
    @BindView(R.id.dmdShooterContainer)
    RelativeLayout mRelativeLayout;
    Fragment currentFragment;
    GLSurfaceViewRendererBuilder glSurfaceViewRendererBuilder;
    @BindView(R.id.goGallery)
    ImageView goGallery;
    @BindView(R.id.hdrButton)
    TextView hdrButton;
    @BindView(R.id.instaLayout)
    RelativeLayout instaLayout;
    /**
     * Set only by the shooter's onCameraStarted and onCameraStopped callbacks; the shoot button
     * ignores clicks while it is false, and onResume re-enters the LENS or ROTATOR mode when it is
     * false.
     */
    boolean mIsCameraReady = false;
    @BindView(R.id.lensBox)
    LinearLayout lensBox;
    @BindView(R.id.lensListMenu)
    TextView lensListMenu;
    @BindView(R.id.live_view)
    MJpegView mJpegView;
    TimerTask mTimerTask;
    @BindView(R.id.panonoRootLayout)
    RelativeLayout panonoRootLayout;
    PermissionUiHelper permissionUiHelper;
    PieProgressDrawable pieProgressDrawable;
    @BindView(R.id.preview_player)
    CapturePlayerView previewPlayer;
    @BindView(R.id.progressBarCircle)
    ImageView progressBarCircle;
    @BindView(R.id.shoot)
    TextView shootButton;
    @BindView(R.id.shootEffect)
    ImageView shootEffect;
    AlphaAnimation shootEffectAni;
    @BindView(R.id.shootHintText)
    TextView shootHintText;
    @BindView(R.id.shootLayout)
    RelativeLayout shootLayout;
    SoundPool soundpool;
    @BindView(R.id.tabs)
    TabLayout tabLayout;
    ThetaHelper thetaHelper;
    @BindView(R.id.thetaLayout)
    RelativeLayout thetaLayout;
    Timer timer;
    @BindView(R.id.tutorialButton)
    ImageButton tutorialButton;
    @BindView(R.id.compassIndicator)
    TextView tvCompassIndicator;
    @BindView(R.id.countDown)
    TextView tvCountDown;
    @BindView(R.id.countDownButton)
    TextView tvCountDownButton;
    @BindView(R.id.mercury)
    TextView tvMercury;
    @BindView(R.id.torras)
    TextView tvTorras;
    boolean hdrEnabled = false;
    boolean isStartShoot = false;
    boolean progressStart = false;
    boolean takePicSucAnimate = false;
    /**
     * Set while progressUiRunnable runs on the UI thread, so the timer task skips posting another
     * copy and preparingToShoot does not restart the progress mid-update.
     */
    boolean uiThreadRuning = false;
    boolean isInited = false;
    boolean isRotatorConnected = false;
    boolean isRotatorMode = false;
    /**
     * Both defaults are replaced by the display's pixel size in onCreate before any startCamera
     * call uses them.
     */
    int mWidth = 400;
    int mHeight = 500;
    /**
     * Pie progress level from 0 to 100, advanced by 4 per timer tick.
     */
    int progressState = 0;
    int shootSound;
    int iCountDown = 0;
    /**
     * Null until the first CameraStatusChangedEvent; every check compares with READY.equals(...)
     * or ==, so a null status simply counts as not ready.
     */
    BaseCamera.CameraSyncStatus mCameraStatus;
    String selectedLens = TORRAS;
    FragmentManager fragmentManager;
    MyFragmentManager mMyFragmentManager;
    /**
     * fileName is set in stitchingCompleted and read in onFinishGeneratingEqui; picSavePath is set
     * only when readBundle finds intent extras.
     */
    String fileName = null;
    String picSavePath = null;
    ImageView circleImage;
    BaseApplication appContext;
    /**
     * Callbacks from the DMD shooter; some of them hop to the UI thread with runOnUiThread, while
     * onCameraStarted and onFinishGeneratingEqui touch views directly.
     */
    private CallbackInterfaceShooter mCallbackInterface = new CallbackInterfaceShooter() {
        // Counts the photos of the current panorama; onFinishGeneratingEqui resets it to 0, so the
        // next panorama's first photo is again count 1.
        int mNumberTakenImages = 0;

        @Override
        public void onCameraStopped() {
            mIsCameraReady = false;
        }

        // Clears isStartShoot and marks the camera ready; the rotator shows the HDR button, and
        // handheld mode turns the shoot button to the enterprise color to show it can be pressed.
        @Override
        public void onCameraStarted() {
            isStartShoot = false;
            mIsCameraReady = true;
            shootHintText.setText("");
            if (isRotatorMode) {
                hdrButton.setVisibility(View.VISIBLE);
            } else {
                shootButton.setBackground(Utils.changeDrawableColor(ShootActivity.this, R.drawable.camera_round_lgarge, Globals.enterpriseColor));
            }
        }

        @Override
        public void preparingToShoot() {
            // Starts the pie progress only if it is not already running; from then on
            // progressUiRunnable, posted by the timer, moves it to 100 and hides it.
            runOnUiThread(() -> {
                if (!uiThreadRuning && !progressStart) {
                    progressStart = true;
                    takePicSucAnimate = true;
                    progressState = 0;
                    pieProgressDrawable.setLevel(progressState);
                    shootEffect.setVisibility(View.VISIBLE);
                    progressBarCircle.setVisibility(View.VISIBLE);
                    // Hides the white flash overlay after 100 ms.
                    handler.postDelayed(flashCloseUiRunnable, 100);
                }
            });
        }

        @Override
        public void photoTaken() {
            // The first photo fixes the heading written into the XMP: currentDegree 0 becomes 360,
            // 370 becomes -1, and 90 stays 90; later photos only clear the hint.
            mNumberTakenImages++;
            if (mNumberTakenImages <= 0) {
                setInstructionMessage(R.string.shoot_inithint);
            } else if (mNumberTakenImages == 1) {
                setInstructionMessage(-1);
                // Keep the heading of the first shot, an out-of-range value is marked as -1
                if (currentDegree < 0 || currentDegree > 360) {
                    currentDegree = -1;
                }
                firstPhotoDegree = currentDegree != 0 ? currentDegree : 360;
                Log.d("TakeImages = %d, Degree = %f", mNumberTakenImages, currentDegree);
            } else {
                setInstructionMessage(-1);
            }
            // From here on, shoot clicks are ignored and deviceVerticalityChanged clears the hint
            // instead of showing the start hint.
            isStartShoot = true;
            runOnUiThread(() -> soundpool.play(shootSound, 1.0f, 1.0f, 0, 0, 1.0f));
        }

        @Override
        public void stitchingCompleted(HashMap<String, Object> info) {
            Log.d("stitchingCompleted");
            // The name is the current time in whole seconds plus "_topLogo.jpg", written under
            // picSavePath, whose folder is created if missing.
            String time = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            File dir = new File(picSavePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            fileName = time + "_topLogo.jpg";
            // Requests an equirectangular image 4096 pixels wide; when generation ends the shooter
            // calls onFinishGeneratingEqui, which reads the same fileName.
            mDMDCapture.genEquiAt(picSavePath + "/" + fileName, 4096, 0, 0, false, false);
            Log.i("stitchingCompleted path = ", picSavePath + "/" + fileName);
        }

        @Override
        public void shootingCompleted(boolean completed) {
            Log.d("shootingCompleted");
            // Stops the camera and hides the overlays, then opens a loading dialog;
            // onFinishGeneratingEqui closes it and restarts the camera.
            runOnUiThread(() -> {
                isStartShoot = false;
                mDMDCapture.stopCamera();
                yinyangView.setVisibility(View.GONE);
                shootHintText.setVisibility(View.GONE);
                circleImage.setVisibility(View.GONE);
                Utils.openLoadingDialog(context, context.getString(R.string.loaddialog_panoimage_title),
                        context.getString(R.string.loaddialog_panoimage_msg));
            });
        }

        @Override
        public void deviceVerticalityChanged(int isVertical) {
            // A value of 1 means the phone is held upright: the hint is the start hint before
            // shooting and empty during it; any other value shows the wrong-position warning, and
            // the shoot button refuses clicks while that warning text is shown.
            if (isVertical == 1) {
                if (!isStartShoot) {
                    setInstructionMessage(R.string.shoot_inithint);
                } else {
                    setInstructionMessage(-1);
                }
            } else {
                setInstructionMessage(R.string.shoot_poswrongwarn);
            }
        }

        @Override
        public void onFinishGeneratingEqui() {
            Log.d("onFinishGeneratingEqui");
            if (selectedMode.equals(LENS)) {
                showYinyangView();
            }
            isStartShoot = false;
            shootHintText.setVisibility(View.VISIBLE);
            // The camera was stopped in shootingCompleted; onCameraStarted fires again once it is
            // running.
            mDMDCapture.startCamera(context, mWidth, mHeight);
            bottomLayout.setVisibility(View.VISIBLE);
            lensListMenu.setVisibility(View.VISIBLE);
            tvCompassIndicator.setVisibility(View.VISIBLE);
            Utils.closeLoadingDialog();
            File file = new File(picSavePath + "/" + fileName);
            // XMP with the first heading is always written; the position only once the single
            // location fix from readBundle has arrived.
            try {
                Log.d("FirstPhotoDegree = " + firstPhotoDegree);
                FileUtils.addXmpToFile(file, location, firstPhotoDegree);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XMPException e) {
                e.printStackTrace();
            }
            loadPhotoOnGoGalleryButton();
            mNumberTakenImages = 0;
            // rotatorQuality_mixpanel holds the label from the latest circle detection, or
            // "normal" if none has run.
            AnalysisUtils.sendEventToAll("Capture", "RotatorCaptureDone", "quality", rotatorQuality_mixpanel);
        }

        // Stops Bluetooth discovery and ends the connection timer, then, in ROTATOR mode only,
        // shows a tutorial chosen by prefs, a connected toast, the yinyang overlay and an active
        // shoot button.
        @Override
        public void onRotatorConnected() {
            isRotatorConnected = true;
            bluetoothHelper.stopDiscoverDevices();
            AnalysisUtils.endTimeEventToAll("Capture", "RotatorBluetooth_Duration", "");
            AnalysisUtils.sendEventToAll("Capture", "RotatorBluetooth_EndTime");
            runOnUiThread(() -> {
                if (selectedMode.equals(ROTATOR)) {
                    if (prefs.getBoolean("KEY_IS_NEED_FIRST_SHOW_TUTORIAL", true)) {
                        dialogTutorialForRotator.createFullTutorial().show();
                    } else if (prefs.getBoolean("KEY_IS_SETTINGS_LOCATION_TIPS", true)
                            && !prefs.getBoolean("KEY_IS_NOT_SHOW_CORRECTION_TUTORIAL", false)) {
                        dialogTutorialForRotator.createAlertTutorial().show();
                    }
                    View toastView = getLayoutInflater().inflate(R.layout.toast_connected,
                            (ViewGroup) findViewById(R.id.connected_toast));
                    // The toast sits 65 dp below the top: at density 2.0 that is 130 pixels.
                    int yOffset = (int) (context.getResources().getDisplayMetrics().density * 65);
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.TOP, 0, yOffset);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(toastView);
                    toast.show();
                    // onRotatorClick queued a hide 500 ms out, while showYinyangView shows after
                    // 300 ms; without this removal the pending hide would hide the overlay just
                    // shown.
                    handler.removeCallbacks(hideRunnable);
                    showYinyangView();
                    connectingLayout.setVisibility(View.GONE);
                    shootButton.setBackground(Utils.changeDrawableColor(ShootActivity.this, R.drawable.camera_round_lgarge, Globals.enterpriseColor));
                }
            });
        }

        // Hides the overlay after 50 ms, shows the connecting layout and greys out the shoot
        // button; the shoot click also checks isRotatorConnected.
        @Override
        public void onRotatorDisconnected() {
            isRotatorConnected = false;
            runOnUiThread(() -> {
                if (selectedMode.equals(ROTATOR)) {
                    hideYinyangView(50);
                    connectingLayout.setVisibility(View.VISIBLE);
                    shootButton.setBackground(Utils.changeDrawableColor(ShootActivity.this, R.drawable.camera_round_lgarge, Color.GRAY));
                }
            });
        }

        // The callbacks from here down are required by the interface and do nothing.
        @Override
        public void canceledPreparingToShoot() {
        }

        @Override
        public void compassEvent(HashMap<String, Object> info) {
        }

        @Override
        public void onDirectionUpdated(float direction) {
        }

        @Override
        public void onExposureChanged(DMD_Capture.ExposureMode mode) {
        }

        @Override
        public void onFinishClear() {
        }

        @Override
        public void onFinishRelease() {
        }

        @Override
        public void onFinishedRotating() {
        }

        @Override
        public void onShotsOriginalImagesReady(String[] paths) {
        }

        @Override
        public void onStartedRotating() {
        }

        @Override
        public void shotTakenPreviewReady(Bitmap bitmap) {
        }

        @Override
        public void takingPhoto() {
        }
    };
    double FL;
    /**
     * Created once, in init(); a GL overlay drawn above the camera while waiting or aiming, and
     * toggled by showYinyangView, hideRunnable and the countdown.
     */
    GLSurfaceView yinyangView = null;
    /**
     * The view returned by initShooter; INSTA and THETA detach its children into
     * tempViewForSamsungS8, and LENS and ROTATOR put them back when it is empty.
     */
    ViewGroup viewGroup = null;
    // Holds the shooter's child views while they are detached from viewGroup
    View[] tempViewForSamsungS8;
    /**
     * Created on the main thread with the activity, so every runnable posted here runs on the UI
     * thread.
     */
    Handler handler = new Handler();
    SensorHelper sensorHelper;
    // Related to wifi change
    WifiReceiver wifiReceiver = new WifiReceiver();
    /**
     * Discovery is started by onRotatorClick and onResume, and stopped by onRotatorConnected and
     * onPause.
     */
    BluetoothHelper bluetoothHelper = BluetoothHelper.getInstance();
    /**
     * Written by the sensor listener on each event; read when the first photo is taken.
     */
    float currentDegree = 0;
    float firstPhotoDegree = 0;
    boolean isUnregisterSensor = false;
    SensorEventListener sensorListener;
    DialogTransparentForTutorialRotator dialogTutorialForRotator;
    DialogTransparent dialogTutorialForLens;
    /**
     * Refreshed only when mLocationReceiver sees a provider change.
     */
    boolean isGpsEnabled, isNetworkEnabled;
    /**
     * Null until the single fix requested in readBundle arrives; it is passed as-is to the THETA
     * and INSTA shoot calls and to the XMP writer.
     */
    Location location;
    String rotatorQuality_mixpanel = "normal";

    /**
     * Sets up the shared state in a fixed order: reset flags, sensor, intent data, SDK, dialogs,
     * sizes, sound and progress. Then the buttons, the timer, the restored mode and the receivers.
     * initStart comes late because the mode methods use views, helpers and sizes set up earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shooter);
        ButterKnife.bind(this);

        // The status bar is gray on API 21 and 22 and white above them; lower versions are left
        // untouched.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            Utils.setStatusBar(this, Color.GRAY);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Utils.setStatusBar(this, Color.WHITE);
        }

        fragmentManager = getSupportFragmentManager();
        mMyFragmentManager = new MyFragmentManager(this);
        currentFragment = null;
        isInited = false;
        isStartShoot = false;
        isRotatorConnected = false;
        isRotatorMode = false;
        // Cleared so init() builds a new shooter for this activity instead of reusing the static
        // one.
        mDMDCapture = null;
        context = this;
        thetaHelper = new ThetaHelper(this);
        appContext = (BaseApplication) BaseApplication.getAppContext();
        //取得sensor manager
        sensorHelper = new SensorHelper(context);
        registerSensor();

        // Called before initStart, since the mode methods may need picSavePath and the location
        // request.
        readBundle();

        // Force using initial ui
        RelativeLayout relativeLayoutRoot = (RelativeLayout) findViewById(R.id.activityShooter_relativeLayoutRoot);
        bottomLayout.setVisibility(View.VISIBLE);

        // insta sdk init
        initInstaSdk();

        permissionUiHelper = new PermissionUiHelper(this, relativeLayoutRoot);

        dialogTutorialForRotator = new DialogTransparentForTutorialRotator(this);
        dialogTutorialForRotator.setOnCloseListener(new DialogTransparentForTutorialRotator.OnCloseListener() {
            @Override
            public void onClose() {
                if (selectedMode.equalsIgnoreCase(ROTATOR))
                    appContext.setBooleanDataToDb("DB_KEY_TEACH_FIRST_ROTATOR", false);
            }
        });

        dialogTutorialForLens = new DialogTransparent(this, R.layout.dialog_tutorial);
        dialogTutorialForLens.setOnCloseListener(new DialogTransparent.OnCloseListener() {
            @Override
            public void onClose() {
                if (selectedMode.equalsIgnoreCase("lens"))
                    appContext.setBooleanDataToDb("DB_KEY_TEACH_FIRST_HANDHELD", false);
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Full display size in pixels; passed to every startCamera call.
        mWidth = outMetrics.widthPixels;
        mHeight = outMetrics.heightPixels;


        shootEffectAni = new AlphaAnimation(1, 0);
        // One stream is enough: only the shutter sound plays, once per photo taken.
        soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        shootSound = soundpool.load(context, R.raw.camera_shoot, 1);

        pieProgressDrawable = new PieProgressDrawable();
        pieProgressDrawable.setColor(Color.GREEN);
        progressBarCircle.setImageDrawable(pieProgressDrawable);
        progressBarCircle.setVisibility(View.INVISIBLE);

        circleImage = new ImageView(context);
        circleImage.setAlpha(0.3f);

        // The saved countdown is 0, 3 or 10; any other stored value leaves the button's layout
        // background.
        if (appContext.getIntFromDb("DB_KEY_LAST_COUNTDOWN", 0) == 0) {
            tvCountDownButton.setBackgroundResource(R.drawable.timmer_off);
        } else if (appContext.getIntFromDb("DB_KEY_LAST_COUNTDOWN", 0) == 3) {
            tvCountDownButton.setBackgroundResource(R.drawable.timmer_3);
        } else if (appContext.getIntFromDb("DB_KEY_LAST_COUNTDOWN", 0) == 10) {
            tvCountDownButton.setBackgroundResource(R.drawable.timmer_10);
        }


        // Runs on every layout pass: the HDR and countdown buttons show only in rotator mode, with
        // the lens chooser closed and the lens menu visible. This overrides their visibility set
        // anywhere else.
        lensBox.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (lensBox.getVisibility() == View.GONE && lensListMenu.getVisibility() == View.VISIBLE && isRotatorMode) {
                hdrButton.setVisibility(View.VISIBLE);
                tvCountDownButton.setVisibility(View.VISIBLE);
            } else {
                hdrButton.setVisibility(View.GONE);
                tvCountDownButton.setVisibility(View.GONE);
            }
        });

        lensListMenu.setBackgroundResource(R.drawable.lens_chooser_close);
        // The HDR state is restored here, but setHdrButtonBG cannot set exposure yet because
        // mDMDCapture is still null; the exposure is set again on the shoot click.
        hdrEnabled = appContext.getBooleanDataFromDbDefaultFalse("DB_KEY_LAST_ENABLED_HDR");
        setHdrButtonBG();

        //shoot button
        shootButton.setBackground(Utils.changeDrawableColor(this, R.drawable.camera_round_lgarge, Globals.enterpriseColor));
        thetaHelper.setMJpegView(mJpegView);
        // Dispatches on selectedMode: THETA and INSTA shoot through ThetaHelper after an SSID
        // check; LENS and ROTATOR start the DMD shooter after several guards.
        shootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if is using theta to shoot, send shoot command
                closeLensSwitcher();
                // Shooting needs the Wi-Fi SSID to contain "THETA"; the live view is stopped
                // during the shot and restarted in the result callback, whether or not the shot
                // succeeded.
                if (selectedMode.equalsIgnoreCase(THETA)) {
                    String ssid = Utils.getWifiSsid(context.getApplicationContext());

                    if (ssid.contains("THETA") == false)
                        return;

                    mJpegView.stopPlay();
                    thetaHelper.stopLive();
                    Utils.openLoadingDialog(ShootActivity.this, getString(R.string.loaddialog_vrimage_title), getString(R.string.loaddialog_vrimage_msg));
                    thetaHelper.shoot(location, new ThetaHelper.ShootResultListener() {
                        @Override
                        public void onResult(boolean bCompleted, String fileName) {
                            runOnUiThread(() -> {
                                Utils.closeLoadingDialog();
                                if (bCompleted) {
                                    loadPhotoOnGoGalleryButton();
                                    AnalysisUtils.sendEventToAll("Capture", "ThetaCaptureDone");
                                }
                                thetaHelper.live(mJpegView);
                                mJpegView.play();
                            });
                        }
                    });
                } else if (selectedMode.equalsIgnoreCase(INSTA)) {
                    // Needs an SSID containing "ONE X"; the preview stream is closed for the shot
                    // and reopened afterwards, and hdrEnabled is passed along to the shot.
                    String ssid = Utils.getWifiSsid(context);
                    if (ssid.contains("ONE X") == false)
                        return;
                    SDKApi.getInstance().closePreviewStream();
                    Utils.openLoadingDialog(ShootActivity.this, getString(R.string.loaddialog_vrimage_title), getString(R.string.loaddialog_vrimage_msg));
                    thetaHelper.shoot(hdrEnabled, location, new ThetaHelper.ShootResultListener() {
                        @Override
                        public void onResult(boolean bCompleted, String fileName) {
                            runOnUiThread(() -> {
                                Utils.closeLoadingDialog();
                                Log.rd("insta shoot bCompleted", bCompleted);
                                if (bCompleted) {
                                    loadPhotoOnGoGalleryButton();
                                    AnalysisUtils.sendEventToAll("Capture", "InstaCaptureDone");
                                }
                                SDKApi.getInstance().startPreviewStream();
                            });
                        }
                    });
                } else {
                    // The click is refused while the wrong-position warning shows, until the
                    // camera is ready, while shooting, or in rotator mode without a connected
                    // rotator.
                    if (getString(R.string.shoot_poswrongwarn).equalsIgnoreCase(shootHintText.getText().toString()))
                        return;

                    if ((mIsCameraReady == false) || isStartShoot) return;
                    if (isRotatorMode && !isRotatorConnected) {
                        Toast.makeText(ShootActivity.this, "Rotator Disconnected", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Uses HD resolution whenever the shooter reports it can.
                    if (mDMDCapture.canShootHD()) {
                        mDMDCapture.setResolutionHD();
                    }

                    // Handheld capture needs a gyroscope and always locks exposure on the first
                    // shot; the rotator uses HDR exposure or a locked exposure, depending on
                    // hdrEnabled.
                    if (!isRotatorMode) {
                        if (!isGyroExists()) {
                            Toast.makeText(ShootActivity.this, getString(R.string.err_no_gyro), Toast.LENGTH_LONG).show();
                            return;
                        }
                        mDMDCapture.setExposureLockedOnFirst();
                    } else {  //rotator mode
                        if (mDMDCapture != null) {
                            if (hdrEnabled)
                                mDMDCapture.setExposureHDR();
                            else
                                mDMDCapture.setExposureLockedOnFirst();
                        }
                    }

                    // Controls stay hidden until onFinishGeneratingEqui or backAction shows them
                    // again.
                    bottomLayout.setVisibility(View.GONE);
                    hdrButton.setVisibility(View.GONE);
                    lensListMenu.setVisibility(View.GONE);
                    tvCompassIndicator.setVisibility(View.GONE);
                    tvCountDownButton.setVisibility(View.GONE);
                    shootEffect.setVisibility(View.VISIBLE);
                    handler.postDelayed(flashCloseUiRunnable, 100);

                    // The countdown is read again at click time, so a change made through
                    // onCountDownClick applies to the next shot.
                    if (appContext.getIntFromDb("DB_KEY_LAST_COUNTDOWN", 0) == 3) {
                        iCountDown = 3;
                    } else if (appContext.getIntFromDb("DB_KEY_LAST_COUNTDOWN", 0) == 10) {
                        iCountDown = 10;
                    } else {
                        iCountDown = 0;
                    }

                    // Only the rotator honors the countdown: with 3, runnableCountDown shows 3, 2,
                    // 1 a second apart and then starts shooting; handheld mode starts at once.
                    if (isRotatorMode && iCountDown != 0) {
                        // handle Count Down
                        handler.post(runnableCountDown);
                    } else {
                        // start shooting immediately!
                        AnalysisUtils.sendEventToAll("Capture", "RotatorCaptureStart");
                        mDMDCapture.startShooting(Globals.ROOT_FOLDER + "/.slice/");
                    }
                }
            }
        });

        tabLayout.setTabTextColors(Color.BLACK, Globals.enterpriseColor);

        circleImage.setVisibility(View.INVISIBLE);
        shootEffectAni.setDuration(300);
        shootEffect.setAnimation(shootEffectAni);

        // onTimerTick must run first because it creates mTimerTask; the task fires every 16 ms
        // from the start.
        progressState = 0;
        onTimerTick();
        timer = new Timer();
        timer.schedule(mTimerTask, 0, 16);

        //Init Default
        selectedLens = prefs.getString("DB_KEY_LAST_USED_LENS", MERCURY);
        // Restores the last lens and mode, defaulting to MERCURY and ROTATOR, before initStart
        // picks the matching tab.
        selectedMode = prefs.getString("DB_KEY_LAST_SHOOT_MODE", ROTATOR);
        // Enters the saved mode through the matching on…Click method.
        initStart();

        // For Bluetooth
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // mReceiver reacts to Bluetooth on and off, and wifiReceiver to network changes; onResume
        // registers all three receivers and onPause unregisters them.
        registerReceiver(mReceiver, filter);

        // For network change
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, iFilter);

        // EventBus for InstaCameraSDK
        EventBus.getDefault().register(this);
    }

    /**
     * Points SDKApi at the app context and a cache folder, sets up FileDownloader, and copies the
     * "hdr_source" assets into /Insta_SDK/Source/ only when that folder does not exist yet.
     */
    private void initInstaSdk() {
        SDKApi.getInstance().setApplicationContext(this.getApplicationContext());
        SDKApi.getInstance().setCacheFolder("/Insta_SDK/");
        FileDownloader.setup(context);

        //Copy to H&R source folder
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Insta_SDK/Source/");
        // Checking only whether the folder exists means the copy runs once per device storage; a
        // folder that exists but is partly filled is not refilled.
        if (!dir.exists()) {
            FileUtils.copyFilesFromAssets(this, "hdr_source", dir.getAbsolutePath());
        }
        // Ties the preview player to the activity lifecycle.
        previewPlayer.setLifecycle(getLifecycle());
    }

    void closeLensSwitcher() {
        if (lensBox.getVisibility() == View.VISIBLE) {
            lensListMenu.setBackgroundResource(R.drawable.lens_chooser_close);
            lensBox.setVisibility(View.GONE);
        }
    }

    /**
     * Detaches the tab listener while selecting, so select() does not fire onTabSelected; the mode
     * method is then called directly, once. An unknown saved mode falls through to LENS at tab 0.
     */
    void initStart() {
        tabLayout.removeOnTabSelectedListener(onTabSelectedListener);
        if (selectedMode.equalsIgnoreCase(PANONO)) {
            tabLayout.getTabAt(4).select();
            onPanonoClick();
        } else if (selectedMode.equalsIgnoreCase(THETA)) {
            tabLayout.getTabAt(3).select();
            onThetaClick();
        } else if (selectedMode.equalsIgnoreCase(INSTA)) {
            tabLayout.getTabAt(2).select();
            onInstaClick();
        } else if (selectedMode.equalsIgnoreCase(ROTATOR)) {
            tabLayout.getTabAt(1).select();
            onRotatorClick();
        } else { // LENS
            tabLayout.getTabAt(0).select();
            onLensClick();
        }
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
    }

    /**
     * Marks the chosen lens label black on the selected background and the other white on the
     * plain one.
     */
    void setSelectLensTvUi(TextView selectedTv, TextView notSelectTv) {
        selectedTv.setBackgroundResource(R.drawable.lens_select_bg);
        selectedTv.setTextColor(Color.BLACK);
        notSelectTv.setBackgroundResource(R.drawable.lens_bg);
        notSelectTv.setTextColor(Color.WHITE);
    }

    /**
     * Sets the HDR button image to match hdrEnabled and, once the shooter exists, switches its
     * exposure between HDR and locked-on-first.
     */
    void setHdrButtonBG() {
        if (hdrEnabled) {
            hdrButton.setBackgroundResource(R.drawable.hdr_on);
            if(mDMDCapture != null ){
                mDMDCapture.setExposureHDR();
            }
        } else {
            hdrButton.setBackgroundResource(R.drawable.hdr_off);
            if(mDMDCapture != null ){
                mDMDCapture.setExposureLockedOnFirst();
            }
        }
    }

    /**
     * Runs once per activity, guarded by isInited. It builds and configures the shooter with the
     * DMDSDKUtil flags and hooks up circle detection. It adds the shooter view, the circle overlay
     * and, once, the yinyang GL view, then sets the lens and stores FL for drawCircle.
     */
    void init() {

        if (isInited) return;

        mDMDCapture = new DMD_Capture();
        mDMDCapture.setRotatorExtendedTimeoutMode(DMDSDKUtil.enableRotatorExtendedTimeoutMode());
        mDMDCapture.setHDRLegacyMode(DMDSDKUtil.enableHDRLegacyMode());
        mDMDCapture.setHDRProgressiveMode(DMDSDKUtil.enableHDRProgressiveMode());
        mDMDCapture.setUseDefaultFocalLengthMode(DMDSDKUtil.enableDefaultFocalLengthMode());
        mDMDCapture.setReducedGyroFilteringMode(DMDSDKUtil.enableReducedGyroFiltering());
        mDMDCapture.setCircleDetectionCallback(new DMD_Capture.CircleDetectionCallback() {
            @Override
            public void onCircleDetectionFinished(int CCResult) {
                // CCResult is used as an ordinal of detectResult: 0 shows a toast, 1 draws a
                // yellow circle with quality "normal", 2 red with "bad", and 3 green with "good".
                detectResult result = detectResult.values()[CCResult];
                Log.d("rmh result detection:" + CCResult);
                if (result == detectResult.DMDCircleDetectionInvalidInput) {
                    Toast.makeText(context, "Something went wrong in detecting the lens.", Toast.LENGTH_SHORT).show();
                } else if (result == detectResult.DMDCircleDetectionCircleNotFound) {
                    drawCircle(R.drawable.yellowcircle);
                    rotatorQuality_mixpanel = "normal";
                } else if (result == detectResult.DMDCircleDetectionBad) {
                    drawCircle(R.drawable.redcircle);
                    rotatorQuality_mixpanel = "bad";
                } else if (result == detectResult.DMDCircleDetectionGood) {
                    drawCircle(R.drawable.greencircle);
                    rotatorQuality_mixpanel = "good";
                }
            }
        });

        // Passes the current display rotation; the returned ViewGroup holds the live camera view
        // and is the reference frame for drawCircle.
        viewGroup = mDMDCapture.initShooter(context, mCallbackInterface, this.getWindowManager().getDefaultDisplay().getRotation(), false, false);

        mRelativeLayout.addView(viewGroup);
        mRelativeLayout.addView(circleImage);
        if (yinyangView == null) {
            yinyangView = new GLSurfaceView(context); //This is to draw the animated yinyang

            // GLES 2 with an RGBA 8888 config, 16-bit depth and a translucent surface, so the
            // camera shows through around the drawing; the view is 512 pixels tall, centered.
            yinyangView.setEGLContextClientVersion(2);
            yinyangView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            yinyangView.getHolder().setFormat(PixelFormat.TRANSLUCENT);  //透明

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 512);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            yinyangView.setLayoutParams(layoutParams);

            glSurfaceViewRendererBuilder = new GLSurfaceViewRendererBuilder(getResources());
            GLSurfaceView.Renderer renderer = glSurfaceViewRendererBuilder.Build();

            yinyangView.setRenderer(renderer);

            yinyangView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            mRelativeLayout.addView(yinyangView);
            // A surface view normally sits behind the window; on top, it draws over the camera
            // view. The mode methods turn this off when they hide the view.
            yinyangView.setZOrderOnTop(true);
        }

        // Lens type: 2 for Torras, 3 for Mercury
        if (selectedLens.equalsIgnoreCase(TORRAS)) {
            mDMDCapture.setLens(2);

        } else {
            mDMDCapture.setLens(3);
        }
        mDMDCapture.setLensSelected(true);
        // FL is read once here and reused by every drawCircle call.
        FL = mDMDCapture.getFL();
        isInited = true;
    }


    /**
     * Loads the gallery button thumbnail from a source that depends on the mode: the THETA's last
     * thumbnail bytes, an INSTA raw file rendered to a cached preview, or else the newest local
     * panorama.
     */
    void loadPhotoOnGoGalleryButton() {
        if (context == null) return;
        // A new ThetaHelper is created for this load instead of using the thetaHelper field.
        if (selectedMode.equalsIgnoreCase(THETA)) {
            new ThetaHelper(context).loadPhoto(new ThetaHelper.LoadThumbnailListener() {
                @Override
                public void onResult(byte[] thetaThumbnail) {
                    Glide.with(getApplicationContext())
                            .load(thetaThumbnail).apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.color.panorama_bg_before_upload))
                            .transition(new DrawableTransitionOptions().crossFade())
                            .into(goGallery);
                }
            });
        } else if (selectedMode.equalsIgnoreCase(INSTA)) {
            // The INSTA thumbnail is cached as .preview/thumb_<raw name>; if the file is missing,
            // the SDK generates it without HDR, and the load is posted back to the UI thread.
            new ThetaHelper(context, true).loadRawForInsta(new ThetaHelper.LoadInstaRawListener() {
                @Override
                public void onResult(File file) {
                    Log.rd("RawFile isNull", file == null);
                    if (file != null) {
                        final File thumbnailTarget = new File(Globals.ROOT_FOLDER + "/.preview/thumb_" + file.getName());
                        Log.rd("thumbnailTarget Path", thumbnailTarget.getAbsolutePath());
                        if (thumbnailTarget.exists()) {
                            Log.e("thumbnailTarget exists");
                            Glide.with(getApplicationContext())
                                    .load(thumbnailTarget).apply(new RequestOptions()
                                    .centerCrop()
                                    .placeholder(R.color.panorama_bg_before_upload))
                                    .transition(new DrawableTransitionOptions().crossFade())
                                    .into(goGallery);
                        } else {
                            // Wraps the raw file path in an IWork, the form the SDK's generate
                            // call takes.
                            IWork iWork = SDKApi.getInstance().getWorkByUrl(new String[]{file.getAbsolutePath()});
                            SDKApi.getInstance().generate(iWork, SDKApi.HDRType.NONE, false, thumbnailTarget.getAbsolutePath(), new SDKApi.IGenerateResult() {

                                @Override
                                public void onSuccess(HdrResult hdrResult) {
                                    goGallery.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide.with(getApplicationContext())
                                                    .load(thumbnailTarget).apply(new RequestOptions()
                                                    .centerCrop()
                                                    .placeholder(R.color.panorama_bg_before_upload))
                                                    .transition(new DrawableTransitionOptions().crossFade())
                                                    .into(goGallery);

                                        }
                                    });
                                }

                                @Override
                                public void onFail(int errorCode) {
                                    Log.e("gen thumb1 errorCode = " + errorCode);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Scans every row from ImageLoadLogic and keeps the file with the largest
            // lastModified; with none, the button is left as it is.
            ImageLoadLogic iLogic = new ImageLoadLogic(context);
            File lastPhoto = null;
            // For example, files modified at times 100, 300 and 200 leave lastPhoto as the one at
            // 300; on equal times, the earlier row wins.
            for (ImageRow r : iLogic.loadAll()) {
                File f = new File(r.getFullFilePath());
                if (lastPhoto == null)
                    lastPhoto = f;
                if (f.lastModified() > lastPhoto.lastModified())
                    lastPhoto = f;
            }

            // The signature is length plus "@" plus the modified time, so Glide fetches again
            // whenever the newest file is rewritten under the same path.
            if (lastPhoto != null) {
                Glide.with(context)
                        .load(lastPhoto).apply(new RequestOptions()
                        .signature(new ObjectKey("" + lastPhoto.length() + "@" + lastPhoto.lastModified()))
                        .centerCrop()
                        .placeholder(R.color.panorama_bg_before_upload))
                        .transition(new DrawableTransitionOptions().crossFade())
                        .into(goGallery);
            }
        }
    }

    /**
     * Adds to existing arguments instead of replacing them, so keys set earlier on a reused
     * fragment survive.
     */
    void putBundle(Fragment fragment, Bundle bundle) {
        if (fragment.getArguments() == null)
            fragment.setArguments(bundle);
        else
            fragment.getArguments().putAll(bundle);
    }

    /**
     * Looks up both fragments by tag in MyFragmentManager, gives the target the bundle, hides the
     * source and shows the target through showFragment, which also records it as currentFragment.
     */
    public void switchContent(String fromFragmentTag, String toFragmentTag, Bundle bundle) {
        Fragment from = (Fragment) mMyFragmentManager.getFragmentMap().get(fromFragmentTag);
        Fragment to = (Fragment) mMyFragmentManager.getFragmentMap().get(toFragmentTag);

        putBundle(to, bundle);
        fragmentManager.beginTransaction().hide(from).commit();
        showFragment(to);
    }

    /**
     * Ignored while shooting. Hides every other mode and stops the camera. It then reshows the
     * last PANONO fragment with a fresh model or, on first entry, picks the launch, connect or
     * import fragment.
     */
    void onPanonoClick() {
        if (isStartShoot) return;

        selectedMode = PANONO;
        prefs.setString("DB_KEY_LAST_SHOOT_MODE", selectedMode);

        connectingLayout.setVisibility(View.GONE);
        tutorialButton.setVisibility(View.GONE);
        shootLayout.setVisibility(View.GONE);
        tvCompassIndicator.setVisibility(View.GONE);

        if (yinyangView != null) {
            yinyangView.setVisibility(View.GONE);
            yinyangView.setZOrderOnTop(false);
        }

        panonoRootLayout.setVisibility(View.VISIBLE);
        mRelativeLayout.setVisibility(View.GONE);
        thetaLayout.setVisibility(View.GONE);
        instaLayout.setVisibility(View.GONE);
        mJpegView.stopPlay();
        mJpegView.setVisibility(View.GONE);
        mJpegView.setZOrderOnTop(false);
        thetaHelper.stopLive();

        if (mDMDCapture != null)
            mDMDCapture.stopCamera();

        // Once a fragment has been shown, later entries reuse it and skip the choice below.
        if (currentFragment != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), addPanoramaModel);
            putBundle(currentFragment, bundle);

            showFragment(currentFragment);
            return;
        }

        // skipPanonoDialog "true" with no Globals.panonoToken gives the connect fragment, with a
        // token the import fragment; any other value, null included, gives the launch fragment.
        String skipPanonoDialog = appContext.getDataFromDb("skipPanonoDialog");
        boolean isConnectedWithOauth = (skipPanonoDialog != null && skipPanonoDialog.equals("true"));
        BackHandledFragment fragment;
        if (isConnectedWithOauth) {
            if (Globals.panonoToken == null) {
                fragment = mMyFragmentManager.getPanonoConnectFragment();
            } else {
                fragment = mMyFragmentManager.getImportPanonoFragment();
            }
        } else {
            fragment = mMyFragmentManager.getPanonoLaunchFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), addPanoramaModel);
        putBundle(fragment, bundle);
        showFragment(fragment);
    }

    /**
     * Adds the fragment to panonoLayout the first time, otherwise only shows it; each call pushes
     * a back-stack entry.
     */
    void showFragment(Fragment fragment) {
        if (fragment.isAdded())
            fragmentManager.beginTransaction().show(fragment).addToBackStack(null).commit();
        else
            fragmentManager.beginTransaction().add(R.id.panonoLayout, fragment).show(fragment).addToBackStack(null).commit();
        currentFragment = fragment;
    }

    /**
     * Switches to INSTA: hides the other modes, stops the DMD camera, detaches the shooter's
     * children, and opens the SDK camera over AP once permissions pass. Preview starts later, when
     * onCameraStatusChangeEvent receives READY.
     */
    void onInstaClick() {
        panonoRootLayout.setVisibility(View.GONE);
        tvCountDownButton.setVisibility(View.GONE);
        tutorialButton.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.GONE);
        tvCompassIndicator.setVisibility(View.GONE);

        selectedMode = INSTA;
        prefs.setString("DB_KEY_LAST_SHOOT_MODE", selectedMode);

        shootLayout.setVisibility(View.GONE);
        shootButton.setBackground(Utils.changeDrawableColor(this, R.drawable.camera_round_lgarge, Color.GRAY));

        if (yinyangView != null) {
            yinyangView.setVisibility(View.GONE);
            yinyangView.setZOrderOnTop(false);
        }

        mRelativeLayout.setVisibility(View.GONE);
        thetaLayout.setVisibility(View.GONE);

        mJpegView.stopPlay();
        mJpegView.setVisibility(View.GONE);
        mJpegView.setZOrderOnTop(false);

        thetaHelper.stopLive();

        instaLayout.setVisibility(View.VISIBLE);

        if (mDMDCapture != null) {
            mDMDCapture.stopCamera();

            // The HDR flag is turned off in memory only; the saved DB_KEY_LAST_ENABLED_HDR value
            // stays as it was.
            hdrEnabled = false;
            mDMDCapture.setExposureLockedOnFirst();

            // Detach the shooter's child views and keep them for later re-attachment
            if(viewGroup.getChildCount() > 0){
                // Only runs when children exist, so a second switch away does not overwrite the
                // saved array with an empty one.
                tempViewForSamsungS8 = new android.view.View[viewGroup.getChildCount()];
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    tempViewForSamsungS8[i] = viewGroup.getChildAt(i);
                }
                viewGroup.removeAllViews();
            }
        }

        // When permissions are missing the method stops here; the shoot layout stays hidden and
        // the SDK camera is not opened.
        if( !permissionUiHelper.onSwitchPage(PermissionUiHelper.MODE_INSTA) ){
            return;
        }

        hdrButton.setVisibility(View.GONE);

        // This replaces the helper with one created with the flag true, as
        // loadPhotoOnGoGalleryButton does for Insta; onThetaClick puts back the THETA's.
        thetaHelper = new ThetaHelper(getApplicationContext(), true);
        loadPhotoOnGoGalleryButton();
        shootLayout.setVisibility(View.VISIBLE);
        // The camera's status then arrives through EventBus as CameraStatusChangedEvent.
        SDKApi.getInstance().openCamera(SDKApi.ConnectBy.AP);
        shootButton.setBackground(Utils.changeDrawableColor(this, R.drawable.camera_round_lgarge, Globals.enterpriseColor));
    }

    /**
     * Switches to THETA. The panels above are hidden even during a shot, but the rest returns
     * early while shooting. With permissions it pings the camera and starts live view; without
     * them it only checks the SSID.
     */
    void onThetaClick() {
        panonoRootLayout.setVisibility(View.GONE);
        tvCountDownButton.setVisibility(View.GONE);
        tutorialButton.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.GONE);
        tvCompassIndicator.setVisibility(View.GONE);

        if (isStartShoot) return;

        selectedMode = THETA;
        prefs.setString("DB_KEY_LAST_SHOOT_MODE", selectedMode);
        // The Insta tab replaced the helper with one for the ONE X address: talk to the THETA again.
        thetaHelper.stopLive();
        thetaHelper = new ThetaHelper(this);
        thetaHelper.setMJpegView(mJpegView);

        shootLayout.setVisibility(View.GONE);
        shootButton.setBackground(Utils.changeDrawableColor(this, R.drawable.camera_round_lgarge, Color.GRAY));
        if (yinyangView != null) {
            yinyangView.setVisibility(View.GONE);
            yinyangView.setZOrderOnTop(false);
        }
        mRelativeLayout.setVisibility(View.GONE);
        instaLayout.setVisibility(View.GONE);
        thetaLayout.setVisibility(View.VISIBLE);

        if (mDMDCapture != null) {
            mDMDCapture.stopCamera();

            // Detach the shooter's child views and keep them for later re-attachment
            if(viewGroup.getChildCount() > 0){
                tempViewForSamsungS8 = new android.view.View[viewGroup.getChildCount()];
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    tempViewForSamsungS8[i] = viewGroup.getChildAt(i);
                }
                viewGroup.removeAllViews();
            }
        }

        // A false result from onSwitchPage leads to the SSID check only: with a THETA network, the
        // shoot layout and thumbnail show but no live view starts.
        if( !permissionUiHelper.onSwitchPage(PermissionUiHelper.MODE_THETA) ){
            String ssid = Utils.getWifiSsid(this);
            if (ssid.contains("THETA") == false) {
                thetaLayout.setVisibility(View.GONE);
                mJpegView.stopPlay();
                mJpegView.setVisibility(View.GONE);
                mJpegView.setZOrderOnTop(false);
                thetaHelper.stopLive();
                shootLayout.setVisibility(View.GONE);
            }else{
                loadPhotoOnGoGalleryButton();
                shootLayout.setVisibility(View.VISIBLE);
            }
        }else{
            // The ping result decides the UI: when connected, the MJPEG view is shown above the
            // window and live streaming starts; otherwise the shoot layout stays hidden.
            thetaHelper.ping(location, new ThetaHelper.PingResultListener() {
                @Override
                public void onResult(boolean isConnected) {
                    if (isConnected) {
                        loadPhotoOnGoGalleryButton();
                        shootLayout.setVisibility(View.VISIBLE);
                        mJpegView.setVisibility(View.VISIBLE);
                        // Both calls place the MJPEG surface above the window so it is not hidden
                        // behind the layout.
                        mJpegView.setZOrderOnTop(true);
                        mJpegView.setZOrderMediaOverlay(true);
                        thetaHelper.live(mJpegView);
                        mJpegView.play();
                        shootButton.setBackground(Utils.changeDrawableColor(ShootActivity.this, R.drawable.camera_round_lgarge, Globals.enterpriseColor));
                    } else {
                        shootLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    /**
     * Enters ROTATOR mode. It bails out while a progress dialog is up; setRotatorMode opens one
     * for 2 s, so repeated calls from receivers in that window are ignored. It then starts
     * Bluetooth discovery and, once permissions pass, builds the shooter and starts the camera if
     * needed.
     */
    void onRotatorClick() {
        if (Utils.isProgressDialogShow())
            return;
        connectingLayout.setVisibility(View.VISIBLE);
        tutorialButton.setVisibility(View.VISIBLE);
        panonoRootLayout.setVisibility(View.GONE);
        if (isStartShoot) return;

        // The search is stopped by onRotatorConnected, or by onPause.
        bluetoothHelper.startDiscoverDevices();

        AnalysisUtils.startTimeEventToAll("Capture", "RotatorBluetooth_Duration");
        AnalysisUtils.sendEventToAll("Capture", "RotatorBluetooth_StartTime");

        shootLayout.setVisibility(View.VISIBLE);
        shootButton.setBackground(Utils.changeDrawableColor(this, R.drawable.camera_round_lgarge, Color.GRAY));
        if (!selectedMode.equalsIgnoreCase(ROTATOR)) {
            selectedMode = ROTATOR;
            prefs.setString("DB_KEY_LAST_SHOOT_MODE", selectedMode);
            // selectedLens is remain with the last
        }
        instaLayout.setVisibility(View.GONE);
        thetaLayout.setVisibility(View.GONE);
        mJpegView.stopPlay();
        mJpegView.setVisibility(View.GONE);
        mJpegView.setZOrderOnTop(false);
        thetaHelper.stopLive();
        mRelativeLayout.setVisibility(View.VISIBLE);
        loadPhotoOnGoGalleryButton();

        // Without permissions the overlay and camera are stopped and the camera area hidden; the
        // mLocationReceiver and Bluetooth receiver call this method again when conditions change.
        if( !permissionUiHelper.onSwitchPage(PermissionUiHelper.MODE_ROTATOR) ){
            if (yinyangView != null)
                yinyangView.setVisibility(View.GONE);
            if (mDMDCapture != null) {
                mDMDCapture.stopCamera();
            }
            mRelativeLayout.setVisibility(View.GONE);
            return;
        }

        // init() is a no-op after the first call; the children saved by onInstaClick or
        // onThetaClick are then re-attached when viewGroup is empty.
        init();
        if(viewGroup.getChildCount() == 0){
            for(int i=0; i < tempViewForSamsungS8.length;i++){
                viewGroup.addView(tempViewForSamsungS8[i]);
            }
            tempViewForSamsungS8 = null;
        }
        // The overlay stays hidden until a rotator connects; onRotatorConnected cancels this
        // pending hide and shows it.
        hideYinyangView(500);

        hdrButton.setVisibility(View.VISIBLE);
        lensListMenu.setVisibility(View.VISIBLE);
        tvCompassIndicator.setVisibility(View.VISIBLE);
        tvCountDownButton.setVisibility(View.VISIBLE);

        // Must be set before setRotatorMode, which passes it to prepareFlipMode.
        isRotatorMode = true;
        setLensFromSelectedLens();
        setRotatorMode();
        // Starts the camera only if it is not running yet; onCameraStarted then shows the HDR
        // button.
        if (mDMDCapture != null && mIsCameraReady == false) {
            mDMDCapture.startCamera(context, mWidth, mHeight);
        }
    }

    /**
     * Enters handheld LENS mode the same way as onRotatorClick, but without Bluetooth; the overlay
     * shows at once, and the HDR and countdown buttons are hidden.
     */
    void onLensClick() {
        if (Utils.isProgressDialogShow())
            return;
        tutorialButton.setVisibility(View.VISIBLE);
        panonoRootLayout.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.GONE);
        if (isStartShoot) return;

        shootLayout.setVisibility(View.VISIBLE);
        shootButton.setBackground(Utils.changeDrawableColor(this, R.drawable.camera_round_lgarge, Color.GRAY));
        if (!selectedMode.equalsIgnoreCase(LENS)) {
            selectedMode = LENS;
            // This mode is saved through appContext.setDataToDb, while the other modes use
            // prefs.setString.
            appContext.setDataToDb("DB_KEY_LAST_SHOOT_MODE", LENS);
        }
        loadPhotoOnGoGalleryButton();

        // Without permissions the method stops before init(), so no shooter is built for this mode
        // yet.
        if( !permissionUiHelper.onSwitchPage(PermissionUiHelper.MODE_LENS) ){
            return;
        }

        init();

        instaLayout.setVisibility(View.GONE);
        panonoRootLayout.setVisibility(View.GONE);
        thetaLayout.setVisibility(View.GONE);
        mJpegView.stopPlay();
        mJpegView.setVisibility(View.GONE);
        mJpegView.setZOrderOnTop(false);
        thetaHelper.stopLive();
        mRelativeLayout.setVisibility(View.VISIBLE);

        showYinyangView();

        if(viewGroup.getChildCount() == 0){
            for(int i=0; i < tempViewForSamsungS8.length;i++){
                viewGroup.addView(tempViewForSamsungS8[i]);
            }
            tempViewForSamsungS8 = null;
        }
        hdrButton.setVisibility(View.GONE);
        tvCompassIndicator.setVisibility(View.VISIBLE);
        tvCountDownButton.setVisibility(View.GONE);

        isRotatorMode = false;
        setRotatorMode();
        // HDR exposure and HD resolution are the handheld defaults; the shoot click switches
        // exposure to locked-on-first before starting.
        mDMDCapture.setExposureHDR();
        mDMDCapture.setResolutionHD();
        if (mDMDCapture != null && mIsCameraReady == false) {
            mDMDCapture.startCamera(context, mWidth, mHeight);
        } else {
            shootButton.setBackground(Utils.changeDrawableColor(this, R.drawable.camera_round_lgarge, Globals.enterpriseColor));
        }
    }

    /**
     * Shows a loading dialog that closeLoadingDialogRunnable closes 2000 ms later, and switches
     * the shooter's flip mode to match isRotatorMode; with no shooter, nothing happens.
     */
    void setRotatorMode() {
        if (mDMDCapture != null) {
            Utils.openLoadingDialog(this, this.getString(R.string.loadding_title), this.getString(R.string.loadding_des));
            handler.postDelayed(closeLoadingDialogRunnable, 2000);
            mDMDCapture.prepareFlipMode(isRotatorMode);
        }
    }

    /**
     * Applies selectedLens to the shooter and the lens labels; does nothing before init() has
     * built the shooter.
     */
    void setLensFromSelectedLens() {
        if (mDMDCapture != null) {
            if (selectedLens.equalsIgnoreCase(TORRAS)) {
                mDMDCapture.setLens(2);
                setSelectLensTvUi(tvTorras, tvMercury);
            } else {
                mDMDCapture.setLens(3);
                setSelectLensTvUi(tvMercury, tvTorras);
            }
        }
    }

    /**
     * Stops discovery and unregisters the receivers, flags the sensor listener for removal, then
     * shuts down whatever the current mode has running: the DMD shot and camera, the THETA live
     * view, or the INSTA listeners and preview.
     */
    @Override
    public void onPause() {
        super.onPause();

        bluetoothHelper.stopDiscoverDevices();
        unregisterReceiver(mLocationReceiver);
        unregisterReceiver(mReceiver);
        unregisterReceiver(wifiReceiver);
        // The listener removes itself on the next sensor event instead of being unregistered here.
        isUnregisterSensor = true;
        // An unfinished LENS or ROTATOR shot is stopped and isStartShoot cleared, so onResume can
        // restart cleanly.
        if (selectedMode.equalsIgnoreCase(LENS) || selectedMode.equalsIgnoreCase(ROTATOR)) {
            if (mDMDCapture != null) {
                if (isStartShoot) {
                    mDMDCapture.stopShooting();
                    isStartShoot = false;
                }
                mDMDCapture.stopCamera();
            }
        } else if (selectedMode.equalsIgnoreCase(THETA)) {
            mJpegView.stopPlay();
            thetaHelper.stopLive();
        } else {
            Log.d("onPause for Cancel Listener of Insta");
            SDKApi.getInstance().setPreviewStatusChangedListener(null);
            SDKApi.getInstance().setCaptureStatusChangedListener(null);
            // The preview stream is closed only when the camera reported READY.
            if (BaseCamera.CameraSyncStatus.READY.equals(mCameraStatus)) {
                SDKApi.getInstance().closePreviewStream();
            }
        }
    }

    /**
     * Cancels the timer and the pending dialog close, closes the INSTA camera if it is READY,
     * unregisters from EventBus and releases the shooter if it was built.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        handler.removeCallbacks(closeLoadingDialogRunnable);
        if (BaseCamera.CameraSyncStatus.READY.equals(mCameraStatus)) {
            Log.d("onDestroy for closing camera of Insta");
            SDKApi.getInstance().closeCamera(SDKApi.ConnectBy.AP);
        }
        EventBus.getDefault().unregister(this);
        if (mDMDCapture != null)
            mDMDCapture.releaseShooter();
    }

    /**
     * Unregisters any earlier listener before making a new one, so onCreate followed by onResume
     * leaves a single active listener.
     */
    private void registerSensor() {
        if (sensorListener != null) {
            sensorHelper.getmSensorManager().unregisterListener(sensorListener);
        }
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Once onPause sets the flag, the next sensor event removes this listener instead
                // of updating the compass; onResume clears it and registers a new one.
                if (isUnregisterSensor) {
                    sensorHelper.getmSensorManager().unregisterListener(this);
                    Log.d("UnregisterSensor");
                    return;
                }

                // The heading comes from SensorHelper. The compass text shows only while
                // KEY_IS_SETTINGS_LOCATION_TIPS is true; otherwise the indicator is hidden on
                // every event.
                currentDegree = sensorHelper.getDegree(event);
                if (prefs.getBoolean("KEY_IS_SETTINGS_LOCATION_TIPS", true))
                    tvCompassIndicator.setText(sensorHelper.getCompassIndicator(currentDegree));
                else tvCompassIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensorHelper.registerSensor(sensorListener);
    }

    /**
     * Re-registers the sensor and the three receivers that onPause removed, then resumes the
     * current mode: LENS and ROTATOR re-enter after 500 ms if the camera is not ready, and INSTA
     * reattaches its listeners and restarts the preview when READY.
     */
    @Override
    public void onResume() {
        super.onResume();

        bluetoothHelper.startDiscoverDevices();

        isUnregisterSensor = false;
        registerSensor();

        IntentFilter iFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, iFilter);

        iFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(mLocationReceiver, iFilter);

        iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, iFilter);

        if (selectedMode.equalsIgnoreCase("Theta")) {
            // Nothing more to do for Theta mode here
        } else if( selectedMode.equalsIgnoreCase(LENS) || selectedMode.equalsIgnoreCase(ROTATOR) ){
            // By the time this runs, the mode may have changed; both branches check selectedMode
            // and mIsCameraReady again when it fires.
            handler.postDelayed(()->{
                if(selectedMode.equalsIgnoreCase(LENS)){
                    if (!mIsCameraReady) {
                        onLensClick();
                    }
                }else if (selectedMode.equalsIgnoreCase(ROTATOR)){
                    if (!mIsCameraReady) {
                        onRotatorClick();
                    }
                }
            }, 500);
        }else {
            Log.d("onResume for setting Listener of Insta");
            SDKApi.getInstance().setPreviewStatusChangedListener(this);
            SDKApi.getInstance().setCaptureStatusChangedListener(this);

            // The listeners were cleared in onPause; the preview restarts only if the camera
            // already reported READY.
            if (mCameraStatus == BaseCamera.CameraSyncStatus.READY) {
                SDKApi.getInstance().startPreviewStream();
            }
        }
    }

    /**
     * When location providers change and GPS or network location is on, ROTATOR mode with the
     * Bluetooth permission view showing calls onRotatorClick again.
     */
    BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && LocationManager.PROVIDERS_CHANGED_ACTION.matches(action)) {
                System.out.println("Location Providers changed");
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                System.out.println("isGpsEnabled = " + isGpsEnabled + ", " + "isNetworkEnabled = " + isNetworkEnabled);
                // With both providers off, only a log line is printed and the UI is left as it is.
                if (!(isGpsEnabled || isNetworkEnabled)) {
                    System.out.println("!isGpsEnabled && !isNetworkEnabled");
                } else {
                    if (selectedMode.equals(ROTATOR)) {
                        if (permissionUiHelper.isPermissionBlueToothVisible()) {
                            onRotatorClick();
                        }
                    }
                }
            }
        }
    };

    /**
     * Bluetooth turning on, with the permission view showing, or turning off both call
     * onRotatorClick again in ROTATOR mode; the transitional states are ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (selectedMode.equals(ROTATOR)) {
                            onRotatorClick();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (selectedMode.equals(ROTATOR)) {
                            if (permissionUiHelper.isPermissionBlueToothVisible()) {
                                onRotatorClick();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    /**
     * Forwards the result to EasyPermissions with permissionUiHelper as the callback target.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionUiHelper);
    }

    /**
     * The toolbar home button behaves like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                backAction();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes the panorama model from the extras and fixes the save path under ROOT_FOLDER/.temp/,
     * then clears the extras. It also starts a single asynchronous location fix that fills
     * location when it arrives.
     */
    void readBundle() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (null != bundle) {
            addPanoramaModel = (AddPanoramaModel) bundle.getSerializable(
                    AddPanoramaModel.class.getSimpleName());
            picSavePath = Globals.ROOT_FOLDER + "/.temp/";
            bundle.clear();
        }
        // Runs even without extras; until the fix arrives, location stays null.
        SmartLocation.with(context).location().oneFix()
                .start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location loc) {
                        location = loc;
                    }
                });
    }

    @Override
    public void onBackPressed() {

        backAction();
    }

    /**
     * Back first cancels a LENS or ROTATOR shot in progress, or one whose controls are hidden,
     * restoring the controls. Otherwise it moves temp files to history, closes the analytics
     * timers and previews, releases the renderer, cancels the timer and finishes.
     */
    public void backAction() {
        if (!selectedMode.equals(THETA) && !selectedMode.equals(PANONO)) {
            // A hidden bottomLayout also counts as shooting, which covers the countdown before
            // startShooting is called.
            if (mDMDCapture != null &&
                    (isStartShoot || bottomLayout.getVisibility() == View.GONE)) {

                bottomLayout.setVisibility(View.VISIBLE);
                lensListMenu.setVisibility(View.VISIBLE);
                tvCompassIndicator.setVisibility(View.VISIBLE);
                if (isRotatorMode) {
                    hdrButton.setVisibility(View.VISIBLE);
                    tvCountDownButton.setVisibility(View.VISIBLE);
                }

                circleImage.setVisibility(View.INVISIBLE);
                mDMDCapture.stopShooting();
                isStartShoot = false;
                handler.removeCallbacks(runnableCountDown);
                yinyangView.setVisibility(View.VISIBLE);
                shootHintText.setVisibility(View.VISIBLE);
                tvCountDown.setVisibility(View.GONE);

                if (isRotatorMode) {
                    AnalysisUtils.sendEventToAll("Capture", "RotatorCaptureCancel");
                }
                return;
            }
        }

        // Panoramas written under /.temp/ move to /.history/ when the screen is left.
        FileUtils.moveFloderFiles("/.temp/", "/.history/");

        AnalysisUtils.endTimeEventToGA("Capture", "StartUntilDone", "Seconds");
        try {
            AnalysisUtils.endTimeEventToMixpanel("Capture_StartUntilDone", new JSONObject().put("Upload", false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        thetaHelper.stopLive();
        mJpegView.stopPlay();

        if (yinyangView != null) {
            yinyangView.setVisibility(View.GONE);
        }
        if (glSurfaceViewRendererBuilder != null) {
            glSurfaceViewRendererBuilder.release();
        }
        // Asks the VM to collect garbage and run finalizers before finishing.
        System.gc();
        System.runFinalization();
        if (mDMDCapture != null) {
            mDMDCapture.stopShooting();
        }
        timer.cancel();
        finish();
    }

    /**
     * Creates the timer task; it runs on the Timer thread and only posts progressUiRunnable to the
     * UI thread, skipping the post while one is still running.
     */
    public void onTimerTick() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!uiThreadRuning) {
                    handler.post(progressUiRunnable);
                }
            }
        };
    }

    /**
     * The declaration order is the mapping from the circle detection result codes 0 to 3, so
     * entries must not be reordered.
     */
    enum detectResult {
        DMDCircleDetectionInvalidInput,
        DMDCircleDetectionCircleNotFound,
        DMDCircleDetectionBad,
        DMDCircleDetectionGood,
    }

    /**
     * Places the circle image over the camera view. Core.getCircleData takes the view size, 0, the
     * view's x in the window and FL, and returns top, right, bottom, left and a size. The UI work
     * is posted to the UI thread because detection may call in from elsewhere.
     */
    void drawCircle(int area) {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int[] pos = {0, 0};
        viewGroup.getLocationOnScreen(pos);

        ShootActivity.this.runOnUiThread(() -> {
            int[] location = new int[2];
            viewGroup.getLocationInWindow(location);
            int x = viewGroup.getWidth();
            int y = viewGroup.getHeight();

            // The returned values become the layout: left, right and bottom are negated into
            // margins, top is used as is, and the fifth value, rounded, sets both width and
            // height.
            float[] p = Core.getCircleData(x, y, 0, location[0], FL);
            int top = Math.round(p[0]);
            int right = Math.round(p[1]);
            int bottom = Math.round(p[2]);
            int left = Math.round(p[3]);
            float radius = p[4];

            circleImage.setImageResource(area);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = -left;
            layoutParams.rightMargin = -right;
            layoutParams.topMargin = top;
            layoutParams.bottomMargin = -bottom;

            layoutParams.width = Math.round(radius);
            layoutParams.height = Math.round(radius);
            circleImage.setLayoutParams(layoutParams);
            circleImage.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Sets the instruction message; -1 clears it.
     *
     * @param msgId string resource id, or -1
     */
    private void setInstructionMessage(int msgId) {
        // Posts to the UI thread, so shooter callbacks may call it from any thread.
        runOnUiThread(() -> {
            if (msgId == -1)
                shootHintText.setText("");
            else
                shootHintText.setText(getString(msgId));
        });
    }

    public MyFragmentManager getmMyFragmentManager() {
        return mMyFragmentManager;
    }

    /**
     * Lifting a finger anywhere on the activity closes the lens chooser.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            closeLensSwitcher();
        }
        return super.onTouchEvent(event);
    }

    /**
     * The last step of the rotator countdown; the slices go to ROOT_FOLDER/.slice/, just as for a
     * shot with no countdown.
     */
    Runnable runnableCountDownFinish = new Runnable() {
        @Override
        public void run() {
            // start shooting finally!
            AnalysisUtils.sendEventToAll("Capture", "RotatorCaptureStart");
            mDMDCapture.startShooting(Globals.ROOT_FOLDER + "/.slice/");
        }
    };
    /**
     * Tab positions 0 to 4 call the LENS, ROTATOR, INSTA, THETA and PANONO methods; initStart
     * detaches this listener while selecting tabs itself.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getPosition() == 0) {
                onLensClick();
            } else if (tab.getPosition() == 1) {
                onRotatorClick();
            } else if (tab.getPosition() == 2) {
                onInstaClick();
            } else if (tab.getPosition() == 3) {
                onThetaClick();
            } else if (tab.getPosition() == 4) {
                onPanonoClick();
            }

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Each run shows the current number and decrements it, re-posting itself one second later.
     * With 3 it shows 3, 2 and 1, and on the fourth run at 0 restores the overlay and starts
     * shooting. backAction stops it with removeCallbacks.
     */
    Runnable runnableCountDown = new Runnable() {
        @Override
        public void run() {
            if (iCountDown == 0) {
                tvCountDown.setVisibility(View.GONE);
                yinyangView.setVisibility(View.VISIBLE);
                shootHintText.setVisibility(View.VISIBLE);
                handler.post(runnableCountDownFinish);
            } else {
                yinyangView.setVisibility(View.GONE);
                shootHintText.setVisibility(View.GONE);
                tvCountDown.setVisibility(View.VISIBLE);
                tvCountDown.setText(String.valueOf(iCountDown));
                iCountDown--;
                handler.postDelayed(runnableCountDown, 1000);
            }

        }
    };

    /**
     * Returns the panorama model to the caller with the display type for THETA, INSTA or the phone
     * camera, using result code 318, and finishes.
     */
    public void onGalleryClick(View view) {
        closeLensSwitcher();
        Bundle bundle = new Bundle();
        addPanoramaModel.setFromFragment(ShootActivity.class.getSimpleName());
        if (selectedMode.equals(THETA)) {
            addPanoramaModel.setDisplayType(AddPanoramaModel.DISPLAY_THETA);
        } else if (selectedMode.equals(INSTA)) {
            addPanoramaModel.setDisplayType(AddPanoramaModel.DISPLAY_INSTA);
        } else {
            addPanoramaModel.setDisplayType(AddPanoramaModel.DISPLAY_CAMERA);
        }
        bundle.putSerializable(AddPanoramaModel.class.getSimpleName(), addPanoramaModel);
        setResult(318, new Intent().putExtras(bundle));
        finish();
        AnalysisUtils.sendEventToAll("Album", "ClickAlbum");
    }

    /**
     * Opens the help article URL from the string resource in whatever app handles ACTION_VIEW.
     */
    public void onLensInfoClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help_article_54))));
    }

    /**
     * ROTATOR shows the full tutorial and starts a viewing timer; LENS shows the four-step
     * animated tutorial; other modes do nothing.
     */
    public void onTutorialInfoClick(View view) {
        if (selectedMode.equals(ROTATOR)) {

            dialogTutorialForRotator.createFullTutorial().show();

            AnalysisUtils.sendEventToAll("Capture", "OpenRotatorTutorial");
            AnalysisUtils.startTimeEventToAll("Capture", "ViewRotatorTutorialTime");

        } else if (selectedMode.equals(LENS)) {

            dialogTutorialForLens.setBodyText(getString(R.string.tutorial_alertTitle_startLens), "");
            dialogTutorialForLens.setBodyGIF(new int[]{
                    R.drawable.tutorial_lens_1,
                    R.drawable.tutorial_lens_2,
                    R.drawable.tutorial_lens_3,
                    R.drawable.tutorial_lens_4});
            dialogTutorialForLens.show();
        }
    }

    /**
     * Cycles the saved countdown 0 to 3 to 10 and back to 0, updating the icon; any other stored
     * value leaves both unchanged.
     */
    public void onCountDownClick(View view) {
        if (appContext.getIntFromDb("DB_KEY_LAST_COUNTDOWN", 0) == 0) {
            tvCountDownButton.setBackgroundResource(R.drawable.timmer_3);
            appContext.setIntToDb("DB_KEY_LAST_COUNTDOWN", 3);
        } else if (appContext.getIntFromDb("DB_KEY_LAST_COUNTDOWN", 0) == 3) {
            tvCountDownButton.setBackgroundResource(R.drawable.timmer_10);
            appContext.setIntToDb("DB_KEY_LAST_COUNTDOWN", 10);
        } else if (appContext.getIntFromDb("DB_KEY_LAST_COUNTDOWN", 0) == 10) {
            tvCountDownButton.setBackgroundResource(R.drawable.timmer_off);
            appContext.setIntToDb("DB_KEY_LAST_COUNTDOWN", 0);
        }
    }

    /**
     * Toggles the lens chooser and its arrow; the global layout listener then shows or hides the
     * HDR and countdown buttons.
     */
    public void onLensListMenuClick(View view) {
        if (lensBox.getVisibility() == View.VISIBLE) {
            lensListMenu.setBackgroundResource(R.drawable.lens_chooser_close);
            lensBox.setVisibility(View.GONE);
        } else {
            lensListMenu.setBackgroundResource(R.drawable.lens_chooser_open);
            lensBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips HDR, updates the button and the shooter's exposure, and saves the new state.
     */
    public void onHdrClick(View view) {

        hdrEnabled = !hdrEnabled;
        setHdrButtonBG();
        appContext.setBooleanDataToDb("DB_KEY_LAST_ENABLED_HDR", hdrEnabled);
    }

    /**
     * Saves the tapped lens, closes the chooser and applies the lens; an unknown view id keeps the
     * current lens.
     */
    public void onLensTypeClick(View view) {

        switch (view.getId()) {
            case R.id.torras:
                selectedLens = TORRAS;
                prefs.setString("DB_KEY_LAST_USED_LENS", TORRAS);
                break;
            case R.id.mercury:
                selectedLens = MERCURY;
                prefs.setString("DB_KEY_LAST_USED_LENS", MERCURY);
                break;
        }
        lensBox.setVisibility(View.GONE);
        lensListMenu.setBackgroundResource(R.drawable.lens_chooser_close);
        setLensFromSelectedLens();
    }

    public void onCloseClick(View view) {
        backAction();
    }

    /**
     * Shows the overlay 300 ms later, on top of the window; hideRunnable undoes both settings.
     */
    void showYinyangView(){
        handler.postDelayed(() -> {
            if (yinyangView != null) {
                yinyangView.setZOrderOnTop(true);
                yinyangView.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    /**
     * Uses the shared hideRunnable so that onRotatorConnected can cancel a pending hide.
     */
    void hideYinyangView(int delay){
        handler.postDelayed(hideRunnable, delay);
    }

    /**
     * Drops the overlay's surface back under the window and hides it; it does nothing before
     * init() creates the view.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (yinyangView != null) {
                yinyangView.setZOrderOnTop(false);
                yinyangView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Posted by setRotatorMode 2 s ahead; onDestroy removes it.
     */
    Runnable closeLoadingDialogRunnable = ()->{
        Utils.closeLoadingDialog();
    };

    /**
     * The gyroscope check for handheld mode asks the package manager for the system feature, not
     * the sensor manager.
     */
    public boolean isGyroExists() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * Each tick adds 4, so with ticks every 16 ms the pie goes from 0 to 100 in 25 ticks, about
     * 400 ms, then hides and resets.
     */
    Runnable progressUiRunnable = new Runnable() {
        @Override
        public void run() {
            uiThreadRuning = true;
            if (progressStart) {
                progressState += 4;
                pieProgressDrawable.setLevel(progressState);
                // Resetting progressStart lets the next preparingToShoot start the animation
                // again.
                if (progressState >= 100) {
                    progressStart = false;
                    takePicSucAnimate = false;
                    progressState = 0;
                    progressBarCircle.setVisibility(View.INVISIBLE);
                }
            }
            uiThreadRuning = false;
        }
    };
    /**
     * Ends the 100 ms white flash posted by the shoot click and by preparingToShoot.
     */
    Runnable flashCloseUiRunnable = new Runnable() {
        @Override
        public void run() {
            shootEffect.setVisibility(View.GONE);
        }
    };

    /**
     * ICaptureStatusChangedListener
     * 拍攝狀態變化監聽
     */
    @Override
    public void onCaptureStatusChanged(BaseCamera.CaptureType captureType, BaseCamera.CaptureStatus captureStatus, String[] uris, Integer errCode) {
        // Only logs the status; for interval shooting the switch has nothing but a default branch.
        Log.rd("INSTA- onCaptureStatusChanged.curCaptureStatus", captureStatus);
        if (captureType == BaseCamera.CaptureType.INTERVAL_SHOOTING) {
            switch (captureStatus) {
                default:
                    break;
            }
        }
    }

    /**
     * ICaptureStatusChangedListener
     * 拍攝時間變更通知
     *
     * @param nowShootingTimeInMilliSec 拍攝所花費的時間長度
     */
    @Override
    public void onCaptureTimeChanged(long nowShootingTimeInMilliSec) {
    }

    /**
     * IPreviewStatusChangedListener 預覽狀態變化監聽
     *
     * @param newStatus BaseCamera.PreviewStatus 預覽狀態
     */
    @Override
    public void onPreviewStatusChanged(BaseCamera.PreviewStatus newStatus) {
        Log.rd("INSTA- onPreviewStatusChanged.curPreviewStatus", newStatus);
        // OPENED binds the player to the SDK and starts playback; IDLE frees the player's
        // resources; other states are ignored.
        switch (newStatus) {
            case OPENED:
                if (previewPlayer != null) {
                    SDKApi.getInstance().initPlayer(previewPlayer);
                    previewPlayer.play();
                }
                break;
            case IDLE:
                if (previewPlayer != null) {
                    previewPlayer.destroyResources();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread; stores the status that onPause, onResume and onDestroy check, and
     * on READY attaches the listeners and starts the preview stream.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraStatusChangeEvent(CameraStatusChangedEvent event) {
        mCameraStatus = event.getBaseCamera().getCameraStatus();
        Log.rd("INSTA- CameraStatusChangedEvent.CameraStatus", mCameraStatus);
        switch (mCameraStatus) {
            case READY:
                SDKApi.getInstance().setPreviewStatusChangedListener(this);
                SDKApi.getInstance().setCaptureStatusChangedListener(this);
                SDKApi.getInstance().startPreviewStream();
                break;
            default:
                break;
        }

    }

    /**
     * For THETA and INSTA, any Wi-Fi connect or disconnect calls the mode method again, so the UI
     * follows the SSID; other network types are ignored.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Theta and Insta modes react to network change events
            if (selectedMode != THETA && selectedMode != INSTA)
                return;
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    if ((NetworkInfo.State.CONNECTED == networkInfo.getState())
                            && networkInfo.isAvailable()) {
                        // Both branches do the same thing, so the mode method itself decides what
                        // to show from the current SSID and ping result.
                        if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                            if (selectedMode.equals(THETA)) {
                                onThetaClick();
                            } else if (selectedMode.equals(INSTA)) {
                                onInstaClick();
                            }
                        }
                    } else {
                        // is not connected or not available
                        if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                            if (selectedMode.equals(THETA)) {
                                onThetaClick();
                            } else if (selectedMode.equals(INSTA)) {
                                onInstaClick();
                            }
                        }
                    }
                }
            }
        }
    }
}
