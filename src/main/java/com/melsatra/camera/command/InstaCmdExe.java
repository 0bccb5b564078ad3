package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

/**
 * A command that a connection strategy runs on its worker thread against the camera driver.
 */
public interface InstaCmdExe {
    Object exeCmd(OneDriver driver);
}
