/*
 * Gathers everything a picture's player or exporter reads by extending the media, render option,
 * watermark and camera params. It adds the stabilizer's life cycle, the start view and setters for
 * the options that IRenderOptionParams only reads. SimpleImageParams implements it from a work,
 * returns no start view and so always starts at the default view.
 */
package com.melsatra.sdk.ui.player.image;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.gyro.BMGSingleGyroStabilizer;
import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.listener.ILoadStabilizerListener;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.ui.player.IMediaParams;
import com.melsatra.sdk.ui.player.delegate.params.ICameraParams;
import com.melsatra.sdk.ui.player.delegate.params.IRenderOptionParams;
import com.melsatra.sdk.ui.player.delegate.params.IWatermarkParams;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.template.TemplateAnimation;

/**
 * What a picture is played or exported with.
 */
public interface IImageParams extends IMediaParams, IRenderOptionParams, IWatermarkParams, ICameraParams {
    void loadExtraData();

    void createStabilizer(boolean bySegment);

    boolean loadStabilizer(ILoadStabilizerListener listener);

    void cancelStabilizer();

    BMGStabilizer getStabilizer();

    BMGSingleGyroStabilizer getSingleStabilizer();

    void updateStabilizer(int stabType);

    void updateStabilizer(float distance, float fov, float aspect);

    int getStabType(AntiShakeMode antiShakeMode);

    ClipRenderInfo.StabilizingType getStabilizingType(AntiShakeMode antiShakeMode);

    void setOffsetForPlay(String offset);

    String getOffsetForPlay();

    /**
     * The view a play starts at, or null for the view mode's default.
     */
    Transform getTransform();

    String[] getUrlsForPlay();

    int getWidth();

    int getHeight();

    void setViewMode(ViewMode viewMode);

    /**
     * These setters are the counterparts of the getters that IRenderOptionParams declares.
     */
    void setAntiShakeMode(AntiShakeMode antiShakeMode);

    void setLogoEnabled(boolean enabled);

    void setStyleFilter(StyleFilter styleFilter);

    void setStyleFilterIntensity(float intensity);

    void setBeautyFilterLevel(int level);

    /**
     * This is the camera path the picture plays; SimpleImageParams stores it as given and returns
     * null until it is set.
     */
    void setTemplateAnimation(TemplateAnimation animation);

    TemplateAnimation getTemplateAnimation();
}
