/*
 * Stand-in for the native renderer's off-screen texture of a stream frame (the renderer is not
 * rebuilt here); nothing in the project reads it.
 */
package com.melsatra.onestreamtarget;

public class StreamShadowTexture {
}
