package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * The camera preview. A TextureView gets its texture when a hardware-accelerated window first draws it.
 * Where the window has drawn none by the time it has been attached and laid out (software drawing, or
 * a host without a display), it makes an off-screen texture instead, so that the camera still runs; the
 * preview is then not shown.
 */
public class CameraPreview2 extends TextureView {
    private SurfaceTexture offscreen;

    public CameraPreview2(Context context) {
        super(context);
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable() || offscreen != null;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return offscreen != null ? offscreen : super.getSurfaceTexture();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(() -> {
            if (offscreen == null && isAttachedToWindow() && !super.isAvailable()) {
                offscreen = new SurfaceTexture(false);
                if (getSurfaceTextureListener() != null) {
                    getSurfaceTextureListener().onSurfaceTextureAvailable(offscreen, getWidth(), getHeight());
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (offscreen != null) {
            SurfaceTexture texture = offscreen;
            offscreen = null;
            if (getSurfaceTextureListener() != null) {
                getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
            }
            texture.release();
        }
    }
}
