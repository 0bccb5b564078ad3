/*
 * Holds the camera limits of one view mode: field-of-view and distance ranges with their defaults,
 * a default pitch, a screen ratio, a name and a version. The main constructor brings input into
 * one convention. BMG values are stored as given, while Rajawali values go through
 * FovDistanceUtils and a degree-to-radian conversion, so the getters return the same units for
 * both types. The type itself is not kept after construction.
 */
package com.melsatra.sdk.ui.player.params;

import com.melsatra.sdk.util.FovDistanceUtils;

public class ViewMode {

    /**
     * 视图模式类型
     */
    public enum Type {

        /**
         * Rajawali 视图模式
         */
        RAJAWALI,

        /**
         * BMG 视图模式
         */
        BMG

    }

    /**
     * The pitch limits are fixed at ±89 degrees, stored in radians and shared by every instance,
     * unlike the per-mode default pitch.
     */
    private static final float MIN_PITCH = (float) Math.toRadians(-89);
    private static final float MAX_PITCH = (float) Math.toRadians(89);

    /**
     * 视图模式名称
     */
    private String mViewModeName;

    /**
     * 屏幕高宽比
     */
    private int mWidthRatio;
    private int mHeightRatio;

    /**
     * 视图模式的镜头视角的最小值/最大值/默认值 (单位: 弧度)
     */
    private float mMinFov;
    private float mMaxFov;
    private float mDefaultFov;

    /**
     * 视图模式的镜头距离最小值/最大值/默认值
     */
    private float mMinDistance;
    private float mMaxDistance;
    private float mDefaultDistance;

    /**
     * 视图模式的镜头仰角默认值 (单位: 弧度)
     */
    private float mDefaultPitch;

    /**
     * 视图模式的 ViewMode Version
     */
    private int mVersion;

    /**
     * With 11 arguments ending in the int literal -1, overload resolution prefers the constructor
     * whose last parameter is int version over the one taking float defaultPitch. This call
     * therefore yields version -1, default pitch 0 and an empty name.
     */
    public ViewMode(Type type, int widthRatio, int heightRatio, float minFov, float maxFov, float defaultFov, float minDistance, float maxDistance, float defaultDistance) {
        this(type, "", widthRatio, heightRatio, minFov, maxFov, defaultFov, minDistance, maxDistance, defaultDistance, -1);
    }

    /**
     * Passes the float default pitch through and fixes the name at the empty string and the
     * version at -1.
     */
    public ViewMode(Type type, int widthRatio, int heightRatio, float minFov, float maxFov, float defaultFov, float minDistance, float maxDistance, float defaultDistance, float defaultPitch) {
        this(type, "", widthRatio, heightRatio, minFov, maxFov, defaultFov, minDistance, maxDistance, defaultDistance, defaultPitch, -1);
    }

    public ViewMode(Type type, String viewModeName, int widthRatio, int heightRatio, float minFov, float maxFov, float defaultFov, float minDistance, float maxDistance, float defaultDistance, float defaultPitch) {
        this(type, viewModeName, widthRatio, heightRatio, minFov, maxFov, defaultFov, minDistance, maxDistance, defaultDistance, defaultPitch, -1);
    }

    /**
     * Sets the default pitch to 0, which is 0 radians for either type.
     */
    public ViewMode(Type type, String viewModeName, int widthRatio, int heightRatio, float minFov, float maxFov, float defaultFov, float minDistance, float maxDistance, float defaultDistance, int version) {
        this(type, viewModeName, widthRatio, heightRatio, minFov, maxFov, defaultFov, minDistance, maxDistance, defaultDistance, 0, version);
    }

    public ViewMode(Type type, String viewModeName, int widthRatio, int heightRatio, float minFov, float maxFov, float defaultFov, float minDistance, float maxDistance, float defaultDistance, float defaultPitch, int version) {
        // BMG input is stored unchanged, so its fov and pitch must already be vertical angles in
        // radians, as the getters document.
        if (type == Type.BMG) {
            mMinFov = minFov;
            mMaxFov = maxFov;
            mDefaultFov = defaultFov;
            mMinDistance = minDistance;
            mMaxDistance = maxDistance;
            mDefaultDistance = defaultDistance;
            mDefaultPitch = defaultPitch;
        } else {
            // Rajawali fov values go through convertXFovToYFov with the width and height ratios,
            // and that result is passed to Math.toRadians, so it is in degrees. Distances go
            // through convertRajawaliDistanceToBmgDistance, and the pitch is taken in degrees.
            mMinFov = (float) Math.toRadians(FovDistanceUtils.convertXFovToYFov(minFov, widthRatio, heightRatio));
            mMaxFov = (float) Math.toRadians(FovDistanceUtils.convertXFovToYFov(maxFov, widthRatio, heightRatio));
            mDefaultFov = (float) Math.toRadians(FovDistanceUtils.convertXFovToYFov(defaultFov, widthRatio, heightRatio));
            mMinDistance = FovDistanceUtils.convertRajawaliDistanceToBmgDistance(minDistance);
            mMaxDistance = FovDistanceUtils.convertRajawaliDistanceToBmgDistance(maxDistance);
            mDefaultDistance = FovDistanceUtils.convertRajawaliDistanceToBmgDistance(defaultDistance);
            mDefaultPitch = (float) Math.toRadians(defaultPitch);
        }
        mWidthRatio = widthRatio;
        mHeightRatio = heightRatio;
        mViewModeName = viewModeName;
        mVersion = version;
    }

    public String getViewModeName() {
        return mViewModeName;
    }

    public int getWidthRatio() {
        return mWidthRatio;
    }

    public int getHeightRatio() {
        return mHeightRatio;
    }

    /**
     * Returns a new two-element array on each call, width first, so callers can modify it without
     * changing this mode.
     */
    public int[] getScreenRatio() {
        return new int[]{mWidthRatio, mHeightRatio};
    }

    /**
     * @return 竖向视角 (单位: 弧度)
     */
    public float getMinFov() {
        return mMinFov;
    }

    /**
     * @return 竖向视角 (单位: 弧度)
     */
    public float getMaxFov() {
        return mMaxFov;
    }

    /**
     * @return 竖向视角 (单位: 弧度)
     */
    public float getDefaultFov() {
        return mDefaultFov;
    }

    public float getMinDistance() {
        return mMinDistance;
    }

    public float getMaxDistance() {
        return mMaxDistance;
    }

    public float getDefaultDistance() {
        return mDefaultDistance;
    }

    /**
     * @return (单位: 弧度)
     */
    public float getMinPitch() {
        return MIN_PITCH;
    }

    /**
     * @return (单位: 弧度)
     */
    public float getMaxPitch() {
        return MAX_PITCH;
    }

    /**
     * @return (单位: 弧度)
     */
    public float getDefaultPitch() {
        return mDefaultPitch;
    }

    /**
     * @param defaultPitch (单位: 弧度)
     */
    public void setDefaultPitch(float defaultPitch) {
        mDefaultPitch = defaultPitch;
    }

    /**
     * @return ViewMode Version
     */
    public int getVersion() {
        return mVersion;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the name, ratios, fov and distance ranges and the version, ignoring default
        // pitch. Floats are compared with ==, so -0.0f equals 0.0f.
        if(obj != null && obj instanceof ViewMode) {
            ViewMode viewModeObj = (ViewMode) obj;
            return mViewModeName.equals(viewModeObj.mViewModeName) && mWidthRatio == viewModeObj.mWidthRatio && mHeightRatio == viewModeObj.mHeightRatio && mMinFov == viewModeObj.mMinFov && mMaxFov == viewModeObj.mMaxFov && mDefaultFov == viewModeObj.mDefaultFov && mMinDistance == viewModeObj.mMinDistance && mMaxDistance == viewModeObj.mMaxDistance && mDefaultDistance == viewModeObj.mDefaultDistance && mVersion == viewModeObj.mVersion;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the fields compared in equals; adding 0.0f makes -0.0f and 0.0f hash alike.
        int result = mViewModeName == null ? 0 : mViewModeName.hashCode();
        result = 31 * result + mWidthRatio;
        result = 31 * result + mHeightRatio;
        result = 31 * result + Float.floatToIntBits(mMinFov + 0.0f);
        result = 31 * result + Float.floatToIntBits(mMaxFov + 0.0f);
        result = 31 * result + Float.floatToIntBits(mDefaultFov + 0.0f);
        result = 31 * result + Float.floatToIntBits(mMinDistance + 0.0f);
        result = 31 * result + Float.floatToIntBits(mMaxDistance + 0.0f);
        result = 31 * result + Float.floatToIntBits(mDefaultDistance + 0.0f);
        result = 31 * result + mVersion;
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the default fov, default distance, pitch and version, so two unequal modes
        // can print the same text.
        return "viewModeName: " + mViewModeName + ", widthRatio: " + mWidthRatio + ", heightRatio: " + mHeightRatio + ", minFov: " + mMinFov + ", maxFov: " + mMaxFov + ", minDistance: " + mMinDistance + ", maxDistance: " + mMaxDistance;
    }

}
