package com.mineTro.vrcameraphone.helpers.JobManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.DownloadHelper;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job that downloads the hi-res panoramas (mobileUrl) and the logo of one building, the twin of
 * DownloadRawPanoramaJob. Its id, result and content are stored under buildingId +
 * "_downloadPano", "_downloadPano_result" and "_downloadPano_content", where
 * Utils.isDownloadState finds them.
 */
public class DownloadPanoramaJob extends Job {
    public static final String DB_KEY_DOWNLOAD_PANORAMA = "_downloadPano";
    public static final String DB_KEY_DOWNLOAD_PANORAMA_RESULT = "_downloadPano_result";
    public static final String DB_KEY_DOWNLOAD_PANORAMA_CONTENT = "_downloadPano_content";
    public static final String TAG = "job_download_tag";

    @Override
    protected Result onRunJob(Params params) {
        PersistableBundleCompat extras = params.getExtras();
        BuildingsData building = new BuildingsData();
        String buildingId = extras.getString("buildingId", "");
        String buildingName = extras.getString("buildingName", "");
        building.setObjectId(buildingId);
        building.setName(buildingName);
        building.setLogo(extras.getString("buildingLogo", ""));

        List<PanoramasData> panoramas = new ArrayList<>();
        String[] ids = extras.getStringArray("listPanoramasDataObjectIdArr");
        String[] categories = extras.getStringArray("listPanoramasDataCategoryArr");
        String[] is720s = extras.getStringArray("listPanoramasDataIs720Arr");
        String[] mobileUrls = extras.getStringArray("listPanoramasDataMobileUrlArr");
        for (int i = 0; i < ids.length; i++) {
            PanoramasData panorama = new PanoramasData();
            panorama.setObjectId(ids[i]);
            panorama.setCategory(categories[i]);
            panorama.setIs720(Boolean.parseBoolean(is720s[i]));
            panorama.setMobileUrl(mobileUrls[i]);
            panoramas.add(panorama);
        }

        Map<String, String> result;
        try {
            result = new DownloadHelper(BaseApplication.getAppContext()).download(extras.getString("appFolderPath", ""), building, panoramas);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = new HashMap<>();
            result.put("result", "false");
            result.put("content", e.toString());
        }

        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        baseApplication.setDataToDb(buildingId + DB_KEY_DOWNLOAD_PANORAMA_RESULT, result.get("result"));
        baseApplication.setDataToDb(buildingId + DB_KEY_DOWNLOAD_PANORAMA_CONTENT, result.get("content"));
        if (Boolean.parseBoolean(result.get("result"))) {
            BaseApplication.onQueueDownloadSuccess(buildingName);
            return Result.SUCCESS;
        }
        return Result.FAILURE;
    }

    /**
     * Schedules the download of the building's hi-res panoramas and logo, on any non-roaming
     * network when allowMobileNetwork, else on unmetered ones, and stores the job id.
     */
    public static void scheduleJob(BuildingsData building, List<PanoramasData> panoramas, Boolean allowMobileNetwork) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("appFolderPath", Globals.SECOND_FOLDER);
        extras.putString("buildingId", building.getObjectId());
        extras.putString("buildingName", building.getName());
        extras.putString("buildingLogo", building.getLogo());

        String[] ids = new String[panoramas.size()];
        String[] categories = new String[panoramas.size()];
        String[] is720s = new String[panoramas.size()];
        String[] mobileUrls = new String[panoramas.size()];
        for (int i = 0; i < panoramas.size(); i++) {
            PanoramasData panorama = panoramas.get(i);
            ids[i] = panorama.getObjectId();
            categories[i] = panorama.getCategory();
            is720s[i] = String.valueOf(panorama.getIs720());
            mobileUrls[i] = panorama.getMobileUrl();
        }
        extras.putStringArray("listPanoramasDataObjectIdArr", ids);
        extras.putStringArray("listPanoramasDataCategoryArr", categories);
        extras.putStringArray("listPanoramasDataIs720Arr", is720s);
        extras.putStringArray("listPanoramasDataMobileUrlArr", mobileUrls);

        int jobId = new JobRequest.Builder(TAG)
                .setExecutionWindow(500, 10500)
                .setRequiredNetworkType(allowMobileNetwork ? JobRequest.NetworkType.NOT_ROAMING : JobRequest.NetworkType.UNMETERED)
                .setExtras(extras)
                .setRequirementsEnforced(true)
                .build()
                .schedule();

        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();
        baseApplication.setDataToDb(building.getObjectId() + DB_KEY_DOWNLOAD_PANORAMA, String.valueOf(jobId));
    }

    /** Stores the new id of a rescheduled job, so that JobUtils finds the live one. */
    @Override
    public void onReschedule(int newJobId) {
        String buildingId = JobManager.instance().getJobRequest(newJobId).getExtras().getString("buildingId", "");
        ((BaseApplication) BaseApplication.getAppContext()).setDataToDb(buildingId + DB_KEY_DOWNLOAD_PANORAMA, String.valueOf(newJobId));
    }
}
