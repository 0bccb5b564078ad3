/*
 * Base for exports that render into a video file. getOneExport runs the subclass hooks in a fixed
 * order and wraps their results in a OneRenderExport. stopExport sets the cancel flag that loading
 * checks, and then asks the subclass to cancel its loading. When the encoder fails to open,
 * onExportError switches to software encoding and marks a retry, and startExport performs that
 * retry after the base export returns.
 */
package com.melsatra.sdk.export.task.tovideo;

import com.melsatra.arvbmg.exporter.BMGExportInfo;
import com.melsatra.arvbmg.exporter.ExportError;
import com.melsatra.arvbmg.exporter.ExporterClip;
import com.melsatra.arvbmg.exporter.OneExport;
import com.melsatra.arvbmg.exporter.OneRenderExport;
import com.melsatra.sdk.export.IExportListener;
import com.melsatra.sdk.export.IExportVideoParams;
import com.melsatra.sdk.export.task.ExportTask;
import com.melsatra.sdk.log.Logger;

public abstract class ToVideoTask extends ExportTask {

    private static final Logger sLogger = Logger.getLogger(ToVideoTask.class);


    // H.264 FFmpeg codec profile
    static final String VIDEO_ENCODE_PROFILE = "baseline";
    // H.264 FFmpeg codec tune
    static final String VIDEO_ENCODE_TUNE = "zerolatency";
    static final String X264_PRESET = "veryfast";

    IExportVideoParams mExportVideoParams;
    /**
     * Set by stopExport and never cleared here, so a stopped task keeps reporting the cancel.
     */
    protected boolean mIsCanceled;
    /**
     * Set by onExportError and consumed by startExport.
     */
    protected boolean mRetryExport;
    /**
     * Filled in getOneExport after createDelegates, before any getter that reads it runs.
     */
    int[] mFrameInterpolationEdges;

    ToVideoTask(int eventId, IExportVideoParams exportVideoParams, IExportListener exportListener) {
        super(eventId, exportListener);
        mExportVideoParams = exportVideoParams;
        mRetryExport = false;
    }

    /**
     * Extra info must load before the delegates exist, and the edges must be set before
     * getBMGExportInfo and getRenderExportCallback read them. Java evaluates the constructor
     * arguments left to right. A load cancelled (-31010) is reported as a cancel, another failure
     * as an error, and null is returned.
     */
    @Override
    protected OneExport getOneExport() {
        int errorCode = loadExtraInfo();
        if (errorCode == -31010) {
            mExportListener.onCancel(mEventId);
            return null;
        } else if (errorCode != 0) {
            mExportListener.onError(mEventId, errorCode, "load extra info failed!");
            return null;
        }
        createDelegates();
        mFrameInterpolationEdges = getFrameInterpolationEdges(mExportVideoParams.getWidth(), mExportVideoParams.getHeight());
        return new OneRenderExport(getExporterClips(), getBgmFileClip(), getBgmWeight(), getBMGExportInfo(), getRenderExportCallback());
    }

    @Override
    public void startExport() {
        super.startExport();
        // If the base export ran into an encoder-open failure, the export restarts with software
        // encoding. The flag is cleared before the recursive call, so it restarts again only if
        // another such error sets the flag.
        if (mRetryExport) {
            sLogger.w("retry export");
            mRetryExport = false;
            startExport();
        }
    }

    @Override
    public void stopExport() {
        // The flag is set before the cancel hook runs, so that the load loop sees it on its next
        // check.
        mIsCanceled = true;
        cancelLoadExtraInfo();
        super.stopExport();
    }

    abstract int loadExtraInfo();

    abstract void cancelLoadExtraInfo();

    abstract void createDelegates();

    abstract ExporterClip[] getExporterClips();

    abstract ExporterClip getBgmFileClip();

    abstract double getBgmWeight();

    abstract BMGExportInfo getBMGExportInfo();

    abstract OneRenderExport.RenderExportCallback getRenderExportCallback();

    @Override
    protected String getExportPath() {
        return mExportVideoParams.getPath();
    }

    @Override
    protected void onExportError(ExportError exportError) {
        if (exportError != null
                && exportError.getErrorCode() == -3
                && (exportError.getDomain().equals("com.insta360.bmg.FFmpegEnocder")
                || exportError.getDomain().equals("com.insta360.bmg.FFmpegEncoder"))) { // 硬编打不开时错误码，用软编再来一次
            sLogger.w("open hardware encoder failed, use software encoder instead!");
            // No onError is sent here, because the failure is handled by the retry in startExport.
            mExportVideoParams.setUseSoftwareEncoder(true);
            mRetryExport = true;
        } else {
            if (mExportListener != null) {
                // All other errors reach the listener with code -1. The message joins the
                // exporter's code, domain and description, and is empty when the error is null.
                mExportListener.onError(mEventId, -1, exportError != null ? exportError.getErrorCode() + "-" + exportError.getDomain() + "-" + exportError.getDesc() : "");
            }
        }
    }

    /**
     * 获取所需补充的边的大小
     * 计算不规则的补帧图像时可通过这个值知道有填充边
     */
    private int[] getFrameInterpolationEdges(int width, int height) {
        // Returns {horizontal, vertical, horizontal, vertical} using integer division. 1080x1920
        // gives 36 and 64, and 1920x1080 gives 64 and 36. A size of 0x0 throws.
        int horizontal, vertical;
        if (height > width) {
            horizontal = 64 * width / height;
            vertical = 64;
        } else {
            horizontal = 64;
            vertical = 64 * height / width;
        }
        // The order is horizontal, vertical, horizontal, vertical, matching the four edge
        // arguments that ProjectToVideoTask passes to setEdgeInfo.
        return new int[]{horizontal, vertical, horizontal, vertical};
    }
}
