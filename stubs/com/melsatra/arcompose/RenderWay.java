/*
 * Stand-in for the native renderer's render ways (the renderer is not rebuilt here).
 */
package com.melsatra.arcompose;

public enum RenderWay {
    DirectDecoding,
    PlanarKeep,
    DualFishEyeStitchingPlanar
}
