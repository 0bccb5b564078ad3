/*
 * Stand-in for the render engine's per-frame state of a cut scene's Lottie animation: the time
 * into the animation (ms).
 */
package com.melsatra.arvbmg.render.lottie.transform;

public class LottieUpdateInfo {

    public LottieUpdateInfo(double animationTime) {
    }
}
