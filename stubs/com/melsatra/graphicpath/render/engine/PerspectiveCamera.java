/*
 * Stand-in for the render engine's perspective camera (a native object the engine hands to camera
 * controllers). It keeps the transform state and projection a controller applies to it.
 */
package com.melsatra.graphicpath.render.engine;

import com.melsatra.graphicpath.render.base.CameraProjectionState;
import com.melsatra.graphicpath.render.base.CameraTransformState;

public class PerspectiveCamera {
    private final long mNativeRef;
    private CameraTransformState mTransformState;
    private CameraProjectionState mProjection;

    public PerspectiveCamera(long nativeRef) {
        mNativeRef = nativeRef;
    }

    public void apply(CameraTransformState transformState, CameraProjectionState projection) {
        mTransformState = transformState;
        mProjection = projection;
    }
}
