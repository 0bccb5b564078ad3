/*
 * Template for exporting a single image. getOneExport runs the subclass hooks in a fixed order,
 * loadExtraInfo, then prepareRenderOptionDelegate, then getImageExportInfo and
 * getThumbExportCallback to build a BMGImageExport whose output goes to getExportTimeStamp and the
 * params' path. Failures before the export exists go straight to the listener, while failures the
 * export reports go through onExportError with code -1. stopExport sets mIsCanceled before
 * cancelling, so a cancel during loading is seen by the subclass.
 */
package com.melsatra.sdk.export.task.toimage;

import com.melsatra.arvbmg.exporter.BMGImageExport;
import com.melsatra.arvbmg.exporter.ExportError;
import com.melsatra.arvbmg.exporter.ImageExportInfo;
import com.melsatra.arvbmg.exporter.OneExport;
import com.melsatra.sdk.export.IExportImageParams;
import com.melsatra.sdk.export.IExportListener;
import com.melsatra.sdk.export.task.ExportTask;
import com.melsatra.sdk.log.Logger;

public abstract class ToImageTask extends ExportTask {

    private static final Logger sLogger = Logger.getLogger(ToImageTask.class);

    IExportImageParams mExportImageParams;

    /**
     * Set by stopExport and read by the subclass while loading; nothing shown resets it, so a
     * canceled task stays canceled.
     */
    protected boolean mIsCanceled;

    ToImageTask(int eventId, IExportImageParams exportImageParams, IExportListener listener) {
        super(eventId, listener);
        mExportImageParams = exportImageParams;
    }

    @Override
    protected OneExport getOneExport() {

        // A non-zero result is reported to the listener here and null is returned, which makes
        // ExportTask stop without starting an export.
        int ret = loadExtraInfo();
        if (ret != 0) {
            // -31010 means loading was canceled
            if (ret == -31010) {
                mExportListener.onCancel(mEventId);
            } else {
                mExportListener.onError(mEventId, ret, "load extra info failed!");
            }
            return null;
        }

        // Must run before getThumbExportCallback, which captures the delegate this builds.
        prepareRenderOptionDelegate();

        BMGImageExport imageExport = new BMGImageExport(
                getImageExportInfo(),
                getThumbExportCallback());
        imageExport.setOutputInfo(
                getExportTimeStamp(),
                mExportImageParams.getPath(),
                true);
        return imageExport;
    }

    @Override
    public void stopExport() {
        // The flag is set first so a loadExtraInfo still running on the startExport thread sees
        // it; the superclass then cancels only if an export already exists.
        mIsCanceled = true;
        cancelLoadExtraInfo();
        super.stopExport();
    }

    @Override
    protected String getExportPath() {
        return mExportImageParams.getPath();
    }

    @Override
    protected void onExportError(ExportError error) {
        if (mExportListener != null) {
            // The code is always -1; the message joins code, domain and description, for example
            // 5, "io" and "fail" become "5-io-fail", or is empty when error is null.
            mExportListener.onError(
                    mEventId,
                    -1,
                    error != null ? (error.getErrorCode() + "-" + error.getDomain() + "-" + error.getDesc()) : ""
            );
        }
    }

    abstract void cancelLoadExtraInfo();

    abstract int loadExtraInfo();

    abstract void prepareRenderOptionDelegate();

    abstract ImageExportInfo getImageExportInfo();

    abstract BMGImageExport.ThumbExportCallback getThumbExportCallback();

    abstract long getExportTimeStamp();

}
