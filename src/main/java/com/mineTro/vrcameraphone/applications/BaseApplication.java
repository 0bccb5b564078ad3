package com.mineTro.vrcameraphone.applications;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.evernote.android.job.JobManager;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.AESHelper;
import com.mineTro.vrcameraphone.helpers.JobManager.DownloadJobCreator;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.mineTro.vrcameraphone.utils.SettingPrefs;

/**
 * The application class. It starts the app-wide helpers and gives the key-value store ("db"), which
 * is the same store SettingPrefs wraps: a string set here is read back through SettingPrefs and
 * the other way round.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private SettingPrefs prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AESHelper.init(this);
        AnalysisUtils.init(this);
        AndroidNetworking.initialize(getApplicationContext());
        JobManager.create(this).addJobCreator(new DownloadJobCreator());
        prefs = new SettingPrefs(this);
    }

    public static Context getAppContext() {
        return instance;
    }

    /** Returns null when the key was never set. */
    public String getDataFromDb(String key) {
        return prefs.getString(key);
    }

    public String getDataFromDb(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setDataToDb(String key, String value) {
        prefs.setString(key, value);
    }

    public void removeDataFromDb(String key) {
        prefs.removeData(key);
    }

    /** Flags such as the one-time tutorials default to true until they are set. */
    public boolean getBooleanDataFromDb(String key) {
        return prefs.getBoolean(key, true);
    }

    public boolean getBooleanDataFromDbDefaultFalse(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setBooleanDataToDb(String key, boolean value) {
        prefs.setBoolean(key, value);
    }

    public int getIntFromDb(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void setIntToDb(String key, int value) {
        prefs.setInt(key, value);
    }

    /** Called from a background download job when a tour's photos are all on the phone. */
    public static void onQueueDownloadSuccess(final String buildingName) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, instance.getString(R.string.download_finished, buildingName),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
