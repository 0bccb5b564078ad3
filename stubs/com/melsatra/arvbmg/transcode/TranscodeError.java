/*
 * Stand-in for the render engine's transcode error: an export error (code, domain, description).
 */
package com.melsatra.arvbmg.transcode;

import com.melsatra.arvbmg.exporter.ExportError;

public class TranscodeError extends ExportError {

    public TranscodeError(int errorCode, String domain, String desc) {
        super(errorCode, domain, desc);
    }
}
