/*
 * Stand-in for the render engine's transcode error: a code, the domain that raised it and a
 * description.
 */
package com.melsatra.arvbmg.transcode;

public class TranscodeError {
    private final int mErrorCode;
    private final String mDomain;
    private final String mDesc;

    public TranscodeError(int errorCode, String domain, String desc) {
        mErrorCode = errorCode;
        mDomain = domain;
        mDesc = desc;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getDesc() {
        return mDesc;
    }
}
