/*
 * Reports the state of a background job whose id is stored in the app DB, as a map with "status"
 * (NOT_EXIST, NOT_FINISH or FINISH), "result" and "content". The stored id is first checked
 * against JobManager for a live Job instance. If no instance exists, pending requests are searched
 * for one carrying the same buildingId. For finished jobs, the result and content are read from DB
 * keys derived from the job-id key.
 */
package com.mineTro.vrcameraphone.helpers.JobManager;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.mineTro.vrcameraphone.applications.BaseApplication;

import java.util.HashMap;
import java.util.Set;
import java.util.Map;

public class JobUtils {

    /**
     * The app context is captured once at construction and used for every DB read.
     */
    BaseApplication baseApplication;

    public JobUtils() {
        baseApplication = (BaseApplication) BaseApplication.getAppContext();
    }

    /**
     * jobIdKey is expected in the form buildingId + "_" + suffix, for example the key written by
     * DownloadRawPanoramaJob.
     */
    public Map<String, String> getJobStatus(String jobIdKey) {
        String jobId = baseApplication.getDataFromDb(jobIdKey);

        Map<String, String> retMap = new HashMap();

        //not exist in DB
        if (jobId == null) {
            retMap.put("status", "NOT_EXIST");
            retMap.put("result", "false");
            retMap.put("content", "Job not exist in db.");
            return retMap;
        }

        // An id that cannot be parsed is logged and left at 0, and that 0 is still looked up in
        // JobManager.
        int jobIdInt = 0;
        try {
            jobIdInt = Integer.valueOf(jobId);
        } catch (NumberFormatException e) {
            Log.d("NumberFormatException", "jobId = " + jobId);
        }

        Log.d("JobUtils", "jobId: " + jobId + ", jobIdInt: " + jobIdInt);

        // getJob returns null when no Job instance exists for this id, whether it has not started
        // yet or is no longer held.
        Job tempJob = JobManager.instance().getJob(jobIdInt);

        if (tempJob == null) { //job instance not found
            //get buildingId from IdKey
            String buildingId = jobIdKey.split("_")[0];

            //check if job is in queue
            if (checkJobInQueue(buildingId) == true) {
                retMap.put("status", "NOT_FINISH");
                retMap.put("result", "false");
                retMap.put("content", "job exist in queue, but Job has not be executed.");
            } else {
                // With no instance and no pending request, the job is reported as finished but
                // with result "false", since no stored outcome is consulted here.
                retMap.put("status", "FINISH");
                retMap.put("result", "false");
                retMap.put("content", "Job not exist in Job queue.");
            }
        } else { //job instance found
            if (tempJob.isFinished()) {
                retMap.put("status", "FINISH");

                //get result and content from DB
                String resultKey = jobIdKey + "_result";
                String contentKey = jobIdKey + "_content";
                String result = baseApplication.getDataFromDb(resultKey);
                String content = baseApplication.getDataFromDb(contentKey);

                retMap.put("result", result);
                retMap.put("content", content);
            } else {
                retMap.put("status", "NOT_FINISH");
                retMap.put("result", "false");
                retMap.put("content", "Job executing...");
            }
        }

        return retMap;
    }

    //check buildingId in all queue jobs
    private Boolean checkJobInQueue(String buildingId) {

        // Every pending request is checked, whatever its tag. Any job whose extras carry the same
        // buildingId counts as a match.
        Set<JobRequest> allJobRequest = JobManager.instance().getAllJobRequests();
        for (JobRequest mJobRequest : allJobRequest) {
            PersistableBundleCompat extras = mJobRequest.getExtras();

            if (extras.getString("buildingId", "").equals(buildingId)) {
                return true;
            }
        }

        return false;
    }

}
