/*
 * Stand-in for the render engine's perspective camera (a native object the engine hands to camera
 * controllers). A controller applies its transform state and projection to it; drawing with them
 * is the engine's work and is not rebuilt.
 */
package com.melsatra.graphicpath.render.engine;

import com.melsatra.graphicpath.render.base.CameraProjectionState;
import com.melsatra.graphicpath.render.base.CameraTransformState;

public class PerspectiveCamera {

    public PerspectiveCamera(long nativeRef) {
    }

    public void apply(CameraTransformState transformState, CameraProjectionState projection) {
    }
}
