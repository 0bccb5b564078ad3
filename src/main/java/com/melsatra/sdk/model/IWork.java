/*
 * Describes one captured media work, photo or video, as a single contract. It covers capture
 * properties, stored resources and extra metadata, rendering and stabilization settings, and edit
 * state. A work may wrap a local copy and a camera copy, and the contain methods report which ones
 * are present. Setters in the SET group return the work itself, so calls can be chained. Because
 * it extends Serializable and Comparable, implementations can be written to streams and sorted,
 * and they redeclare equals, compareTo and toString.
 */
package com.melsatra.sdk.model;

import android.location.Location;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.gyro.BMGSequenceStabilizer;
import com.melsatra.arvbmg.render.gyro.BMGSingleGyroStabilizer;
import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.graphicpath.render.source.ExtraInfoAsset;
import com.melsatra.insbase.nativeref.NativeBuffer;
import com.melsatra.sdk.asset.AssetConstants;
import com.melsatra.sdk.asset.Euler;
import com.melsatra.sdk.asset.Gps;
import com.melsatra.sdk.asset.WindowCropInfo;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.lutfilter.LutFilter;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.utils.data.GpsData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 */
public interface IWork extends Serializable, Comparable<IWork> {

    void associateToLocal(String[] localPaths);

    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////

    void setHDRUrl(String url);

    void setSeamlessUrl(String url);

    /**
     * Unlike setHDRUrl and setSeamlessUrl, which return nothing, this setter returns the work so
     * it can start a call chain.
     */
    IWork setIP(String ip);

    IWork getWrappedLocalWork();

    IWork getWrappedCameraWork();

    boolean containLocalWork();

    boolean containCameraWork();


    ///////////////////////////////////////////////////////////////////////////
    // GET 系列
    ///////////////////////////////////////////////////////////////////////////

    // 工作内容基础属性类

    boolean isBulletTime();

    boolean isEulerEnabled();

    boolean isInstaMedia();

    boolean isRaw();

    boolean isIntervalShooting();

    boolean isHDRPhoto();

    boolean isStaticTimeLapse();

    boolean isHDRVideo();

    boolean isHDROn();

    boolean isPhoto();

    boolean isVideo();

    boolean isTimeLapse();

    boolean isSlowMo();

    int getIntervalShootingMaxSize();

    /**
     * Duration is offered in two units; getDurationInMs below gives the finer one for callers that
     * need sub-second precision.
     */
    long getDurationInS();

    double getFps();

    boolean is100Fps();

    boolean is5p7K();

    boolean is50Fps();

    boolean isLog();

    int getBitrate();

    long getDurationInMs();

    boolean hasAudio();

    /**
     * The stored mode can be passed into getStabilizingType and getStabType, which map a mode to
     * the renderer's stabilizing type and to an integer type for EdgeSR.
     */
    AntiShakeMode getAntiShakeMode();

    /**
     * 获取防抖模式
     *
     * @return
     */
    ClipRenderInfo.StabilizingType getStabilizingType(AntiShakeMode antiShakeMode);

    /**
     * 获取EdgeSR 防抖模式
     *
     * @return
     */
    int getStabType(AntiShakeMode antiShakeMode);

    /**
     * 是否进行陀螺仪防抖
     *
     * @return
     */
    boolean isAntiShakeEnabled();

    /**
     * 是否去除紫边
     *
     * @return
     */
    boolean isRemovePurpleBoundary();

    /**
     * 是否需要Logo
     *
     * @return
     */
    boolean needLogo();


    //资源属性类

    long getSize();

    long getCreationTime();

    String[] getUrlsForPlay();

    String[] getUrlsForDelete();

    String[] getUrls();

    boolean hasGyroList();

    boolean hasAAAList();

    boolean hasGpsList();

    /**
     * AAA and GPS data come back as raw byte arrays; the has methods above report whether each
     * list exists.
     */
    byte[] loadAAA();

    byte[] loadGps();

    boolean isExtraDataLoaded();

    int getSubMediaType();

    LutFilter getLutFilter();

    WindowCropInfo getWindowCropInfo();

    boolean isLogoEnabled();

    StyleFilter getStyleFilter();

    float getStyleFilterIntensity();

    int getWidth();

    int getHeight();

    String getName();

    String getCameraType();

    String getSerial();

    String getFwVersion();

    Gps getGps();

    String getThumbnailUrl();

    long getFirstGpsTimeStamp();

    /**
     * Unlike getFirstGpsTimeStamp, this variant takes the GPS list as an argument from the caller.
     */
    long getFirstGpsTimeStampFormatted(List<GpsData> gpsList);

    /**
     * Three offset strings sit side by side: the current offset, the original offset and a
     * converted original. setMediaOffset, setOriginalOffset and setOffsetConvertStates are the
     * matching writers.
     */
    String getOffset();

    String getOriginalOffset();

    String getConvertedOriginalOffset();

    boolean isDualStream();

    void loadExtraData();

    AssetInfo getAssetInfo();

    ExtraInfoAsset copyExtraMetaData();

    long getExtraInfoPos();

    /**
     * The sequence stabilizer is built from a caller-supplied native gyro buffer and a flag, while
     * getSingleStabilizer takes no input.
     */
    BMGSequenceStabilizer getSequenceStabilizer(boolean disableGM, NativeBuffer gyroBuffer);

    BMGSingleGyroStabilizer getSingleStabilizer();

    boolean inputGyroBySegment();

    String getMediaOffset();

    boolean isSeamlessOn();

    String getUrlForParse();

    FileType getFileType();

    ArrayList<AssetConstants.OffsetConvertState> getOffsetConvertStates();

    boolean isThumbnailExist();

    byte[] loadThumbnail();

    byte[] loadExtThumbnail();

    boolean hasOffset();

    String getFileGroupIdentify();

    int getFileGroupIndex();

    boolean isWaterProofOn();

    int getBeautyFilterLevel();

    boolean adjustStabilizerByFovAndDistance();


    ///////////////////////////////////////////////////////////////////////////
    // SET 系列
    ///////////////////////////////////////////////////////////////////////////

    IWork setCreationTime(long creationTime);

    IWork setLutFilter(LutFilter lutFilter);

    /**
     * 更新的Logo状态，如果之前没有Logo而设置需要Logo，将不作用
     *
     * @param needLogo
     * @return
     */
    IWork setLogoEnabled(boolean needLogo);

    /**
     * 设置风格滤镜
     *
     * @param styleFilter
     * @return
     */
    IWork setStyleFilter(StyleFilter styleFilter);

    IWork setStyleFilterIntensity(float intensity);

    IWork setAntiShakeMode(AntiShakeMode antiShakeMode);

    IWork setRemovePurpleBoundary(boolean removePurpleBoundary);

    IWork setSerial(String serial);

    IWork setFwVersion(String fwVersion);

    IWork setCameraType(String camType);

    IWork setGps(Location location);

    IWork setEuler(Euler euler);

    IWork setMediaOffset(String offset);

    IWork setOriginalOffset(String originalOffset);

    IWork setOffsetConvertStates(List<AssetConstants.OffsetConvertState> offsetCalibStates);

    IWork setBeautyFilterLevel(int beautyLevel);


    ///////////////////////////////////////////////////////////////////////////
    // Common
    ///////////////////////////////////////////////////////////////////////////

    void save();

    String getIdenticalKey();

    boolean isValid();

    @Override
    boolean equals(Object obj);

    /**
     * Redeclared from Comparable, so each implementation must supply the ordering that sorting
     * works depends on.
     */
    @Override
    int compareTo(IWork another);

    @Override
    String toString();

}
