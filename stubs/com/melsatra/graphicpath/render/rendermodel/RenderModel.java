/*
 * Stand-in for the render engine's render model (a native object that describes how a clip is
 * drawn). Nothing reads it outside the engine, so it carries no state.
 */
package com.melsatra.graphicpath.render.rendermodel;

public class RenderModel {
}
