/*
 * Runs one export job synchronously on the calling thread. startExport asks the subclass for a
 * OneExport, registers a callback that forwards progress and the final state to the
 * IExportListener, starts the export, and blocks on a latch until a state notification arrives.
 * mOneExport is shared with stopExport and release under the object's monitor, so another thread
 * can cancel or release the export while startExport waits. On cancel or error the file at
 * getExportPath is deleted, and errors go to the subclass's onExportError rather than straight to
 * the listener.
 */
package com.melsatra.sdk.export.task;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.arvbmg.exporter.ExportError;
import com.melsatra.arvbmg.exporter.OneExport;
import com.melsatra.arvbmg.exporter.OneExportCallback;
import com.melsatra.sdk.export.IExportListener;
import com.melsatra.sdk.log.Logger;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public abstract class ExportTask {

    private static final Logger sLogger = Logger.getLogger(ExportTask.class);

    /**
     * Passed back on every listener call so the listener can tell which task reported.
     */
    public int mEventId;

    public IExportListener mExportListener;

    /**
     * Non-null only between the two synchronized blocks of startExport, so stopExport and release
     * do nothing outside a running export.
     */
    private OneExport mOneExport;

    public ExportTask(int eventId, IExportListener listener) {
        mEventId = eventId;
        mExportListener = listener;
    }

    protected abstract OneExport getOneExport();

    protected abstract String getExportPath();

    protected abstract void onExportError(ExportError error);

    public void startExport() {

        final OneExport export;
        // Assigned under the lock so stopExport and release on other threads see it; the local
        // copy is what the callback and start use, since release may null the field.
        synchronized (this) {
            export = mOneExport = getOneExport();
        }
        // A subclass returns null when it cannot build the export, having already told the
        // listener, so this returns before the latch is created.
        if (export == null) {
            sLogger.e("OneExport is null, export fail!");
            return;
        }

        // Count of one, released only by onExportStateNotify, so startExport returns after the
        // first terminal state.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The callback is registered with a Handler bound to the main looper.
        export.setStateCallback(new OneExportCallback() {
            @Override
            public void onExportProgressNotify(double progress) {
                sLogger.d("progress: " + progress);
                if (mExportListener != null) {
                    mExportListener.onProgress(mEventId, (float) progress);
                }
            }

            @Override
            public void onExportStateNotify(int state, ExportError error) {
                // Released first on every terminal state, before any listener or file handling.
                export.release();

                // state: 0 = error, 1 = canceled, 2 = complete
                switch (state) {
                    case 2:
                        sLogger.d("complete");
                        if (mExportListener != null) {
                            mExportListener.onComplete(mEventId);
                        }
                        break;
                    case 1:
                        sLogger.d("canceled");
                        deleteExportFile();
                        if (mExportListener != null) {
                            mExportListener.onCancel(mEventId);
                        }
                        break;
                    case 0:
                        sLogger.e("error, " + (error != null ? (error.getErrorCode() + "-" + error.getDomain() + "-" + error.getDesc()) : ""));
                        deleteExportFile();
                        onExportError(error);
                        break;
                }

                // Reached for any state value, including ones the switch does not match, so the
                // waiting thread is always released once a state arrives.
                countDownLatch.countDown();
            }
        }, new Handler(Looper.getMainLooper()));
        export.start();

        try {
            // An interrupt ends the wait early; the stack trace is printed and the field is still
            // cleared below.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (this) {
            mOneExport = null;
        }
    }

    private void deleteExportFile() {
        String path = getExportPath();
        File file = new File(path);
        // Logs the delete result, or "file not exist!" when nothing was written.
        sLogger.d("delete export file result: " + (file.exists() ? file.delete() : "file not exist!"));
    }

    /**
     * Only requests cancellation; file deletion and onCancel follow when the canceled state
     * reaches the callback.
     */
    public void stopExport() {
        synchronized (this) {
            if (mOneExport != null) {
                mOneExport.cancel();
            }
        }
    }

    /**
     * Release and clearing happen together under the lock, so a later stopExport finds nothing to
     * cancel.
     */
    public void release() {
        synchronized (this) {
            if (mOneExport != null) {
                mOneExport.release();
                mOneExport = null;
            }
        }
    }

}
