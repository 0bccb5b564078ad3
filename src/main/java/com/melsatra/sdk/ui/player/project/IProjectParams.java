package com.melsatra.sdk.ui.player.project;

import com.melsatra.sdk.ui.player.delegate.params.IWatermarkParams;
import com.melsatra.sdk.ui.player.params.CutScene;
import com.melsatra.sdk.ui.player.video.IVideoParams;

import java.util.List;

/**
 * A project: clips played one after another, cut scene i leading from clip i to clip i + 1, and
 * an optional background music.
 */
public interface IProjectParams extends IWatermarkParams {
    List<IVideoParams> getVideoParamsList();

    List<CutScene> getCutSceneList();

    int[] getScreenRatio();

    void setScreenRatio(int[] screenRatio);

    boolean containsBgmData();

    String getBgmUrl();

    long getBgmDuration();

    long getBgmOffset();

    double getBgmWeight();
}
