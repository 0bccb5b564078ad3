/*
 * Presents a local work and a camera work as one IWork, where either side may be null. Every read
 * goes to the local work when it is present and otherwise to the camera work. When neither side is
 * set, each getter returns a fixed fallback value. Setters and save reach only the local work,
 * through getWorksForModify, so the camera side is never changed. The seamless and HDR URLs can
 * replace the playback URLs, and the seamless URL also rewrites the asset info. Equality and
 * hashing use the two wrapped works, and ordering uses creation time with the newest first.
 */
package com.melsatra.sdk.model.work;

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
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.lutfilter.LutFilter;
import com.melsatra.sdk.model.lutfilter.LutFilterOriginal;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.model.stylefilter.StyleFilterOriginal;
import com.melsatra.utils.data.GpsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 配对工作类，用于一个本地工作和一个相机工作的配对，配对工作可用于读取资源，且优先使用本地工作读取资源，如果本地工作不存在才使用相机上的工作
 *
 */
public class PairWork implements IWork {

    /**
     * Used only by the save listener, to log each per-work result.
     */
    private static final Logger sLogger = Logger.getLogger(PairWork.class);
    /**
     * Starts true and is only ever cleared, by onWorkChanged. The constructor does not check its
     * arguments, so a pair built with two nulls still reports valid until a setter runs.
     */
    private boolean mIsValid = true;
    /**
     * May be null. It is read only when mLocalWork is null, and it is never modified through this
     * class.
     */
    private CameraWork mCameraWork;
    /**
     * May be null. When set, it serves every read and is the only target of setters and save.
     */
    private LocalWork mLocalWork;
    /**
     * Playback URL used in place of the wrapped URLs, but only while the work is a photo (see
     * isSeamlessOn).
     */
    private String mSeamlessUrl;
    /**
     * Playback URL that takes precedence over everything else, but only while the work is an HDR
     * photo (see isHDROn).
     */
    private String mHDRUrl;

    /**
     * Stores both references as given, without null checks and without going through
     * setLocalWork/setCameraWork, so validity is not updated here.
     */
    public PairWork(LocalWork local, CameraWork camera) {
        mCameraWork = camera;
        mLocalWork = local;
    }

    /**
     * Orders newer works first. For example, if this was created at 2000 and the other at 1000,
     * the result is -1, so this sorts earlier. A pair with no works reports time 0 and so sorts
     * after any pair with a positive creation time.
     */
    @Override
    public int compareTo(IWork iWork) {
        if (getCreationTime() > iWork.getCreationTime()) {
            return -1;
        } else if (getCreationTime() == iWork.getCreationTime()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        // hashCode() here is the overridden field-based hash, so two equal pairs print the same
        // hash text.
        return "[" +
                "hash=" + Integer.toHexString(hashCode()) +
                ", mLocalWork: " + mLocalWork +
                ", mCameraWork: " + mCameraWork +
                ']';
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof test also returns false for a null argument, before any field is read.
        if (!(other instanceof PairWork)) {
            return false;
        }
        if (other == this) {
            return true;
        }

        PairWork work = (PairWork) other;

        // A side matches when both sides are null, or when this side's equals accepts the other
        // pair's side. The four branches below spell out the null combinations because either
        // field may be null.
        CameraWork cameraWork = this.mCameraWork;
        LocalWork localWork = this.mLocalWork;

        // this localWork == null
        if (localWork == null) {
            // this camera == null
            if (cameraWork == null) {
                return work.getLocalWork() == null && work.getCameraWork() == null;
            } else { // this camera != null
                return work.getLocalWork() == null && cameraWork.equals(work.getCameraWork());
            }
        } else { // this local != null
            // this camera == null
            if (cameraWork == null) {
                return localWork.equals(work.getLocalWork()) && work.getCameraWork() == null;
            } else { // this camera != null
                return localWork.equals(work.getLocalWork()) && cameraWork.equals(work.getCameraWork());
            }
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal pairs hash alike.
        // Objects.hash accepts null fields.
        return Objects.hash(mLocalWork, mCameraWork);
    }

    /**
     * Compares by reference, so passing the current object does nothing. Any other value,
     * including null, replaces the field and re-checks validity.
     */
    void setLocalWork(LocalWork localWork) {
        if (mLocalWork != localWork) {
            mLocalWork = localWork;
            onWorkChanged();
        }
    }

    LocalWork getLocalWork() {
        return mLocalWork;
    }

    /**
     * Same reference test and validity re-check as setLocalWork, applied to the camera side.
     */
    void setCameraWork(CameraWork cameraWork) {
        if (mCameraWork != cameraWork) {
            mCameraWork = cameraWork;
            onWorkChanged();
        }
    }

    CameraWork getCameraWork() {
        return mCameraWork;
    }

    /**
     * Only clears the flag and never sets it back. After both sides have been null once, setting a
     * work again still leaves isValid() returning false.
     */
    private void onWorkChanged() {
        if (mLocalWork == null && mCameraWork == null) {
            // 本地Work和相机Work都为空时，该配对Work无效
            mIsValid = false;
        }
    }

    /**
     * Local work > camera work
     */
    private Work getWorkByPriority() {
        // Most delegating methods below call this twice: once for the null check and once to
        // forward the call. Both calls return the same work as long as the fields do not change in
        // between.
        if (mLocalWork != null) {
            return mLocalWork;
        } else if (mCameraWork != null) {
            return mCameraWork;
        } else {
            return null;
        }
    }

    /**
     * Only the local work is included. When there is no local work the list is empty, so every
     * setter silently does nothing but still returns this.
     */
    private List<Work> getWorksForModify() {
        List<Work> works = new ArrayList<>();
        if (mLocalWork != null) {
            works.add(mLocalWork);
        }
        return works;
    }

    @Override
    public boolean containLocalWork() {
        return mLocalWork != null;
    }

    @Override
    public boolean containCameraWork() {
        return mCameraWork != null;
    }

    @Override
    public IWork getWrappedLocalWork() {
        // Returns a new pair holding only the local side. By equals, it matches any other wrapper
        // of an equal local work.
        return containLocalWork() ? new PairWork(mLocalWork, null) : null;
    }

    @Override
    public IWork getWrappedCameraWork() {
        // Returns a new pair holding only the camera side, so its reads go to the camera work even
        // when this pair also has a local work.
        return containCameraWork() ? new PairWork(null, mCameraWork) : null;
    }

    @Override
    public boolean isSeamlessOn() {
        // Needs both conditions: a seamless URL set on a video leaves this false and does not
        // change playback.
        if (isPhoto() && mSeamlessUrl != null) {
            return true;
        }
        return false;
    }

    @Override
    public void setSeamlessUrl(String seamlessUrl) {
        mSeamlessUrl = seamlessUrl;
    }

    @Override
    public boolean isHDROn() {
        // Unlike isSeamlessOn, this checks isHDRPhoto rather than isPhoto.
        if (isHDRPhoto() && mHDRUrl != null) {
            return true;
        }
        return false;
    }

    @Override
    public void setHDRUrl(String hdrUrl) {
        mHDRUrl = hdrUrl;
    }

    @Override
    public void associateToLocal(String[] localUrls) {
        // A freshly constructed LocalWork can never be the same reference as the current one. The
        // existing local work is therefore always replaced, and from then on it takes priority
        // over the camera work for all reads.
        setLocalWork(new LocalWork(localUrls));
    }

    @Override
    public boolean isExtraDataLoaded() {
        // Shows the delegation pattern used by most getters: without any work, a fixed fallback is
        // returned (false here); otherwise the call goes to the local work, or to the camera work
        // if there is no local work.
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isExtraDataLoaded();
    }

    @Override
    public void loadExtraData() {
        if (getWorkByPriority() == null) {
            return;
        }
        getWorkByPriority().loadExtraData();
    }

    @Override
    public byte[] loadThumbnail() {
        // Returns null rather than an empty array when there is no work.
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().loadThumbnail();
    }

    @Override
    public byte[] loadExtThumbnail() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().loadExtThumbnail();
    }

    @Override
    public byte[] loadGps() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().loadGps();
    }

    @Override
    public byte[] loadAAA() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().loadAAA();
    }

    @Override
    public BMGSequenceStabilizer getSequenceStabilizer(boolean useCcGyroParsingData, NativeBuffer nativeBufferCalibData) {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getSequenceStabilizer(useCcGyroParsingData, nativeBufferCalibData);
    }

    @Override
    public BMGSingleGyroStabilizer getSingleStabilizer() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getSingleStabilizer();
    }

    @Override
    public boolean adjustStabilizerByFovAndDistance() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().adjustStabilizerByFovAndDistance();
    }

    @Override
    public long getFirstGpsTimeStamp() {
        // Returns 0 when there is no work, the same value that getCreationTime uses for that case.
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getFirstGpsTimeStamp();
    }

    @Override
    public long getFirstGpsTimeStampFormatted(List<GpsData> gpss) {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getFirstGpsTimeStampFormatted(gpss);
    }

    @Override
    public String getIdenticalKey() {
        // Returns an empty string when there is no work.
        if (getWorkByPriority() == null) {
            return "";
        }
        return getWorkByPriority().getIdenticalKey();
    }

    @Override
    public boolean isValid() {
        // Returns the stored flag instead of recomputing it from the fields. It depends on what
        // onWorkChanged has recorded, not on the current null state.
        return mIsValid;
    }

    @Override
    public void save() {
        // Only the local work is saved. With no local work, nothing is saved and the listener is
        // never called.
        final List<Work> works = getWorksForModify();
        Work.ISaveListener saveListener = new Work.ISaveListener() {

            // Counts listener callbacks across all saved works. One listener instance is shared by
            // every work in the loop.
            private int finishCount = 0;
            // Set to true when at least one callback reports error code 0.
            private boolean isSuccess = false;

            @Override
            public void onSaveResult(Work work, int errorCode) {
                // Logs each per-work result with its error code.
                sLogger.d("work save result, work: " + work.toString() + ", errorCode: " + errorCode);
                finishCount++;
                // Error code 0 counts as success. A later failure does not reset the flag, so one
                // success is enough.
                if (errorCode == 0) {
                    isSuccess = true;
                }
            }
        };

        // Each work's save receives the same listener, so its counters cover all works together.
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.save(saveListener);
        }
    }

    @Override
    public String getName() {
        if (getWorkByPriority() == null) {
            return "";
        }
        return getWorkByPriority().getName();
    }

    @Override
    public String getUrlForParse() {
        if (getWorkByPriority() == null) {
            return "";
        }
        return getWorkByPriority().getUrlForParse();
    }

    @Override
    public String[] getUrlsForPlay() {
        // HDR is checked before seamless. If both URLs are set on a work that is both a photo and
        // an HDR photo, only the HDR URL is played.
        if (isHDROn()) {
            return new String[]{mHDRUrl};
        }
        if (isSeamlessOn()) {
            return new String[]{mSeamlessUrl};
        }
        if (getWorkByPriority() == null) {
            // The fallback is a one-element array holding an empty string, not an empty array, so
            // callers still see length 1.
            return new String[]{""};
        }
        return getWorkByPriority().getUrlsForPlay();
    }

    @Override
    public String[] getUrlsForDelete() {
        // Uses the same one-element empty-string fallback as getUrlsForPlay.
        if (getWorkByPriority() == null) {
            return new String[]{""};
        }
        return getWorkByPriority().getUrlsForDelete();
    }

    @Override
    public String[] getUrls() {
        if (getWorkByPriority() == null) {
            return new String[]{""};
        }
        return getWorkByPriority().getUrls();
    }

    @Override
    public int getSubMediaType() {
        if (getWorkByPriority() == null) {
            // Uses -1 as the no-work value for index-like fields. getFileGroupIndex does the same.
            return -1;
        }
        return getWorkByPriority().getSubMediaType();
    }

    @Override
    public int getFileGroupIndex() {
        if (getWorkByPriority() == null) {
            return -1;
        }
        return getWorkByPriority().getFileGroupIndex();
    }

    @Override
    public String getFileGroupIdentify() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getFileGroupIdentify();
    }

    @Override
    public boolean isVideo() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isVideo();
    }

    @Override
    public boolean isPhoto() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isPhoto();
    }

    @Override
    public boolean isInstaMedia() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isInstaMedia();
    }

    @Override
    public FileType getFileType() {
        if (getWorkByPriority() == null) {
            // With no work, the pair reports FileType.UNPANORAMA.
            return FileType.UNPANORAMA;
        }
        return getWorkByPriority().getFileType();
    }

    @Override
    public boolean isRaw() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isRaw();
    }

    @Override
    public boolean isLog() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isLog();
    }

    @Override
    public boolean is50Fps() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().is50Fps();
    }

    @Override
    public boolean is100Fps() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().is100Fps();
    }

    @Override
    public boolean isBulletTime() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isBulletTime();
    }

    @Override
    public boolean is5p7K() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().is5p7K();
    }

    @Override
    public boolean isDualStream() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isDualStream();
    }

    @Override
    public boolean hasGpsList() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().hasGpsList();
    }

    @Override
    public boolean hasAAAList() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().hasAAAList();
    }

    @Override
    public boolean hasGyroList() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().hasGyroList();
    }

    @Override
    public boolean isHDRPhoto() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isHDRPhoto();
    }

    @Override
    public boolean isHDRVideo() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isHDRVideo();
    }

    @Override
    public boolean isIntervalShooting() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isIntervalShooting();
    }

    @Override
    public boolean isTimeLapse() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isTimeLapse();
    }

    @Override
    public boolean isStaticTimeLapse() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isStaticTimeLapse();
    }

    @Override
    public boolean isSlowMo() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isSlowMo();
    }

    @Override
    public long getExtraInfoPos() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getExtraInfoPos();
    }

    @Override
    public long getSize() {
        if (getWorkByPriority() == null) {
            // Uses -1 as the no-work value, which keeps it apart from a real size of 0.
            return -1;
        }
        return getWorkByPriority().getSize();
    }

    @Override
    public int getIntervalShootingMaxSize() {
        // The interval-shooting check goes through the priority work. A non-interval local work
        // therefore yields 0 even if the camera side could report a size.
        if (!isIntervalShooting()) {
            return 0;
        }

        // Unlike the other getters, this one reads both sides and takes the larger value, counting
        // a missing side as 0. For example, local 3 and camera 5 give 5.
        int localMaxSize = 0;
        if (mLocalWork != null) {
            localMaxSize = mLocalWork.getIntervalShootingMaxSize();
        }
        int cameraMaxSize = 0;
        if (mCameraWork != null) {
            cameraMaxSize = mCameraWork.getIntervalShootingMaxSize();
        }
        return Math.max(localMaxSize, cameraMaxSize);
    }

    @Override
    public IWork setEuler(Euler euler) {
        // Setter pattern: the value is applied only to the local work, and this is returned for
        // chaining.
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setEuler(euler);
        }
        return this;
    }

    @Override
    public boolean isEulerEnabled() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isEulerEnabled();
    }

    @Override
    public boolean needLogo() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().needLogo();
    }

    @Override
    public boolean isLogoEnabled() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isLogoEnabled();
    }

    @Override
    public IWork setLogoEnabled(boolean logoEnabled) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setLogoEnabled(logoEnabled);
        }
        return this;
    }

    @Override
    public LutFilter getLutFilter() {
        if (getWorkByPriority() == null) {
            // Falls back to the shared original LUT filter instance rather than null.
            return LutFilterOriginal.getInstance();
        }
        return getWorkByPriority().getLutFilter();
    }

    @Override
    public IWork setLutFilter(LutFilter lutFilter) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setLutFilter(lutFilter);
        }
        return this;
    }

    @Override
    public StyleFilter getStyleFilter() {
        if (getWorkByPriority() == null) {
            // Falls back to the shared original style filter instance.
            return StyleFilterOriginal.getInstance();
        }
        return getWorkByPriority().getStyleFilter();
    }

    @Override
    public IWork setStyleFilter(StyleFilter styleFilter) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setStyleFilter(styleFilter);
        }
        return this;
    }

    @Override
    public float getStyleFilterIntensity() {
        if (getWorkByPriority() == null) {
            // With no work, the intensity is 0.
            return 0f;
        }
        return getWorkByPriority().getStyleFilterIntensity();
    }

    @Override
    public IWork setStyleFilterIntensity(float intensity) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setStyleFilterIntensity(intensity);
        }
        return this;
    }

    @Override
    public int getBeautyFilterLevel() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getBeautyFilterLevel();
    }

    @Override
    public IWork setBeautyFilterLevel(int level) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setBeautyFilterLevel(level);
        }
        return this;
    }

    @Override
    public boolean isAntiShakeEnabled() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isAntiShakeEnabled();
    }

    @Override
    public AntiShakeMode getAntiShakeMode() {
        if (getWorkByPriority() == null) {
            // Falls back to AntiShakeMode.DEFAULT.
            return AntiShakeMode.DEFAULT;
        }
        return getWorkByPriority().getAntiShakeMode();
    }

    @Override
    public IWork setAntiShakeMode(AntiShakeMode antiShakeMode) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setAntiShakeMode(antiShakeMode);
        }
        return this;
    }

    @Override
    public ClipRenderInfo.StabilizingType getStabilizingType(AntiShakeMode antiShakeMode) {
        if (getWorkByPriority() == null) {
            // With no work, the stabilizing type is NO.
            return ClipRenderInfo.StabilizingType.NO;
        }
        return getWorkByPriority().getStabilizingType(antiShakeMode);
    }

    @Override
    public int getStabType(AntiShakeMode antiShakeMode) {
        if (getWorkByPriority() == null) {
            // Uses -1 as the no-work stabilization type.
            return -1;
        }
        return getWorkByPriority().getStabType(antiShakeMode);
    }

    @Override
    public boolean isRemovePurpleBoundary() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isRemovePurpleBoundary();
    }

    @Override
    public IWork setRemovePurpleBoundary(boolean removePurpleBoundary) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setRemovePurpleBoundary(removePurpleBoundary);
        }
        return this;
    }

    @Override
    public int getBitrate() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getBitrate();
    }

    @Override
    public int getWidth() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getWidth();
    }

    @Override
    public int getHeight() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getHeight();
    }

    @Override
    public String getSerial() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getSerial();
    }

    @Override
    public IWork setSerial(String serial) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setSerial(serial);
        }
        return this;
    }

    @Override
    public Gps getGps() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getGps();
    }

    @Override
    public IWork setGps(Location location) {
        // The location is applied to the local work only. getGps keeps reading the priority work,
        // so with only a camera work the change is not seen.
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setGps(location);
        }
        return this;
    }

    @Override
    public boolean hasOffset() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().hasOffset();
    }

    @Override
    public String getOffset() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getOffset();
    }

    @Override
    public String getConvertedOriginalOffset() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getConvertedOriginalOffset();
    }

    @Override
    public String getMediaOffset() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getMediaOffset();
    }

    @Override
    public IWork setMediaOffset(String mediaOffset) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setMediaOffset(mediaOffset);
        }
        return this;
    }

    @Override
    public String getOriginalOffset() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getOriginalOffset();
    }

    @Override
    public IWork setOriginalOffset(String originOffset) {
        // Applied to the local work only. getOriginalOffset reads the same work whenever a local
        // work exists.
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setOriginalOffset(originOffset);
        }
        return this;
    }

    @Override
    public ArrayList<AssetConstants.OffsetConvertState> getOffsetConvertStates() {
        if (getWorkByPriority() == null) {
            // Returns a new empty list on each call when there is no work.
            return new ArrayList<>();
        }
        return getWorkByPriority().getOffsetConvertStates();
    }

    @Override
    public IWork setOffsetConvertStates(List<AssetConstants.OffsetConvertState> offsetConvertStates) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setOffsetConvertStates(offsetConvertStates);
        }
        return this;
    }

    @Override
    public boolean isWaterProofOn() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isWaterProofOn();
    }

    @Override
    public String getCameraType() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getCameraType();
    }

    @Override
    public IWork setCameraType(String cameraType) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setCameraType(cameraType);
        }
        return this;
    }

    @Override
    public IWork setIP(String ip) {
        // The IP is pushed to the local work only.
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setIP(ip);
        }
        return this;
    }

    @Override
    public long getCreationTime() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getCreationTime();
    }

    @Override
    public IWork setCreationTime(long creationTime) {
        // The creation time changes ordering in compareTo only when a local work exists. With only
        // a camera work, this does nothing and the sort position stays the same.
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setCreationTime(creationTime);
        }
        return this;
    }

    @Override
    public WindowCropInfo getWindowCropInfo() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getWindowCropInfo();
    }

    @Override
    public boolean inputGyroBySegment() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().inputGyroBySegment();
    }

    @Override
    public double getFps() {
        if (getWorkByPriority() == null) {
            // With no work, the frame rate is 0.
            return 0;
        }
        return getWorkByPriority().getFps();
    }

    @Override
    public long getDurationInS() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getDurationInS();
    }

    @Override
    public long getDurationInMs() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getDurationInMs();
    }

    @Override
    public boolean hasAudio() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().hasAudio();
    }

    @Override
    public String getFwVersion() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getFwVersion();
    }

    @Override
    public IWork setFwVersion(String fwVersion) {
        List<Work> works = getWorksForModify();
        for (int i = 0; i < works.size(); i++) {
            works.get(i).setFwVersion(fwVersion);
        }
        return this;
    }

    @Override
    public boolean isThumbnailExist() {
        // With no work, the thumbnail is reported as missing.
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isThumbnailExist();
    }

    @Override
    public String getThumbnailUrl() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getThumbnailUrl();
    }

    @Override
    public AssetInfo getAssetInfo() {
        if (getWorkByPriority() == null) {
            return null;
        }
        // Takes the asset info from the priority work, then adjusts it when seamless mode is on.
        AssetInfo assetInfo = getWorkByPriority().getAssetInfo();
        if (assetInfo != null) {
            // In seamless mode the fields are set on the object returned by the wrapped work
            // before it is passed on: the offset is cleared, isInsFormat is set to false and
            // isPanoFormat to true. A null asset info is returned unchanged.
            if (isSeamlessOn()) {
                assetInfo.offset = null;
                assetInfo.isInsFormat = false;
                assetInfo.isPanoFormat = true;
            }
        }
        return assetInfo;
    }

    @Override
    public ExtraInfoAsset copyExtraMetaData() {
        if (getWorkByPriority() == null) {
            return null;
        }
        // Returns null when there is no work.
        return getWorkByPriority().copyExtraMetaData();
    }
}
