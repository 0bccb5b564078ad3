/*
 * Keeps one shared options set per camera serial number, reference-counted so that every caller
 * activating the same serial gets the same OptionsSet. activateOptionsSet creates the entry on
 * first use and raises its count; inactivateOptionsSet lowers it and drops the entry at zero. The
 * manager itself is one lazily created instance reached through getInstance.
 */
package com.melsatra.sdk.camera;

import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;

import java.util.HashMap;

class CameraOptionsManager {
	private static CameraOptionsManager sInstance;
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static CameraOptionsManager getInstance() {
		if (sInstance == null) {
			sInstance = new CameraOptionsManager();
		}
		return sInstance;
	}

	private HashMap<String, OptionsReferenceWrapper> mCameraOptionsMap = new HashMap<>();

	/**
	 * Two activations of the same serial return the same set with a count of 2.
	 */
	public OptionsSet activateOptionsSet(String serialNumber) {
		OptionsReferenceWrapper wrapper = mCameraOptionsMap.get(serialNumber);
		if (wrapper == null) {
			wrapper = new OptionsReferenceWrapper();
			mCameraOptionsMap.put(serialNumber, wrapper);
		}
		wrapper.mReferenceCount++;
		return wrapper.mOptionsSet;
	}
	
	/**
	 * Unknown serials are ignored. With a count of 2, the first call leaves the set in place at 1.
	 * The second call removes it at 0, so the next activation starts from an empty set.
	 */
	public void inactivateOptionsSet(String serialNumber) {
		OptionsReferenceWrapper wrapper = mCameraOptionsMap.get(serialNumber);
		if (wrapper == null) {
			return;
		}
		wrapper.mReferenceCount--;
		if (wrapper.mReferenceCount == 0) {
			mCameraOptionsMap.remove(serialNumber);
		}
	}

	private class OptionsReferenceWrapper {
		private OptionsSet mOptionsSet;
		private int mReferenceCount;

		private OptionsReferenceWrapper() {
			mReferenceCount = 0;
			mOptionsSet = new OptionsSet();
		}
	}
	
	public class OptionsSet {
		/**
		 * Holds general options by key, while the other two maps hold photo and timelapse options
		 * keyed by function mode.
		 */
		private HashMap<String, Object> mOptionsMap;
		private HashMap<Integer, PhotoOptions> mPhotoOptionsMap;
		private HashMap<Integer, TimelapseOptionsInfo> mTimelapseOptionsInfoMap;

		public OptionsSet() {
			mOptionsMap = new HashMap<>();
			mPhotoOptionsMap = new HashMap<>();
			mTimelapseOptionsInfoMap = new HashMap<>();
		}

		public HashMap<String, Object> getOptionsMap() {
			return mOptionsMap;
		}
		
		/**
		 * Replaces the map reference itself, so getOptionsMap afterwards returns the caller's map.
		 */
		public void setOptionsMap(HashMap<String, Object> optionsMap) {
			mOptionsMap = optionsMap;
		}
		
		public PhotoOptions getPhotoOptions(int functionMode) {
			return mPhotoOptionsMap.get(functionMode);
		}
		
		public void setPhotoOptions(int functionMode, PhotoOptions photoOptions) {
			mPhotoOptionsMap.put(functionMode, photoOptions);
		}
		
		public TimelapseOptionsInfo getTimelapseOptions(int functionMode) {
			return mTimelapseOptionsInfoMap.get(functionMode);
		}
		
		public void setTimelapseOptions(int functionMode, TimelapseOptionsInfo options) {
			mTimelapseOptionsInfoMap.put(functionMode, options);
		}
	}
}
