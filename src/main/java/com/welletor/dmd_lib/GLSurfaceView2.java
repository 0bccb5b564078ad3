/*
 * Runs a renderer on its own thread, which owns the EGL context, and starts or stops that thread
 * from the view's window and surface callbacks. start creates the thread only when a renderer is
 * set and none is running. stop clears the field, raises the exit flag and joins, so willDestroy
 * and the EGL teardown have finished before stop returns. requestRender and surfaceChanged reach
 * the thread only through fields guarded by the thread object's monitor, waking it with notifyAll.
 * The renderer and client version are read when the thread starts, and swap decides which callback
 * starts it.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The library's own GLSurfaceView: a render thread with an EGL14 context of the chosen client version.
 * With buffer swapping disabled it draws into a 1x1 pbuffer, so it needs no window surface and starts as
 * soon as it is attached; otherwise it draws into the view's surface once that exists. Before the context
 * goes, the renderer's willDestroy runs on the render thread.
 */
public class GLSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * With WHEN_DIRTY the render loop blocks until requestRender, a resize or stop wakes it; with
     * CONTINUOUSLY it draws frame after frame without waiting.
     */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * willDestroy runs on the render thread after the last frame, while the EGL context is still
     * current.
     */
    public interface Renderer extends GLSurfaceView.Renderer {
        void willDestroy();
    }

    /**
     * A value of 3 or more selects the ES3 renderable bit in the config; anything lower selects
     * ES2.
     */
    private int clientVersion = 2;
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    /**
     * When true, the thread uses a window surface and is started from surfaceCreated; when false,
     * it uses a pbuffer and is started from onAttachedToWindow.
     */
    private boolean swap = true;
    private Renderer renderer;
    /**
     * Null whenever no render thread runs; callers copy it to a local first, so a stop that clears
     * it concurrently cannot turn the field null between the check and the use.
     */
    private RenderThread thread;

    public GLSurfaceView2(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
        // Waking the thread makes it re-check the mode, so a switch to CONTINUOUSLY takes effect
        // at once instead of after the next request.
        requestRender();
    }

    public void disableBufferSwap() {
        swap = false;
    }

    public void requestRender() {
        RenderThread t = thread;
        if (t != null) {
            synchronized (t) {
                // The flag persists if the thread is busy drawing, so the loop draws once more
                // without waiting; several requests before the next frame collapse into one frame.
                t.requested = true;
                t.notifyAll();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A pbuffer needs no window surface, so rendering can begin as soon as the view is
        // attached.
        if (!swap) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // If surfaceDestroyed already stopped the thread, the field is null and stop returns at
        // once.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (swap) start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        RenderThread t = thread;
        // Only window surfaces resize; the pbuffer stays 1x1. If no thread exists yet, nothing is
        // stored, and the thread reads getWidth and getHeight when it starts.
        if (swap && t != null) {
            synchronized (t) {
                t.newWidth = width;
                t.newHeight = height;
                t.resized = true;
            }
        }
        requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (swap) stop();
    }

    private void start() {
        // Without a renderer nothing starts, and a later setRenderer does not start the thread on
        // its own.
        if (thread == null && renderer != null) {
            thread = new RenderThread();
            thread.start();
        }
    }

    private void stop() {
        RenderThread t = thread;
        // Clearing the field first keeps later requestRender and surfaceChanged calls away from
        // the dying thread and lets the next start create a new one.
        thread = null;
        if (t != null) {
            synchronized (t) {
                t.exit = true;
                t.notifyAll();
            }
            try {
                // Blocking here means the surface is no longer drawn into when surfaceDestroyed
                // returns.
                t.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored; the render thread may still be running at this
                // point.
                Thread.currentThread().interrupt();
            }
        }
    }

    private class RenderThread extends Thread {
        /**
         * Starts true so the first frame is drawn even in WHEN_DIRTY mode.
         */
        boolean requested = true;
        boolean exit;
        boolean resized;
        int newWidth, newHeight;

        RenderThread() {
            super("GLSurfaceView2");
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Writes the major EGL version into version[0] and the minor version into version[1].
            EGL14.eglInitialize(display, version, 0, version, 1);
            int renderable = clientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, renderable, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for at most one RGBA8888 config; configs[0] backs both the context and the
            // surface.
            EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
            // In swap mode the size is taken from the view when the thread starts; a pbuffer is
            // always 1x1.
            int width = swap ? getWidth() : 1, height = swap ? getHeight() : 1;
            EGLSurface surface = swap
                    ? EGL14.eglCreateWindowSurface(display, configs[0], getHolder().getSurface(), new int[]{EGL14.EGL_NONE}, 0)
                    : EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            // The GL10 and EGLConfig arguments are null, so the renderer must not use them.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
            while (true) {
                boolean resize;
                int w, h;
                synchronized (this) {
                    while (!exit && !requested && renderMode == RENDERMODE_WHEN_DIRTY) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            exit = true;
                        }
                    }
                    if (exit) break;
                    // The request and resize are consumed under the lock, and the size is copied
                    // into locals, so the renderer callbacks run without holding the monitor that
                    // the UI-side setters need.
                    requested = false;
                    resize = resized;
                    resized = false;
                    w = newWidth;
                    h = newHeight;
                }
                if (resize) renderer.onSurfaceChanged(null, w, h);
                renderer.onDrawFrame(null);
                // A pbuffer is not swapped; what was drawn stays in it.
                if (swap) EGL14.eglSwapBuffers(display, surface);
            }
            // Called before unbinding, so the renderer still has its context current.
            renderer.willDestroy();
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        }
    }
}
