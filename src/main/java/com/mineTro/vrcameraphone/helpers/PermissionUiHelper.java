/*
 * Drives an overlay that blocks each camera mode until its connection needs are met: Bluetooth
 * plus location services for the rotator, a Wi‑Fi network whose name matches the camera for the
 * two Wi‑Fi modes, and nothing for the lens mode. The constructor binds the overlay's views and
 * wires buttons that open system settings screens or request location permission. onSwitchPage
 * then resets the overlay and shows only the sub-layout that explains what is missing. Permission
 * results passed to this object reach EasyPermissions, which can rerun checkLocationPermission
 * after a grant.
 */
package com.mineTro.vrcameraphone.helpers;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public  class PermissionUiHelper implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Mode ids passed to onSwitchPage; each one selects which requirements are checked before the
     * mode may run.
     */
    public static final int MODE_LENS = 0;
    public static final int MODE_ROTATOR = 1;
    public static final int MODE_THETA = 2;
    public static final int MODE_INSTA = 3;

    Activity activity;

    /**
     * Sub-layouts inside the overlay, each shown on its own to explain one unmet requirement; the
     * constructor and resetAllUI start them all hidden.
     */
    RelativeLayout permissionDeniedBlueToothLayout;
    RelativeLayout permissionDeniedWifiLayout;
    RelativeLayout permissionDeniedWifiInstaLayout;
    RelativeLayout permissionLayout;
    TextView close;
    /**
     * Holds the issueLayout container rather than the view passed to the constructor, so hiding it
     * removes the whole overlay at once.
     */
    View root;
    Button buttonBlue, buttonWifi, buttonSettings, btWifi;

    ThetaHelper thetaHelper;

    MainActivity mainActivity;

    // Location Permission Constants
    private static final String[] LOCATION_PERMISSION = {android.Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private static final int RC_LOCATION_PERM = 101;
    private static final int RC_LOCATION_SETTINGS = 102;

    /**
     * Inside this constructor the name root means the parameter, so every view lookup searches the
     * passed layout while the field keeps only its issueLayout child.
     */
    public PermissionUiHelper(Activity activity, View root) {
        this.activity = activity;
        // This reference comes from MainActivity.getContext() and not from the activity argument.
        mainActivity = (MainActivity)MainActivity.getContext();

        this.root = root.findViewById(R.id.issueLayout);
        permissionDeniedBlueToothLayout = (RelativeLayout) root.findViewById(R.id.permisstionDeniedBlueToothLayout);
        permissionDeniedWifiLayout = (RelativeLayout) root.findViewById(R.id.permisstionDeniedWifiLayout);
        permissionDeniedWifiInstaLayout = (RelativeLayout) root.findViewById(R.id.permisstionDeniedWifiInstaLayout);
        permissionLayout = (RelativeLayout) root.findViewById((R.id.permissionLayout));
        close = (TextView) root.findViewById(R.id.close);
        buttonBlue = (Button) root.findViewById(R.id.buttonBlue);
        buttonWifi = (Button) root.findViewById(R.id.buttonWifi);
        buttonSettings = (Button) root.findViewById(R.id.buttonSettings);
        btWifi = (Button) root.findViewById(R.id.btWifi);

        permissionDeniedBlueToothLayout.setVisibility(View.GONE);
        permissionDeniedWifiLayout.setVisibility(View.GONE);
        permissionDeniedWifiInstaLayout.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.GONE);

        buttonBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing adapter or one already switched on leads straight to the location
                // check; only a present but disabled adapter triggers the enable prompt.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (null != mBluetoothAdapter && !mBluetoothAdapter.isEnabled()) {
                    // ask the user to turn bluetooth on
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The outcome goes to the activity's onActivityResult under request code 309,
                    // not to this helper.
                    activity.startActivityForResult(enableBtIntent, 309);
                }else {
                    // check location permission
                    checkLocationPermission();
                }
            }
        });

        buttonWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both Wi‑Fi buttons open the same system Wi‑Fi settings screen with request code
                // 314, so the user can join the camera's network.
                activity.startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 314);
            }
        });
        btWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 314);
            }
        });
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's own details page in system settings, addressed by a package:
                // URI of the app's package name, so permissions can be changed by hand.
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivityForResult(intent, 308);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing ends the whole activity rather than just hiding the overlay.
                activity.finish();
            }
        });

        thetaHelper = new ThetaHelper(activity);
    }

    /**
     * Shows the overlay with every sub-layout hidden; onSwitchPage calls it first so no message
     * from a previous mode stays on screen.
     */
    public void resetAllUI() {
        root.setVisibility(View.VISIBLE);
        permissionDeniedBlueToothLayout.setVisibility(View.GONE);
        permissionDeniedWifiLayout.setVisibility(View.GONE);
        permissionDeniedWifiInstaLayout.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true after hiding the overlay when the mode can run, and false when a requirement is
     * unmet, leaving the overlay up with the matching explanation. An unknown mode returns false
     * with the overlay visible but empty.
     */
    public boolean onSwitchPage(int mode) {
        resetAllUI();
        switch (mode) {
            case MODE_LENS:
                permissionLayout.setVisibility(View.GONE);
                root.setVisibility(View.GONE);
                return true;
            case MODE_ROTATOR:
                permissionLayout.setVisibility(View.GONE);
                // A null adapter skips the Bluetooth test, so on a device without Bluetooth only
                // the location check decides.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (null != mBluetoothAdapter && !mBluetoothAdapter.isEnabled()) {
                    permissionDeniedBlueToothLayout.setVisibility(View.VISIBLE);
                    return false;
                }
                // Location services being off also shows the Bluetooth layout, whose button leads
                // on to the location check, plus a toast naming the cause.
                if (!isLocationEnabled(activity)) {
                    permissionDeniedBlueToothLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, activity.getString(R.string.enable_location), Toast.LENGTH_LONG).show();
                    return false;
                }
                root.setVisibility(View.GONE);
                return true;
            case MODE_INSTA:
                String SSID = Utils.getWifiSsid(activity);
                // A case-sensitive substring test on the current network name: any SSID containing
                // ONE X passes, anything else shows the Insta Wi‑Fi layout.
                if (!SSID.contains("ONE X")) {
                    permissionDeniedWifiInstaLayout.setVisibility(View.VISIBLE);
                    return false;
                }
                permissionDeniedWifiInstaLayout.setVisibility(View.GONE);
                root.setVisibility(View.GONE);
                return true;
            case MODE_THETA:
                String SSID_THETA = Utils.getWifiSsid(activity);
                // The same substring test with THETA, falling back to the general Wi‑Fi layout.
                if (!SSID_THETA.contains("THETA")) {
                    permissionDeniedWifiLayout.setVisibility(View.VISIBLE);
                    return false;
                }
                root.setVisibility(View.GONE);
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets callers tell whether the last onSwitchPage stopped on the Bluetooth and location
     * layout.
     */
    public boolean isPermissionBlueToothVisible() {
        if (permissionDeniedBlueToothLayout.getVisibility() == View.VISIBLE) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * From API 28 LocationManager answers directly; older releases read the secure LOCATION_MODE
     * setting, defaulting to off when it is absent, and treat every other mode as enabled.
     */
    public Boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    /**
     * Location Permission
     * -----------------------------------------------------------------------------------------------
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    private void checkLocationPermission() {
        // With permission held and location on, nothing happens; with permission held but location
        // off, the location source settings open; without permission, EasyPermissions shows the
        // rationale and asks for both coarse and fine access.
        if (hasLocationPermissions()) {
            if (!isLocationEnabled(activity)) {
                // Open the location settings
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivityForResult(intent, RC_LOCATION_SETTINGS);
                return;
            }
        } else {
            // Request the location permissions
            EasyPermissions.requestPermissions(activity,
                    activity.getString(R.string.rationale_location),
                    RC_LOCATION_PERM, LOCATION_PERMISSION);
        }
    }

    /**
     * Either fine or coarse location alone counts as having permission.
     */
    private boolean hasLocationPermissions() {
        return EasyPermissions.hasPermissions(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                || EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Both branches open the app settings dialog, so any non-empty denial list, permanent or not,
     * sends the user toward system settings.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            new AppSettingsDialog.Builder(activity).build().show();
        } else if (perms.size() > 0) {
            new AppSettingsDialog.Builder(activity).build().show();
        }
    }

    /**
     * Forwards results first to the activity, then to EasyPermissions with this helper as the
     * receiver, which triggers the callbacks here and the annotated rerun.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Choices made in the rationale dialog trigger no action here.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }
}
