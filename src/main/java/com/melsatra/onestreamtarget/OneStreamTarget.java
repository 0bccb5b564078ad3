/*
 * Describes where rendered camera frames go: one or two Android Surfaces, or, for the
 * shadow-texture kind, the EGL context that was current on the thread that built the target, which
 * off-screen rendering shares. The private Type field and the dual flag decide which getters carry
 * values. Renderers report each frame through notifyStreamShadowRender or notifySurfaceRender, and
 * both pass this target on to the callback given at construction. isSameObject compares two
 * targets by kind, dual flag and their surfaces or context, not by object identity.
 */
package com.melsatra.onestreamtarget;

import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * 画面输出目标
 */
public class OneStreamTarget {

    public static final String TAG = "OneDualStreamTarget";

    private OnStreamFrameRenderCallback mOnFrameRenderCallback;
    private EGLContext mEGLContext;
    private boolean mDualStream;                    // 是否双路

    private Type mType;

    // 下面参数视类型进行设置
    private Surface mSurface;
    private Surface mSecSurface;

    /**
     * 使用当前EGL context作为共享
     */
    public OneStreamTarget(OnStreamFrameRenderCallback callback, boolean dualStream) {
        mOnFrameRenderCallback = callback;
        // Takes the context current on the calling thread at construction time, so this
        // constructor must run on a thread with a bound EGL context; otherwise EGL reports
        // EGL_NO_CONTEXT. Both Surface fields stay null for this kind.
        mEGLContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        mDualStream = dualStream;
        mType = Type.SHADOW_TEXTURE;
    }

    /**
     * 单路
     */
    public OneStreamTarget(OnStreamFrameRenderCallback callback, Surface surfaceToRender) {
        init(callback, surfaceToRender, null);
    }

    /**
     * Shared by both Surface constructors. The dual flag comes only from whether a second Surface
     * was given, so passing null as surfaceToRender2 yields a single target. mEGLContext is left
     * null for this kind.
     */
    private void init(OnStreamFrameRenderCallback callback, Surface surfaceToRender, Surface secSurface) {
        mOnFrameRenderCallback = callback;
        mType = Type.SURFACE;
        mSurface = surfaceToRender;
        mSecSurface = secSurface;
        mDualStream = null != secSurface;
    }

    /**
     * 双路
     */
    public OneStreamTarget(OnStreamFrameRenderCallback callback, Surface surfaceToRender
            , Surface surfaceToRender2) {
        init(callback, surfaceToRender, surfaceToRender2);
    }

    /**
     * 是否是双路
     */
    public boolean isDualStream() {
        return mDualStream;
    }

    /**
     * 为{@link #isSurface()}==true时有值, 左路part
     */
    public Surface getSurface() {
        return mSurface;
    }

    /**
     * 为{@link #isSurface()}==true且{@link #isDualStream()}==true时有值, 右路part
     */
    public Surface getSecSurface() {
        return mSecSurface;
    }

    /**
     * 是否传统surface就可以渲染的
     */
    public boolean isSurface() {
        return mType == Type.SURFACE;
    }

    /**
     * 为{@link #isSurface()}==false时有值
     */
    public EGLContext getEGLContext() {
        return mEGLContext;
    }

    /**
     * 提供{@link ShadowObj}来供离屏渲染
     *
     * @param shadowObj 提供离屏渲染对应的参数
     */
    public void notifyStreamShadowRender(ShadowObj shadowObj) {
        mOnFrameRenderCallback.onStreamShadowRender(this, shadowObj);
    }

    /**
     * 提供{@link StreamExtra}，用于渲染到surface或纹理之后显示
     *
     * @param streamExtra 视频流信息
     */
    public void notifySurfaceRender(StreamExtra streamExtra) {
        mOnFrameRenderCallback.onStreamSurfaceRender(this, streamExtra);
    }

    /**
     * Kind and dual flag must match first. Surfaces are compared by reference, and the second
     * Surface only counts when dual. For the shadow-texture kind only the shared context matters.
     * The callback is never compared, so two targets wrapping the same Surface with different
     * callbacks count as the same.
     */
    private boolean isSameInnerObject(OneStreamTarget other) {
        if (mType != other.mType
                || mDualStream != other.mDualStream) {
            return false;
        }
        if (mType == Type.SURFACE) {
            return mSurface == other.mSurface
                    && (!mDualStream || mSecSurface == other.mSecSurface);
        } else {
            return mEGLContext == other.mEGLContext;
        }
    }

    /**
     * Two nulls match through the reference check. Exactly one null gives false. Otherwise the
     * field comparison decides.
     */
    public static boolean isSameObject(OneStreamTarget a, OneStreamTarget b) {
        if (a == b) {
            return true;
        }
        if (b == null) {
            return false;
        }
        if (a != null) {
            return a.isSameInnerObject(b);
        }
        return false;
    }

    @Override
    public String toString() {
        if (mType == Type.SURFACE) {
            return "Target " + (!mDualStream ? "single" : "dual")
                    + " Surface: " + mSurface
                    + (mDualStream ? ("Surface2 " + mSecSurface) : "");
        } else if (mType == Type.SHADOW_TEXTURE){
            return "Target " + (!mDualStream ? "single" : "dual")
                    + " ShadowTexture: ";
        }
        return "Unknown";
    }

    public interface OnStreamFrameRenderCallback {
        /**
         * 用于子线程的shadowTexture的渲染回调
         */
        void onStreamShadowRender(OneStreamTarget target, ShadowObj so);

        /**
         * 用于surface渲染完成的通知
         */
        void onStreamSurfaceRender(OneStreamTarget target, StreamExtra extra);
    }

    /**
     * Per-frame data handed to onStreamSurfaceRender. The gyro matrix array is stored and returned
     * as given, with no copy, so later writes by the caller show through.
     */
    public static class StreamExtra {
        private float mGyroMatrix[];
        private long mOriginPts;    // 初始视频流的PTS

        public long getOriginPts() {
            return mOriginPts;
        }

        public void setOriginPts(long originPts) {
            mOriginPts = originPts;
        }

        public float[] getGyroMatrix() {
            return mGyroMatrix;
        }

        public void setGyroMatrix(float[] gyroMatrix) {
            mGyroMatrix = gyroMatrix;
        }
    }

    public static class ShadowObj {
        public StreamShadowTexture mFirst;
        public StreamExtra mStreamExtra;

    }

    /**
     * Adds a second texture field to the one in ShadowObj. The callback receives both through the
     * ShadowObj type.
     */
    public static class DualShadowObj extends ShadowObj {
        public StreamShadowTexture mSecond;

    }

    private enum Type {
        SURFACE,
        SHADOW_TEXTURE,
    }

}
