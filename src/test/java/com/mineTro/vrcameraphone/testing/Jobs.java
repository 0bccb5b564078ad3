package com.mineTro.vrcameraphone.testing;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.mineTro.vrcameraphone.applications.BaseApplication;

import org.robolectric.RuntimeEnvironment;

/** Runs the app's android-job jobs in tests. */
public final class Jobs {
    private Jobs() {
    }

    /**
     * Runs the job whose id the app stored under jobIdKey as the platform's job service does: on a
     * worker thread, while the main looper runs (the downloads answer there).
     */
    public static Job.Result run(String jobIdKey) {
        int jobId = Integer.parseInt(((BaseApplication) BaseApplication.getAppContext()).getDataFromDb(jobIdKey));
        JobProxy.Common common = new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("test"), jobId);
        JobRequest request = common.getPendingRequest(true, true);
        Job.Result[] result = new Job.Result[1];
        Thread worker = new Thread(() -> result[0] = common.executeJobRequest(request, null));
        worker.start();
        AppDriver.await(() -> !worker.isAlive());
        return result[0];
    }
}
