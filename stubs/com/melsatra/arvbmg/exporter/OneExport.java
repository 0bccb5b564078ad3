/*
 * Stand-in for the render engine's exporter base: start() runs the export on a thread of its own;
 * progress and the final state are posted to the callback's handler. cancel() stops it at its next
 * check; release() cancels a running export and may be called more than once.
 */
package com.melsatra.arvbmg.exporter;

import android.os.Handler;

public abstract class OneExport {

    private OneExportCallback mCallback;
    private Handler mHandler;
    private volatile boolean mCanceled;

    public void setStateCallback(OneExportCallback callback, Handler handler) {
        mCallback = callback;
        mHandler = handler;
    }

    public void start() {
        new Thread(() -> {
            ExportError error;
            try {
                error = export();
            } catch (RuntimeException e) {
                error = new ExportError(-1, getClass().getSimpleName(), String.valueOf(e));
            }
            int state = error != null ? 0 : mCanceled ? 1 : 2;
            ExportError finalError = error;
            mHandler.post(() -> mCallback.onExportStateNotify(state, finalError));
        }).start();
    }

    /**
     * Writes the output; returns null when done or cancelled, else the error.
     */
    protected abstract ExportError export();

    protected boolean isCanceled() {
        return mCanceled;
    }

    protected void notifyProgress(double progress) {
        mHandler.post(() -> mCallback.onExportProgressNotify(progress));
    }

    public void cancel() {
        mCanceled = true;
    }

    public void release() {
        mCanceled = true;
    }
}
