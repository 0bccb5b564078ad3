package com.melsatra.graphicpath.render.base;

/**
 * Hands the renderer the camera controller that drives a clip's view.
 */
public interface ICameraControllerFactory {
    BaseCameraController createCameraController();
}
