/*
 * Render methods a RenderMode can name; PlanarKeep is the only constant.
 */
package com.melsatra.onecamera.render;

public enum RenderMethod {
    PlanarKeep
}
