/*
 * Wraps one native image-processing instance: it loads the native libraries once, creates the
 * instance through one of two constructors, sends NV12, I420 or RGBA frames to native calls, and
 * frees it. The constructor used fixes which native entry points the process methods call. Frames
 * go in before release, which frees the native side at most once.
 */
package com.melsatra.algorithm;

import android.util.Log;

import java.nio.ByteBuffer;

public class TailClear {
    private static final String TAG = "OneTailClear";
    static {
        NativeLibsLoader.load();
    }

    public static class NativeLibsLoader {
        private static final Object mSyncObject = new Object();
        private static boolean mLoaded;

        /**
         * Loads the four libraries in the listed order while holding the lock; once the flag is
         * set, later calls return at once and load nothing twice.
         */
        public static void load() {
                synchronized (mSyncObject) {
                        if (mLoaded) return;
                        System.loadLibrary("c++_shared");
                        System.loadLibrary("apeg");
                        System.loadLibrary("opencv_java3");
                        System.loadLibrary("arblender");
                    mLoaded = true;
                }
        }
    }

    private long mNativeInstance;
    private boolean mReleased;
    /**
     * True only for the one-string constructor; it is fixed at construction and read by each
     * process method to choose the native call.
     */
    private final boolean mNewAPI;

    /**
     * Leaves mNewAPI false, so processNV12 goes to nativeProcessNV12 and the I420 and RGBA methods
     * only log an error.
     */
    public TailClear(int width, int height, String systemConfigPath, String param1, String param2){
        Log.i(TAG, "TailClear old");
        nativeCreate(width, height, systemConfigPath, param1, param2);
        mNewAPI= false;
    }

    public TailClear(String param1){
        Log.i(TAG, "TailClear new");
        nativeCreate2(param1);
        mNewAPI= true;
    }



    /**
     * Results are written into outputBuffer; width and height pass unchanged to whichever native
     * call mNewAPI selects.
     */
    public void processNV12(ByteBuffer inputBuffer, ByteBuffer outputBuffer, int width, int height){
        if(mNewAPI) {
            nativeProcessNV12Type(inputBuffer, outputBuffer, width, height);
        }else{
            nativeProcessNV12(inputBuffer, outputBuffer, width, height);
        }
    }

    public void processI420(ByteBuffer inputBufferY, ByteBuffer inputBufferU, ByteBuffer inputBufferV, int width, int height){
        if(mNewAPI) {
            nativeProcessI420(inputBufferY, inputBufferU, inputBufferV, width, height);
        }else{
            Log.e(TAG, "old not support i420");
        }
    }

    public void processRGBA(ByteBuffer data, int width, int height) {
        if(mNewAPI) {
            nativeProcessRGBA(data, width, height);
        }else{
            Log.e(TAG, "old not support i420");
        }
    }


    /**
     * The flag is set before nativeRelease, so a second call, including the one from finalize,
     * does nothing.
     */
    public void release() {
        if (mReleased) return;
        mReleased = true;
        nativeRelease();
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();
        }
        super.finalize();
    }

    private native void nativeCreate(int width, int height, String systemConfigPath, String param1,String param2);
    private native void nativeCreate2(String param);
    private native void nativeRelease();
    private native void nativeProcessNV12(ByteBuffer inputBuffer, ByteBuffer outputBuffer, int width, int height);
    private native void nativeProcessNV12Type(ByteBuffer inputBuffer, ByteBuffer outputBuffer, int width, int height);
    private native void nativeProcessI420(ByteBuffer inputBufferY, ByteBuffer inputBufferU, ByteBuffer inputBufferV,int width, int height);
    private native void nativeProcessRGBA(ByteBuffer rgbaVideo, int width, int height);
}
