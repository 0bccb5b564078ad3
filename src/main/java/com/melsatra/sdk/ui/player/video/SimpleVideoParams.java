/*
 * Forwards every media, gyro, AAA and GPS question to the wrapped work (mWork, held by
 * SimpleMediaParams) and keeps the user's edits in its own fields, except the LUT filter, which it
 * reads from and writes to the work. A fresh instance plays the whole video at speed 1 with no
 * sections, records or float texts. Trim and speed setters are public on this class only, so
 * callers that hold just an IVideoParams cannot change them.
 */
package com.melsatra.sdk.ui.player.video;

import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.model.lutfilter.LutFilter;
import com.melsatra.sdk.ui.player.SimpleMediaParams;
import com.melsatra.sdk.ui.player.params.Record;
import com.melsatra.sdk.ui.player.params.SpeedSection;
import com.melsatra.sdk.ui.player.params.UnitSystem;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.widget.text.FloatTextData;
import com.melsatra.utils.data.AAAData;
import com.melsatra.utils.data.GpsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A video's params read from its work, with its edits: the trim (source ms, the whole video until
 * set), speed sections and speed factor (1), filters, fit mode, motion blur, recorded views, float
 * texts and the dashboard's gauges (all on, metric). It has no background music.
 */
public class SimpleVideoParams extends SimpleMediaParams implements IVideoParams {

    private long mTrimStart;
    /**
     * -1 marks "not set"; getTrimEnd then falls back to the full duration, so any value of 0 or
     * more, 0 included, is taken as a real end.
     */
    private long mTrimEnd = -1;
    private float mSpeedFactor = 1f;
    /**
     * Stored as given by its setter, so a null passed in is what the getter returns.
     */
    private List<SpeedSection> mSpeedSectionList = new ArrayList<>();
    private float mContrastIntensity;
    private float mSharpnessIntensity;
    private boolean mDenoise;
    private int mFitMode;
    private boolean mMotionBlur;
    /**
     * Null until setScreenRatio is called; getScreenRatio then defers to the view mode.
     */
    private int[] mScreenRatio;
    /**
     * Turns true on the first setViewMode and is never reset.
     */
    private boolean mViewModeSet;
    /**
     * Never null, because setRecordList swaps null for an empty list.
     */
    private List<Record> mRecordList = new ArrayList<>();
    private List<FloatTextData> mFloatTextDataList = new ArrayList<>();
    private boolean mDashBoardTrackOn = true;
    private boolean mDashBoardDistanceOn = true;
    private boolean mDashBoardSpeedOn = true;
    private boolean mDashBoardDirectionOn = true;
    private boolean mDashBoardElevationOn = true;
    private boolean mDashBoardGradeOn = true;
    private UnitSystem mDashBoardUnitSystem = UnitSystem.METRIC;

    public SimpleVideoParams(IWork work) {
        super(work);
    }

    // region media

    @Override
    public String getName() {
        return mWork.getName();
    }

    @Override
    public boolean isVideo() {
        return mWork.isVideo();
    }

    @Override
    public boolean isInstaMedia() {
        return mWork.isInstaMedia();
    }

    @Override
    public boolean isMJpeg() {
        return false;
    }

    @Override
    public long getDurationInMs() {
        return mWork.getDurationInMs();
    }

    @Override
    public double getFps() {
        return mWork.getFps();
    }

    @Override
    public long getFrameCount() {
        // Truncates toward zero: 10000 ms at 30 fps gives 300 frames, and 1500 ms at 29.97 fps
        // gives 44.955, so 44.
        return (long) (getDurationInMs() * getFps() / 1000);
    }

    @Override
    public boolean hasAudio() {
        return mWork.hasAudio();
    }

    @Override
    public float getSourceVolume() {
        return 1f;
    }

    @Override
    public long getExtraInfoPos() {
        return mWork.getExtraInfoPos();
    }

    @Override
    public boolean isLocal() {
        return !mWork.getUrlForParse().contains("://");
    }

    @Override
    public boolean hasGyroList() {
        return mWork.hasGyroList();
    }

    @Override
    public boolean inputGyroBySegment() {
        return mWork.inputGyroBySegment();
    }

    @Override
    public boolean hasAAAList() {
        return mWork.hasAAAList();
    }

    @Override
    public byte[] loadAAA() {
        return mWork.loadAAA();
    }

    @Override
    public List<AAAData> getAAADataList() {
        // Loads the raw bytes again on every call and parses them into 12-byte records; trailing
        // bytes that do not fill a record are dropped, so 30 bytes give 2 samples, and null data
        // gives an empty list.
        return AAAData.getAAADataList(mWork.loadAAA());
    }

    // endregion

    // region trim and speed

    @Override
    public long getTrimStart() {
        return mTrimStart;
    }

    public void setTrimStart(long trimStart) {
        mTrimStart = trimStart;
    }

    @Override
    public long getTrimEnd() {
        // With a duration of 8000 ms and no trim end set this returns 8000; after setTrimEnd(5000)
        // it returns 5000.
        return mTrimEnd >= 0 ? mTrimEnd : getDurationInMs();
    }

    public void setTrimEnd(long trimEnd) {
        mTrimEnd = trimEnd;
    }

    @Override
    public float getSpeedFactor() {
        return mSpeedFactor;
    }

    public void setSpeedFactor(float speedFactor) {
        mSpeedFactor = speedFactor;
    }

    @Override
    public List<SpeedSection> getSpeedSectionList() {
        return mSpeedSectionList;
    }

    public void setSpeedSectionList(List<SpeedSection> speedSectionList) {
        mSpeedSectionList = speedSectionList;
    }

    // endregion

    // region render options

    @Override
    public LutFilter getLutFilter() {
        return mWork.getLutFilter();
    }

    @Override
    public void setLutFilter(LutFilter lutFilter) {
        // Written to the work rather than kept here, so anything else reading the same work sees
        // the change.
        mWork.setLutFilter(lutFilter);
    }

    @Override
    public float getContrastIntensity() {
        return mContrastIntensity;
    }

    @Override
    public void setContrastIntensity(float intensity) {
        mContrastIntensity = intensity;
    }

    @Override
    public float getSharpnessIntensity() {
        return mSharpnessIntensity;
    }

    @Override
    public void setSharpnessIntensity(float intensity) {
        mSharpnessIntensity = intensity;
    }

    @Override
    public boolean isDenoise() {
        return mDenoise;
    }

    @Override
    public void setDenoise(boolean denoise) {
        mDenoise = denoise;
    }

    @Override
    public int getFitMode() {
        return mFitMode;
    }

    @Override
    public void setFitMode(int fitMode) {
        mFitMode = fitMode;
    }

    @Override
    public boolean isMotionBlur() {
        return mMotionBlur;
    }

    @Override
    public void setMotionBlur(boolean motionBlur) {
        mMotionBlur = motionBlur;
    }

    // endregion

    // region view

    @Override
    public void setViewMode(ViewMode viewMode) {
        super.setViewMode(viewMode);
        // Marks that a view mode was chosen explicitly, which containsViewModeData reports.
        mViewModeSet = true;
    }

    @Override
    public boolean containsViewModeData() {
        return mViewModeSet;
    }

    @Override
    public List<ViewMode> getSupportViewModeList() {
        // Only the current mode is offered, in a single-element list that cannot be modified.
        return Collections.singletonList(getViewMode());
    }

    /**
     * The ratio set, else the view mode's.
     */
    @Override
    public int[] getScreenRatio() {
        return mScreenRatio != null ? mScreenRatio : getViewMode().getScreenRatio();
    }

    @Override
    public void setScreenRatio(int[] screenRatio) {
        mScreenRatio = screenRatio;
    }

    @Override
    public boolean containsRecordListData() {
        return !mRecordList.isEmpty();
    }

    @Override
    public List<Record> getRecordList() {
        return mRecordList;
    }

    @Override
    public void setRecordList(List<Record> recordList) {
        // Null becomes a new empty list, which keeps containsRecordListData from failing.
        mRecordList = recordList != null ? recordList : new ArrayList<>();
    }

    @Override
    public List<FloatTextData> getFloatTextDataList() {
        return mFloatTextDataList;
    }

    @Override
    public void setFloatTextDataList(List<FloatTextData> floatTextDataList) {
        mFloatTextDataList = floatTextDataList;
    }

    // endregion

    // region dashboard

    @Override
    public byte[] loadGps() {
        return mWork.loadGps();
    }

    @Override
    public boolean hasGpsList() {
        return mWork.hasGpsList();
    }

    @Override
    public boolean containsDashBoardData() {
        // Dashboard data exists exactly when the work has a GPS list.
        return hasGpsList();
    }

    @Override
    public long getFirstGpsTimeStamp() {
        return mWork.getFirstGpsTimeStamp();
    }

    @Override
    public long getFirstGpsTimeStampFormatted(List<GpsData> dataList) {
        return mWork.getFirstGpsTimeStampFormatted(dataList);
    }

    @Override
    public boolean isDashBoardTrackOn() {
        return mDashBoardTrackOn;
    }

    @Override
    public void setDashBoardTrackOn(boolean isOn) {
        mDashBoardTrackOn = isOn;
    }

    @Override
    public boolean isDashBoardDistanceOn() {
        return mDashBoardDistanceOn;
    }

    @Override
    public void setDashBoardDistanceOn(boolean isOn) {
        mDashBoardDistanceOn = isOn;
    }

    @Override
    public boolean isDashBoardSpeedOn() {
        return mDashBoardSpeedOn;
    }

    @Override
    public void setDashBoardSpeedOn(boolean isOn) {
        mDashBoardSpeedOn = isOn;
    }

    @Override
    public boolean isDashBoardDirectionOn() {
        return mDashBoardDirectionOn;
    }

    @Override
    public void setDashBoardDirectionOn(boolean isOn) {
        mDashBoardDirectionOn = isOn;
    }

    @Override
    public boolean isDashBoardElevationOn() {
        return mDashBoardElevationOn;
    }

    @Override
    public void setDashBoardElevationOn(boolean isOn) {
        mDashBoardElevationOn = isOn;
    }

    @Override
    public boolean isDashBoardGradeOn() {
        return mDashBoardGradeOn;
    }

    @Override
    public void setDashBoardGradeOn(boolean isOn) {
        mDashBoardGradeOn = isOn;
    }

    @Override
    public UnitSystem getDashBoardUnitSystem() {
        return mDashBoardUnitSystem;
    }

    @Override
    public void setDashBoardUnitSystem(UnitSystem unitSystem) {
        mDashBoardUnitSystem = unitSystem;
    }

    // endregion

    // region background music

    @Override
    public boolean containsBgmData() {
        // No background music: the getters below return null or zero.
        return false;
    }

    @Override
    public String getBgmUrl() {
        return null;
    }

    @Override
    public long getBgmDuration() {
        return 0;
    }

    @Override
    public long getBgmOffset() {
        return 0;
    }

    @Override
    public double getBgmWeight() {
        return 0;
    }

    // endregion
}
