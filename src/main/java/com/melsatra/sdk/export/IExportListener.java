/*
 * Export callbacks, each tagged with its task id, for progress, file size, completion, error and
 * cancellation.
 */
package com.melsatra.sdk.export;

public interface IExportListener {

    public void onProgress(int taskId, float progress);

    public void onFileSizeChanged(int taskId, String localPath, long size);

    public void onComplete(int taskId);

    public void onError(int taskId, int errorType, String errorMessage);

    public void onCancel(int taskId);

}
