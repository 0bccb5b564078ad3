package com.mineTro.vrcameraphone.helpers.JobManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Gives android-job the app's jobs by tag; BaseApplication registers it with the JobManager.
 */
public class DownloadJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case DownloadRawPanoramaJob.TAG:
                return new DownloadRawPanoramaJob();
            case DownloadPanoramaJob.TAG:
                return new DownloadPanoramaJob();
            default:
                return null;
        }
    }
}
