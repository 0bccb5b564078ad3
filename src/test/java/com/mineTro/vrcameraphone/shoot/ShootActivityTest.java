/*
 * Runs ShootActivity under Robolectric with native graphics against simulated hardware and
 * services. ShootDevice feeds orientation and the rotator, the location and Wi-Fi services are
 * shadowed, and cameras are reached over HTTP. open stores a shoot mode in SettingPrefs and builds
 * the activity with an AddPanoramaModel set up for creating a new tour from the main tab. Tests
 * poll with ShootDevice.idleUntil and assert its result, then check files under
 * Globals.ROOT_FOLDER (.temp, .slice, .history, .preview) or a camera's picture list. setUp resets
 * static state that the activity reads (ROOT_FOLDER, the CameraSensor lens fields, the loading
 * dialog) and grants permissions. tearDown destroys the activity that open built.
 */
package com.mineTro.vrcameraphone.shoot;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.melsatra.sdk.camera.BaseCamera;
import com.melsatra.sdk.camera.CameraManager;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.gallery.OnePressPhotoFragment;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.PanonoConnectFragment;
import com.mineTro.vrcameraphone.PanonoLaunchFragment;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.helpers.XmpUtil;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.testing.ShootDevice;
import com.mineTro.vrcameraphone.theta.network.HttpConnector;
import com.mineTro.vrcameraphone.theta.network.ImageInfo;
import com.mineTro.vrcameraphone.utils.SettingPrefs;
import com.welletor.dmd_lib.CameraSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shoot screen's jobs, opened with the intent MainActivity's camera button builds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShootActivityTest {
    private Application app;
    private ShootDevice device;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null if
     * open was never reached.
     */
    private ActivityController<ShootActivity> controller;

    @BeforeClass
    public static void server() {
        // Starts the test server once for the class.
        standin.server.StandInServer.ensureStarted();
    }

    @Before
    public void setUp() {
        // The loading dialog is held statically in Utils, so one left open by an earlier test is
        // closed first.
        Utils.closeLoadingDialog();
        app = RuntimeEnvironment.getApplication();
        // ROOT_FOLDER is static and points at the app's external files directory. .temp is created
        // because panorama lists it and the back-press test writes into it.
        Globals.ROOT_FOLDER = app.getExternalFilesDir(null).getPath();
        new File(Globals.ROOT_FOLDER, ".temp").mkdirs();
        device = new ShootDevice(app);
        // The CameraSensor lens fields are static, so each test starts from the same values.
        CameraSensor.lens = 3;
        CameraSensor.lensShift = 0;
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are enabled so that the location simulated by fix reaches
        // the activity.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With permissions granted up front, the activity starts without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Lets a Bluetooth connection in progress finish: the looper's pending work ends with the test.
        ShootDevice.idle(1000);
        if (controller != null) controller.pause().stop().destroy();
    }

    private ShootActivity open(String mode) {
        // The mode ("lens" or "rotator") is passed as the last shoot mode stored in preferences.
        new SettingPrefs(app).setString("DB_KEY_LAST_SHOOT_MODE", mode);
        AddPanoramaModel model = new AddPanoramaModel();
        model.setDisplayType(AddPanoramaModel.DISPLAY_CAMERA);
        model.setAddType(AddPanoramaModel.ADD_CREATE);
        model.setFinishToFragment(MainTabFragment.class.getSimpleName());
        model.setFromFragment(MainTabFragment.class.getSimpleName());
        model.setPanoLimit(10);
        Intent intent = new Intent(app, ShootActivity.class).putExtra(AddPanoramaModel.class.getSimpleName(), model);
        // setup() moves the activity through create, start, resume and visible before it is
        // returned.
        controller = Robolectric.buildActivity(ShootActivity.class, intent).setup();
        return controller.get();
    }

    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.04);
        location.setLongitude(121.56);
        // The fix carries the current time; it is the source of the GPS tags checked in the shots.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Turns the phone clockwise from heading 90, waiting at each step for a slice in progress. */
    private void turn(ShootActivity a) throws Exception {
        // The capture object's private busy flag is read by reflection, so each turn step waits
        // until the slice in progress is done.
        java.lang.reflect.Field busy = ShootActivity.mDMDCapture.getClass().getDeclaredField("busy");
        busy.setAccessible(true);
        // Headings run from 90 to 450 in steps of 5, which is at most 73 steps; h % 360 maps 360
        // to 0 and 450 to 90. The loop ends early once the hint text is hidden.
        for (int h = 90; h <= 450 && a.shootHintText.getVisibility() == View.VISIBLE; h += 5) {
            device.face(h % 360, 0);
            // Each step may wait up to 10 seconds for busy to clear.
            ShootDevice.idleUntil(() -> !(boolean) get(busy), 10_000);
        }
    }

    private static Object get(java.lang.reflect.Field field) {
        try {
            return field.get(ShootActivity.mDMDCapture);
        } catch (IllegalAccessException e) {
            // Wrapping the checked exception lets the call sit inside the idleUntil lambda.
            throw new AssertionError(e);
        }
    }

    private File panorama() {
        // listFiles returns null if .temp is missing, so both null and an empty array count as no
        // panorama; otherwise the first _topLogo.jpg file is returned.
        File[] files = new File(Globals.ROOT_FOLDER, ".temp").listFiles((d, n) -> n.endsWith("_topLogo.jpg"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void handHeldPanoramaWithHeadingAndXmp() throws Exception {
        ShootActivity a = open("lens");
        fix();
        device.face(90, 0);
        // Shooting needs the camera to be ready, which may take up to 20 seconds.
        assertTrue(ShootDevice.idleUntil(() -> a.mIsCameraReady, 20_000));
        a.findViewById(R.id.shoot).performClick();
        turn(a);
        // The shot is finished once the stitched file exists and the hint is visible again.
        assertTrue(ShootDevice.idleUntil(() -> panorama() != null && a.shootHintText.getVisibility() == View.VISIBLE, 30_000));
        File pano = panorama();
        byte[] jpeg = Files.readAllBytes(pano.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 4096 by 2048 output is the 2:1 shape of the equirectangular projection checked in the
        // XMP below.
        assertEquals(4096, b.getWidth());
        assertEquals(2048, b.getHeight());
        // The XMP heading must match the first photo's degree to within 0.01.
        assertEquals(a.firstPhotoDegree, FileUtils.readXmpHeadingDegree(pano), 0.01);
        assertEquals("equirectangular", XmpUtil.extractOrCreateXMPMeta(pano.getPath())
                .getPropertyString("http://ns.google.com/photos/1.0/panorama/", "ProjectionType"));
        // The GPS latitude tag comes from the fix set at the start.
        assertNotNull(new ExifInterface(pano.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
    }

    @Test
    public void rotatorPanoramaWithLensCheckHdrAndCountdown() {
        ShootActivity a = open("rotator");
        device.face(90, 0);
        // The rotator flow needs the rotator connected, the camera ready and the circle shown.
        assertTrue(ShootDevice.idleUntil(() -> a.isRotatorConnected && a.mIsCameraReady && a.circleImage.getVisibility() == View.VISIBLE, 20_000));
        assertEquals("good", a.rotatorQuality_mixpanel);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.findViewById(R.id.close).performClick();
        // Closing the tutorial stores false for the first-show key, so the tutorial is not shown
        // again.
        assertFalse(new SettingPrefs(app).getBoolean("KEY_IS_NEED_FIRST_SHOW_TUTORIAL", true));

        a.findViewById(R.id.hdrButton).performClick();
        // The HDR choice is stored in the application's database.
        assertTrue(((BaseApplication) BaseApplication.getAppContext()).getBooleanDataFromDbDefaultFalse("DB_KEY_LAST_ENABLED_HDR"));
        a.findViewById(R.id.countDownButton).performClick();
        a.findViewById(R.id.shoot).performClick();
        ShootDevice.idle(100);
        // After 100 ms of idling, the enabled countdown shows 3.
        assertEquals("3", a.tvCountDown.getText().toString());
        // The rotator shot may take up to 90 seconds.
        assertTrue(ShootDevice.idleUntil(() -> panorama() != null && a.shootHintText.getVisibility() == View.VISIBLE, 90_000));
        // The .slice folder is empty after the rotator panorama is finished.
        assertEquals(0, new File(Globals.ROOT_FOLDER, ".slice").list().length);

        // After a pause and resume, the heading still follows the sensor: turning from 200 to 300
        // raises currentDegree by 100, within 1.
        controller.pause().resume();
        device.face(200, 0);
        float before = a.currentDegree;
        device.face(300, 0);
        assertEquals(100, a.currentDegree - before, 1);
    }

    private void wifi(ShootActivity a, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The same connection info is set on the application's and the activity's WifiManager, so
        // either context reports the same SSID.
        for (Context c : new Context[]{app, a}) {
            shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
    }

    private static List<ImageInfo> pictures(HttpConnector camera) {
        try {
            return camera.getList();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thetaAfterTheOneXTabLiveViewShootWithGps() throws Exception {
        ShootActivity a = open("lens");
        fix();
        wifi(a, "ONE X 1A2B3C.OSC");
        a.tabLayout.getTabAt(2).select();
        // The tab at index 2 reaches READY while the first SSID is connected.
        assertTrue(ShootDevice.idleUntil(() -> a.mCameraStatus == BaseCamera.CameraSyncStatus.READY, 20_000));
        wifi(a, "THETAYL00100123.OSC");
        // The test talks to the camera at THETA_ADDRESS directly, to count its pictures before and
        // after the shot.
        HttpConnector camera = new HttpConnector(Globals.THETA_ADDRESS);
        int before = camera.getList().size();
        a.tabLayout.getTabAt(3).select();
        assertTrue(ShootDevice.idleUntil(() -> a.mJpegView.getVisibility() == View.VISIBLE
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MJpegView")), 10_000));
        a.findViewById(R.id.shoot).performClick();
        assertTrue(ShootDevice.idleUntil(() -> pictures(camera).size() == before + 1, 20_000));
        List<ImageInfo> pictures = camera.getList();
        // The picture at index 0 is downloaded as theta.jpg; its latitude reference is N because
        // the fix's latitude, 25.04, is positive.
        File picture = camera.getImageForInsta(pictures.get(0).getFileId(), Globals.ROOT_FOLDER, "theta.jpg");
        assertEquals("N", new ExifInterface(picture.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
    }

    @Test
    public void fromTheCameraButtonTheGalleryLeavesWithTheModelAndBackKeepsShotsInHistory() throws Exception {
        MainActivity main = AppDriver.signedInApp();
        AppDriver.await(() -> UserData.profile.getPlan() != null);
        // Clearing started activities makes completeStarted find the ShootActivity that the camera
        // button starts.
        AppDriver.clearStarted(main);
        main.findViewById(R.id.navi_camera).performClick();
        AppDriver.completeStarted(main, ShootActivity.class, shoot -> shoot.findViewById(R.id.goGallery).performClick());
        AppDriver.awaitScreen(main, OnePressPhotoFragment.class.getSimpleName());
        // After leaving for the gallery, the static addPanoramaModel names ShootActivity as the
        // fragment it came from.
        assertEquals("ShootActivity", ShootActivity.addPanoramaModel.getFromFragment());

        ShootActivity b = open("lens");
        File shot = new File(Globals.ROOT_FOLDER, ".temp/1_topLogo.jpg");
        // A one-byte file is enough to check that back press moves the shots from .temp to
        // .history.
        Files.write(shot.toPath(), new byte[]{1});
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertFalse(shot.exists());
        assertTrue(new File(Globals.ROOT_FOLDER, ".history/1_topLogo.jpg").exists());
    }

    @Test
    public void tutorialsAndHelpLinks() {
        ShootActivity a = open("lens");
        a.findViewById(R.id.tutorialButton).performClick();
        Dialog lens = ShadowDialog.getLatestDialog();
        assertTrue(lens.isShowing());
        lens.findViewById(R.id.close).performClick();
        // The frame is read after closing, and 2.5 seconds of idling must leave its drawable
        // unchanged while the dialog stays closed.
        ImageView frame = lens.findViewById(R.id.imageView7);
        Drawable shown = frame.getDrawable();
        ShootDevice.idle(2500);
        assertFalse(lens.isShowing());
        assertEquals(shown, frame.getDrawable());

        // The lens info button opens the help article URL as the data of the started intent.
        a.onLensInfoClick(null);
        assertEquals(app.getString(R.string.url_help_article_54), shadowOf(a).getNextStartedActivity().getDataString());

        a.tabLayout.getTabAt(1).select();
        a.findViewById(R.id.tutorialButton).performClick();
        Dialog rotator = ShadowDialog.getLatestDialog();
        assertTrue(rotator.isShowing());
        ViewPager pages = rotator.findViewById(R.id.guideViewpager);
        // The tutorial for the tab at index 1 is a pager with 4 pages.
        assertEquals(4, pages.getAdapter().getCount());
    }

    private static boolean previewOpen() {
        // Uses the primary active camera; with no camera, or a preview in any other state, the
        // result is false.
        BaseCamera camera = CameraManager.getInstance().getPrimaryActiveCamera();
        return camera != null && camera.getPreviewStatus() == BaseCamera.PreviewStatus.OPENED;
    }

    @Test
    public void oneXPreviewShootDownloadAndThumbnail() throws Exception {
        ShootActivity a = open("lens");
        wifi(a, "ONE X 1A2B3C.OSC");
        HttpConnector camera = new HttpConnector(Globals.INSTA_ADDRESS);
        // The count is taken before shooting so that the new picture shows up as before + 1.
        int before = camera.getList().size();
        a.tabLayout.getTabAt(2).select();
        assertTrue(ShootDevice.idleUntil(() -> a.mCameraStatus == BaseCamera.CameraSyncStatus.READY && previewOpen(), 20_000));
        a.findViewById(R.id.shoot).performClick();
        assertTrue(ShootDevice.idleUntil(() -> pictures(camera).size() == before + 1, 20_000));
        String name = camera.getList().get(0).getFileName();
        // The download is complete once .preview contains thumb_ followed by the file name.
        assertTrue(ShootDevice.idleUntil(() -> new File(Globals.ROOT_FOLDER, ".preview/thumb_" + name).exists(), 20_000));
        // The preview opens again after the shot and download.
        assertTrue(ShootDevice.idleUntil(ShootActivityTest::previewOpen, 10_000));
    }

    @Test
    public void panonoTabLaunchThenConnect() {
        ShootActivity a = open("lens");
        // Selecting the tab at index 4 shows the launch fragment inside panonoRootLayout.
        a.tabLayout.getTabAt(4).select();
        ShootDevice.idle(100);
        assertTrue(a.currentFragment instanceof PanonoLaunchFragment);
        assertTrue(a.currentFragment.isVisible());
        assertEquals(View.VISIBLE, a.panonoRootLayout.getVisibility());
        a.currentFragment.getView().findViewById(R.id.next).performClick();
        ShootDevice.idle(100);
        assertTrue(a.currentFragment instanceof PanonoConnectFragment);
        assertTrue(a.currentFragment.isVisible());
        // The connect fragment is pushed on top of the launch fragment, giving two back stack
        // entries.
        assertEquals(2, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void deniedLocationPermissionOpensTheAppSettings() {
        ShootActivity a = open("lens");
        // Request code 101 with fine location denied makes the activity start the EasyPermissions
        // settings dialog holder.
        a.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
