/*
 * Thin Java front end that passes HDR merge, cancel and release requests straight to native
 * methods, with the native libraries loaded once at class initialization.
 */
package com.melsatra.arvbmg.hdr;

import com.melsatra.arvbmg.util.ARVBMGLibsLoader;

public class Hdr {

    static {
        // Runs before any instance exists, so the native methods below can be bound when first
        // called.
        ARVBMGLibsLoader.load();
    }

    // JNI Data
    private long sNativeInstance;

    public boolean doHdr(String bracketedLdrImages, String outPutHdrImagePath, String exifPath, String cacheFolder, boolean onlyAligned) {
        return nativeHdr(bracketedLdrImages, outPutHdrImagePath, exifPath, cacheFolder, onlyAligned);
    }

    public HdrResult doHdr(String bracketedLdrImages, String outPutHdrImagePath, String exifPath) {
        return nativeHdr2(bracketedLdrImages, outPutHdrImagePath, exifPath);
    }

    public void cancel() {
        nativeCancel();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The finally block makes sure the superclass finalizer still runs even if the native
            // release throws.
            nativeRelease();
        } finally {
            super.finalize();
        }
    }

    private native boolean nativeHdr(String bracketedLdrImages, String outPutHdrImagePath, String exifPath, String cacheFolder, boolean onlyAligned);

    private native HdrResult nativeHdr2(String bracketedLdrImages, String outPutHdrImagePath, String exifPath);

    private native void nativeCancel();

    private native void nativeRelease();

}
