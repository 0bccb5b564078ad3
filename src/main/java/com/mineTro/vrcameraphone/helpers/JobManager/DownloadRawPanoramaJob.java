/*
 * Runs and schedules a background job, through the Evernote android-job library, that downloads
 * one building's raw panoramas. scheduleJob flattens the panorama list into four parallel string
 * arrays in the job extras. onRunJob rebuilds the list from those arrays by index, runs
 * DownloadRawPanoramaEngine.sync, and writes its result and content to the app DB under keys
 * prefixed with the building id. The current job id is stored under buildingId +
 * DB_KEY_DOWNLOAD_RAWPANORAMA. scheduleJob, forceScheduleJob and onReschedule each overwrite that
 * key, so JobUtils.getJobStatus always looks up the latest request for the building.
 */
package com.mineTro.vrcameraphone.helpers.JobManager;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadRawPanoramaJob extends Job {

    /**
     * The job-id key is buildingId + this suffix. The result and content suffixes are this one
     * plus "_result" and "_content", which is exactly how JobUtils.getJobStatus derives them from
     * the job-id key.
     */
    public static final String DB_KEY_DOWNLOAD_RAWPANORAMA = "_downloadRawPano";
    public static final String DB_KEY_DOWNLOAD_RAWPANORAMA_RESULT = "_downloadRawPano_result";
    public static final String DB_KEY_DOWNLOAD_RAWPANORAMA_CONTENT = "_downloadRawPano_content";
    /**
     * Serves as the log tag and also as the job tag given to every JobRequest.Builder here.
     */
    public static final String TAG = "job_download_raw_tag";

    @Override
    protected Result onRunJob(Params params) {

        Log.d(TAG, "DownloadRawPanoramaJob onRunJob 111111111111111111");

        PersistableBundleCompat extras = params.getExtras();

        BuildingsData mBuildingsData= new BuildingsData();
        PanoramasData mPanoramasData;
        List<PanoramasData> mPanoramasDataList;


        // A missing key falls back to an empty string rather than null.
        String buildingId = extras.getString("buildingId", "");
        String buildingName = extras.getString("buildingName", "");
        String appFolderPath = extras.getString("appFolderPath", "");

        mBuildingsData.setObjectId(buildingId);
        mBuildingsData.setName(buildingName);

        //restore to panoramasDataList
        mPanoramasDataList = new ArrayList<PanoramasData>();
        // The four arrays are parallel: index i in each describes the same panorama. The loop runs
        // over the id array's length, so the other three must be at least as long, as scheduleJob
        // writes them.
        String[] tempArrPanoId = extras.getStringArray("listPanoramasDataObjectIdArr");
        String[] tempArrCategory = extras.getStringArray("listPanoramasDataCategoryArr");
        String[] tempArrIs720 = extras.getStringArray("listPanoramasDataIs720Arr");
        String[] tempArrRawUrl = extras.getStringArray("listPanoramasDataRawUrlArr");
        for (int i = 0; i < tempArrPanoId.length; i++) {
            mPanoramasData = new PanoramasData();
            mPanoramasData.setObjectId(tempArrPanoId[i]);
            mPanoramasData.setCategory(tempArrCategory[i]);
            // The flag travels as text. parseBoolean yields true only for "true" (any case) and
            // false for anything else, including null.
            mPanoramasData.setIs720(Boolean.parseBoolean(tempArrIs720[i]));
            mPanoramasData.setRawUrl(tempArrRawUrl[i]);
            mPanoramasDataList.add(mPanoramasData);
        }

        final DownloadRawPanoramaEngine downloadRawPanoramaEngine = new DownloadRawPanoramaEngine(appFolderPath, mBuildingsData, mPanoramasDataList);
        // The map holds String values under "result" ("true" or "false") and "content".
        Map<String, String> retMap = downloadRawPanoramaEngine.sync();

        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        // The result and content are saved before returning, so a later status query can read them
        // once the job counts as finished.
        baseApplication.setDataToDb(buildingId + DB_KEY_DOWNLOAD_RAWPANORAMA_RESULT, retMap.get("result"));
        baseApplication.setDataToDb(buildingId + DB_KEY_DOWNLOAD_RAWPANORAMA_CONTENT, retMap.get("content"));

        //download success
        if (Boolean.valueOf(retMap.get("result")) == true) {
            BaseApplication.onQueueDownloadSuccess(buildingName);
        }

        // The engine's "result" string decides whether the library records this run as SUCCESS or
        // FAILURE.
        return Boolean.valueOf(retMap.get("result"))==true ? Result.SUCCESS : Result.FAILURE;
    }

    /**
     * Packs the building and its panoramas into extras and schedules the job. The download uses
     * unmetered networks only, unless allowMobileNetwork is true. The new job id is stored in the
     * DB for status lookups.
     */
    public static void scheduleJob(BuildingsData mBuildingsData, List<PanoramasData> panoramasDataList, Boolean allowMobileNetwork) {

        int jobId = 0;

        PersistableBundleCompat extras = new PersistableBundleCompat();
        // The folder is read from Globals when the job is scheduled, not when it runs.
        extras.putString("appFolderPath", Globals.SECOND_FOLDER);
        extras.putString("buildingId", mBuildingsData.getObjectId());
        extras.putString("buildingName", mBuildingsData.getName());

        //panoramasDataList must be split into multiple arrays to pass into extras
        String[] arrPanoId = new String[panoramasDataList.size()];
        String[] arrCategory = new String[panoramasDataList.size()];
        String[] arrIs720 = new String[panoramasDataList.size()];
        String[] arrRawUrl = new String[panoramasDataList.size()];

        List<String> tempArrPanoId = new ArrayList<String>();
        List<String> tempArrCategory = new ArrayList<String>();
        List<String> tempArrIs720 = new ArrayList<String>();
        List<String> tempArrRawUrl = new ArrayList<String>();

        for (int i = 0; i < panoramasDataList.size(); i++) {
            PanoramasData mPanoramasData = panoramasDataList.get(i);
            String tempPanoId = mPanoramasData.getObjectId();
            String tempCategory = mPanoramasData.getCategory();
            Boolean tempIs720 = mPanoramasData.getIs720();
            String tempRawUrl = mPanoramasData.getRawUrl();
            String temAdjustedRawUrl = mPanoramasData.getAdjustedRawUrl();

            Log.d(TAG, "DownloadPanoramaJob tempPanoId : " + tempPanoId);
            Log.d(TAG, "DownloadPanoramaJob tempCategory : " + tempCategory);
            Log.d(TAG, "DownloadPanoramaJob tempIs720 : " + tempIs720);
            Log.d(TAG, "DownloadPanoramaJob tempRawUrl : " + tempRawUrl);
            Log.d(TAG, "DownloadPanoramaJob temAdjustedRawUrl : " + temAdjustedRawUrl);

            // A non-empty adjusted URL replaces the raw URL. With raw "a.jpg" and adjusted
            // "b.jpg", the job downloads "b.jpg"; with adjusted "" or null, it keeps "a.jpg".
            if (temAdjustedRawUrl != null && temAdjustedRawUrl.equals("") == false) {
                tempRawUrl = temAdjustedRawUrl;
            }

            tempArrPanoId.add(tempPanoId);
            tempArrCategory.add(tempCategory);
            tempArrIs720.add(tempIs720.toString());
            tempArrRawUrl.add(tempRawUrl);
        }

        //change list to arr
        tempArrPanoId.toArray(arrPanoId);
        // The target arrays were sized to the list size, so toArray fills them in place instead of
        // allocating new ones.
        tempArrCategory.toArray(arrCategory);
        tempArrIs720.toArray(arrIs720);
        tempArrRawUrl.toArray(arrRawUrl);

        extras.putStringArray("listPanoramasDataObjectIdArr", arrPanoId);
        extras.putStringArray("listPanoramasDataCategoryArr", arrCategory);
        extras.putStringArray("listPanoramasDataIs720Arr", arrIs720);
        extras.putStringArray("listPanoramasDataRawUrlArr", arrRawUrl);

        Log.d(TAG, "DownloadRawPanoramaJob listPanoramasDataObjectIdArr : " + panoramasDataList.size());

        // UNMETERED keeps the download off mobile data. NOT_ROAMING allows mobile data except
        // while roaming.
        JobRequest.NetworkType tempNetworkType = JobRequest.NetworkType.UNMETERED;
        if (allowMobileNetwork == true) {
            tempNetworkType = JobRequest.NetworkType.NOT_ROAMING;
        }

        // The job may start between 500 ms and 10500 ms after scheduling. Because requirements are
        // enforced, it runs only when the network condition holds.
        jobId = new JobRequest.Builder(TAG)
                .setExecutionWindow(500, 10500)
                .setRequiredNetworkType(tempNetworkType)
                .setExtras(extras)
                .setRequirementsEnforced(true)
                .build()
                .schedule();

        //store jobId in DB
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        // Overwrites any earlier job id stored for this building, so status checks follow the
        // newest request.
        baseApplication.setDataToDb(mBuildingsData.getObjectId() + DB_KEY_DOWNLOAD_RAWPANORAMA, String.valueOf(jobId));
    }

    /**
     * When the library reschedules this job under a new id, the building id is read back from the
     * new request's extras. The stored id is then replaced, so status lookups keep finding the
     * job.
     */
    @Override
    public void onReschedule(int newJobId) {
        Log.d(TAG, "Download Reschedule: jobId =" + newJobId);
        JobRequest mJobRequest = JobManager.instance().getJobRequest(newJobId);

        //update newJobId
        PersistableBundleCompat extras = mJobRequest.getExtras();
        String buildingId = extras.getString("buildingId", "");
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        baseApplication.setDataToDb(buildingId + DB_KEY_DOWNLOAD_RAWPANORAMA, String.valueOf(newJobId));
    }

    /**
     * Reschedules from an existing extras bundle, such as one taken from an earlier request,
     * without rebuilding the panorama arrays. Mobile networks are always allowed here, except
     * while roaming. The BuildingsData object is built only to supply the id for the DB key.
     */
    public static void forceScheduleJob(PersistableBundleCompat extras) {

        BuildingsData mBuildingsData= new BuildingsData();
        String buildingId = extras.getString("buildingId", "");
        String buildingName = extras.getString("buildingName", "");

        mBuildingsData.setObjectId(buildingId);
        mBuildingsData.setName(buildingName);

        int jobId = 0;

        jobId = new JobRequest.Builder(TAG)
                .setExecutionWindow(500, 10500)
                .setRequiredNetworkType(JobRequest.NetworkType.NOT_ROAMING)
                .setExtras(extras)
                .setRequirementsEnforced(true)
                .build()
                .schedule();

        //update newJobId in DB
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        baseApplication.setDataToDb(mBuildingsData.getObjectId() + DB_KEY_DOWNLOAD_RAWPANORAMA, String.valueOf(jobId));
    }

}
