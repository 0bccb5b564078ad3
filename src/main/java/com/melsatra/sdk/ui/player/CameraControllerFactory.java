/*
 * Adapts one prebuilt camera controller to the factory interface: every createCameraController
 * call returns the same instance given to the constructor, which may be null, instead of building
 * a new one.
 */
package com.melsatra.sdk.ui.player;

import com.melsatra.graphicpath.render.base.BaseCameraController;
import com.melsatra.graphicpath.render.base.ICameraControllerFactory;

public class CameraControllerFactory implements ICameraControllerFactory {
    private BaseCameraController mBaseCameraController;

    public CameraControllerFactory(BaseCameraController baseCameraController) {
        mBaseCameraController = baseCameraController;
    }

    @Override
    public BaseCameraController createCameraController() {
        return mBaseCameraController;
    }
}
