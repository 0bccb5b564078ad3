package com.melsatra.sdk.model.listener;

/**
 * Progress of loading a work's gyro data into its stabilizer, in bytes.
 */
public interface ILoadStabilizerListener {
    void onStabilizerLoadProgress(long loadedSize, long totalSize);
}
