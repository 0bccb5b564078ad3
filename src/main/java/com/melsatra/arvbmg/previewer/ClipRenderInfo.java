/*
 * Holds one clip's render settings in mutable fields that a caller fills through setters before
 * passing the object on. No setter checks or copies its argument; each one stores the value or
 * reference it is given. A new instance reports NO stabilizing, an empty filter array and a motion
 * blur limit of -1, and every other int setting starts at 0.
 */
package com.melsatra.arvbmg.previewer;

import com.melsatra.arvbmg.render.gyro.BMGStabilizer;
import com.melsatra.graphicpath.render.base.ICameraControllerFactory;

import java.util.HashMap;

/**
 * How the renderer draws one clip: render model, content (fit) mode, image layout (2 for dual
 * stream), camera, stabilizer, lens offset, logo, filters in order, sphere mesh, motion blur and
 * denoise.
 */
public class ClipRenderInfo {

    /**
     * Three stabilizing choices; a clip whose stabilizing type is never set keeps NO.
     */
    public enum StabilizingType {
        NO,
        NORMAL,
        DIRECTIONAL
    }

    /**
     * One filter: its name and parameters.
     */
    public static class FilterInfo {
        /**
         * Both fields stay null until their setters are called, so a new FilterInfo has no name
         * and no parameter map.
         */
        private String mFilterName;
        private HashMap<String, Object> mFilterParams;

        public String getFilterName() {
            return mFilterName;
        }

        public void setFilterName(String filterName) {
            mFilterName = filterName;
        }

        public HashMap<String, Object> getFilterParams() {
            return mFilterParams;
        }

        public void setFilterParams(HashMap<String, Object> filterParams) {
            mFilterParams = filterParams;
        }
    }

    /**
     * The logo the renderer stitches over the nadir of a camera's file.
     */
    public static class LogoInfo {
    }

    private int mModelType;
    private int mContentMode;
    private int mImageLayout;
    private ICameraControllerFactory mCameraControllerFactory;
    private BMGStabilizer mStabilizer;
    private StabilizingType mStabilizingType = StabilizingType.NO;
    private String mOffset;
    private LogoInfo mLogoInfo;
    /**
     * Starts as an empty array rather than null, so getFilterInfos can be looped over without a
     * null check unless setFilterInfos is later given null.
     */
    private FilterInfo[] mFilterInfos = new FilterInfo[0];
    private int mSphereSlices;
    private int mSphereStacks;
    /**
     * Stays -1 until setMaxMotionBlurNum is called, unlike the other int settings, which start at
     * 0.
     */
    private int mMaxMotionBlurNum = -1;
    private boolean mEnableDenoise;

    public int getModelType() {
        return mModelType;
    }

    public void setModelType(int modelType) {
        mModelType = modelType;
    }

    public void setContentMode(int contentMode) {
        mContentMode = contentMode;
    }

    public void setImageLayout(int imageLayout) {
        mImageLayout = imageLayout;
    }

    public ICameraControllerFactory getICameraControllerFactory() {
        return mCameraControllerFactory;
    }

    public void setICameraControllerFactory(ICameraControllerFactory factory) {
        mCameraControllerFactory = factory;
    }

    public void setStabilizer(BMGStabilizer stabilizer) {
        mStabilizer = stabilizer;
    }

    public void setStabilizingType(StabilizingType stabilizingType) {
        mStabilizingType = stabilizingType;
    }

    public void setOffset(String offset) {
        mOffset = offset;
    }

    public void setLogoInfo(LogoInfo logoInfo) {
        mLogoInfo = logoInfo;
    }

    public FilterInfo[] getFilterInfos() {
        return mFilterInfos;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through
     * getFilterInfos; the array order is the filter order.
     */
    public void setFilterInfos(FilterInfo[] filterInfos) {
        mFilterInfos = filterInfos;
    }

    public void setSphereSlices(int sphereSlices) {
        mSphereSlices = sphereSlices;
    }

    public void setSphereStacks(int sphereStacks) {
        mSphereStacks = sphereStacks;
    }

    public void setMaxMotionBlurNum(int maxMotionBlurNum) {
        mMaxMotionBlurNum = maxMotionBlurNum;
    }

    public void setEnableDenoise(boolean enableDenoise) {
        mEnableDenoise = enableDenoise;
    }
}
