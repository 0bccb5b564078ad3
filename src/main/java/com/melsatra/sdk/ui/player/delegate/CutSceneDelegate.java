package com.melsatra.sdk.ui.player.delegate;

import com.melsatra.arvbmg.previewer.BMGSessionRender;
import com.melsatra.arvbmg.render.lottie.transform.LottieUpdateInfo;
import com.melsatra.sdk.ui.player.params.CutScene;
import com.melsatra.sdk.ui.player.video.IVideoParams;

/**
 * Sets up and advances the Lottie animation of one cut scene.
 */
public class CutSceneDelegate {

    private CutScene mCutScene;

    public void setCutScene(CutScene cutScene) {
        mCutScene = cutScene;
    }

    /**
     * The animation drawn at the given size between two clips; the caller adds both clips'
     * render info and the filters.
     */
    public BMGSessionRender.LottieSetupInfo getLottieSetupInfo(IVideoParams fromParams, IVideoParams toParams, int width, int height) {
        return new BMGSessionRender.LottieSetupInfo(mCutScene.getLottiePath(), width, height);
    }

    /**
     * The animation's time (ms) at a position, counted from the cut scene's start, within its
     * duration.
     */
    public LottieUpdateInfo getLottieUpdateInfo(double position, double startPosition) {
        return new LottieUpdateInfo(Math.max(0, Math.min(mCutScene.getDuration(), position - startPosition)));
    }
}
