/*
 * Stops a live stream by closing the stream pipeline first, then telling the driver to stop
 * streaming, then releasing the stream process, and returns the driver's error code.
 */
package com.melsatra.camera.command;

import com.melsatra.camera.stream.StreamProcess;
import com.melsatra.onecamera.OneDriver;
import com.melsatra.onestream.OneStreamPipeline;

public class StopStreamingCmd implements InstaCmdExe {
    private StreamProcess mStreamProcess;
    private OneStreamPipeline mStreamPipeline;

    public StopStreamingCmd(OneStreamPipeline pipeline, StreamProcess streamProcess) {
        mStreamPipeline = pipeline;
        mStreamProcess = streamProcess;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        mStreamPipeline.close();
        long errCode = driver.stopStreaming();
        if (null != mStreamProcess) {
            mStreamProcess.release();
            // Clearing the reference makes a repeated call skip the release.
            mStreamProcess = null;
        }

        return errCode;
    }
}
