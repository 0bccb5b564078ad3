/*
 * Declares what a player or exporter can ask of a video clip beyond the media, render, watermark,
 * camera, capture, dashboard, pivot, float text, extra view and proxy params it extends. Its own
 * methods cover stabilizer setup and state, gyro and exposure (AAA) data, fit mode, motion blur,
 * volume, frame count, screen ratio, background music, a play offset string and style and beauty
 * filters.
 */
package com.melsatra.sdk.ui.player.video;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.gyro.BMGSingleGyroStabilizer;
import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.listener.ILoadStabilizerListener;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.ui.player.IMediaParams;
import com.melsatra.sdk.ui.player.delegate.params.ICameraParams;
import com.melsatra.sdk.ui.player.delegate.params.IDashBoardParams;
import com.melsatra.sdk.ui.player.delegate.params.IExtraViewParams;
import com.melsatra.sdk.ui.player.delegate.params.IFloatTextParams;
import com.melsatra.sdk.ui.player.delegate.params.IFreeCaptureParams;
import com.melsatra.sdk.ui.player.delegate.params.IPivotPointParams;
import com.melsatra.sdk.ui.player.delegate.params.IProxyParams;
import com.melsatra.sdk.ui.player.delegate.params.IRenderOptionParams;
import com.melsatra.sdk.ui.player.delegate.params.IVideoRenderOptionParams;
import com.melsatra.sdk.ui.player.delegate.params.IWatermarkParams;

/**
 * What a video clip is played or exported with: its media, edits (trim, speed, filters, view) and
 * overlay data.
 */
public interface IVideoParams extends IMediaParams, IRenderOptionParams, IVideoRenderOptionParams, IWatermarkParams,
        ICameraParams, IFreeCaptureParams, IDashBoardParams, IPivotPointParams, IFloatTextParams, IExtraViewParams,
        IProxyParams {
    void loadExtraData();

    /**
     * bySegment is passed as given; inputGyroBySegment reports whether the clip's gyro data comes
     * in segments.
     */
    void createStabilizer(boolean bySegment);

    boolean loadStabilizer(ILoadStabilizerListener listener);

    void cancelStabilizer();

    boolean isStabilizerLoaded();

    BMGStabilizer getStabilizer();

    BMGSingleGyroStabilizer getSingleStabilizer();

    void updateStabilizer(int stabType);

    void updateStabilizer(float distance, float fov, float aspect);

    /**
     * Both take an AntiShakeMode: one gives an int stab type, which updateStabilizer(int) accepts,
     * and the other the renderer's ClipRenderInfo stabilizing type.
     */
    int getStabType(AntiShakeMode antiShakeMode);

    ClipRenderInfo.StabilizingType getStabilizingType(AntiShakeMode antiShakeMode);

    boolean hasGyroList();

    boolean inputGyroBySegment();

    boolean hasAAAList();

    /**
     * Raw exposure bytes; AAAData.getAAADataList reads them as 12-byte little-endian records.
     */
    byte[] loadAAA();

    void setFitMode(int fitMode);

    boolean isMotionBlur();

    void setMotionBlur(boolean motionBlur);

    float getSourceVolume();

    long getExtraInfoPos();

    /**
     * SimpleVideoParams derives this from duration and fps rather than storing it.
     */
    long getFrameCount();

    /**
     * Whether the clip's files are on this device.
     */
    boolean isLocal();

    void setScreenRatio(int[] screenRatio);

    /**
     * When this is false, SimpleVideoParams also returns a null url and zero duration, offset and
     * weight.
     */
    boolean containsBgmData();

    String getBgmUrl();

    long getBgmDuration();

    long getBgmOffset();

    double getBgmWeight();

    void setOffsetForPlay(String offset);

    String getOffsetForPlay();

    void setAntiShakeMode(AntiShakeMode antiShakeMode);

    void setLogoEnabled(boolean enabled);

    void setStyleFilter(StyleFilter styleFilter);

    void setStyleFilterIntensity(float intensity);

    void setBeautyFilterLevel(int level);
}
