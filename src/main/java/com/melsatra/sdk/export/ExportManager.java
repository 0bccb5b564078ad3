package com.melsatra.sdk.export;

import com.melsatra.sdk.export.task.ExportTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs export tasks one at a time, in the order they are started, off the caller's thread: a
 * task's startExport blocks until its export ends.
 */
public class ExportManager {

    private static ExportManager sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized ExportManager getInstance() {
        if (sInstance == null) {
            sInstance = new ExportManager();
        }
        return sInstance;
    }

    public void startExport(ExportTask task) {
        mExecutor.execute(task::startExport);
    }
}
