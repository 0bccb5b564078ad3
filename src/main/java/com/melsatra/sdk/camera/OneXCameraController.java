/*
 * Syncs a camera's options through three request chains started together: general options, photo
 * options for each mode in SUPPORTED_FUNCTION_MODE, and timelapse options for each mode in
 * SUPPORTED_TIMELAPSE_MODE. Each chain sets its own flag when it finishes. checkIsGetAllOptions
 * sends the local time and sets READY only once all three flags are true. An error in any chain
 * while SYNCING_OPTIONS sets ERROR, and results arriving after the status has left SYNCING_OPTIONS
 * are ignored. When a ready camera changes its own options, fetchOptions repeats the same requests
 * without touching the status.
 */
package com.melsatra.sdk.camera;

import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;
import com.melsatra.sdk.camera.utils.OptionsHelper;
import com.melsatra.sdk.log.Logger;

import java.util.TimeZone;

public class OneXCameraController extends BaseCameraController {

	private final static Logger sLogger = Logger.getLogger(OneXCameraController.class);
	
	// Function modes whose photo options are synced one after another
	private final static int[] SUPPORTED_FUNCTION_MODE = new int[] {
			1,
			6,
			8,
			3,
			7,
			2,
			4,
			9
	};

	/**
	 * Timelapse modes are walked in the same one-at-a-time order as the photo modes.
	 */
	private final static int[] SUPPORTED_TIMELAPSE_MODE = new int[] {
			1,
			2
	};

	/**
	 * These are reset at the start of each sync, so a completion from an earlier run is not
	 * counted.
	 */
	private boolean mHasSyncOptions;
	private boolean mHasSyncAllPhotoOptions;
	private boolean mHasSyncAllTimelapseOptions;

	@Override
	protected void onStartSync() {
		startSyncOptions();
	}

	private void startSyncOptions() {
		changeCameraSyncStatus(BaseCamera.CameraSyncStatus.SYNCING_OPTIONS);

		mHasSyncOptions = false;
		mHasSyncAllPhotoOptions = false;
		mHasSyncAllTimelapseOptions = false;
		syncOptions(OptionsHelper.getAllOptions(), (errorCode, options) -> {
			// Drops results once the status has moved on. For example, after another chain has set
			// ERROR, a late success cannot reach checkIsGetAllOptions.
			if (mCameraSyncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
				return;
			}
			if (errorCode == 0) {
				mHasSyncOptions = true;
				checkIsGetAllOptions();
			} else {
				changeCameraSyncStatus(BaseCamera.CameraSyncStatus.ERROR);
			}
		});
		
		// A one-element array lets the anonymous callback advance a shared index that a plain
		// final local could not. The callback passes itself to request the next mode, so with 8
		// modes the eighth success sets the flag.
		final int[] photoOptionsIndex = {0};
		syncPhotoOptions(SUPPORTED_FUNCTION_MODE[photoOptionsIndex[0]], OptionsHelper.getAllPhotoOptions(), new IGetPhotoOptionsCallback() {
			@Override
			public void onGetPhotoOptionsResult(int errorCode, PhotoOptions photoOptions) {
				if (mCameraSyncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
					return;
				}
				if (errorCode == 0) {
					photoOptionsIndex[0]++;
					if (photoOptionsIndex[0] < SUPPORTED_FUNCTION_MODE.length) {
						syncPhotoOptions(SUPPORTED_FUNCTION_MODE[photoOptionsIndex[0]], OptionsHelper.getAllPhotoOptions(), this);
					} else {
						mHasSyncAllPhotoOptions = true;
						checkIsGetAllOptions();
					}
				} else {
					changeCameraSyncStatus(BaseCamera.CameraSyncStatus.ERROR);
				}
			}
		});
		
		// Works like the photo chain; with 2 modes, the second success completes it.
		final int[] timelapseOptionsIndex = {0};
		syncTimelapseOptions(SUPPORTED_TIMELAPSE_MODE[timelapseOptionsIndex[0]], new IGetTimelapseOptionsCallback() {
			@Override
			public void onGetTimelapseOptionsResult(int errorCode, TimelapseOptionsInfo options) {
				if (mCameraSyncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
					return;
				}
				if (errorCode == 0) {
					timelapseOptionsIndex[0]++;
					if (timelapseOptionsIndex[0] < SUPPORTED_TIMELAPSE_MODE.length) {
						syncTimelapseOptions(SUPPORTED_TIMELAPSE_MODE[timelapseOptionsIndex[0]], this);
					} else {
						mHasSyncAllTimelapseOptions = true;
						checkIsGetAllOptions();
					}
				} else {
					changeCameraSyncStatus(BaseCamera.CameraSyncStatus.ERROR);
				}
			}
		});
	}
	
	/**
	 * Each chain calls this when it completes, so only the last of the three to finish starts the
	 * check, whatever their order.
	 */
	private void checkIsGetAllOptions() {
		if (mHasSyncOptions && mHasSyncAllPhotoOptions && mHasSyncAllTimelapseOptions) {
			startCameraCheck();
		}
	}

	/**
	 * Result codes are never checked here, and each callback moves on to the next mode even after
	 * an error. The general options request passes no callback.
	 */
	private void fetchOptions() {
		syncOptions(OptionsHelper.getAllOptions(), null);

		final int[] photoOptionsIndex = {0};
		syncPhotoOptions(SUPPORTED_FUNCTION_MODE[photoOptionsIndex[0]],
				OptionsHelper.getAllPhotoOptions(), new IGetPhotoOptionsCallback() {
			@Override
			public void onGetPhotoOptionsResult(int errorCode, PhotoOptions photoOptions) {
				photoOptionsIndex[0]++;
				if (photoOptionsIndex[0] < SUPPORTED_FUNCTION_MODE.length) {
					syncPhotoOptions(SUPPORTED_FUNCTION_MODE[photoOptionsIndex[0]],
							OptionsHelper.getAllPhotoOptions(), this);
				}
			}
		});

		final int[] timelapseOptionsIndex = {0};
		syncTimelapseOptions(SUPPORTED_TIMELAPSE_MODE[timelapseOptionsIndex[0]], new IGetTimelapseOptionsCallback() {
			@Override
			public void onGetTimelapseOptionsResult(int errorCode, TimelapseOptionsInfo options) {
				timelapseOptionsIndex[0]++;
				if (timelapseOptionsIndex[0] < SUPPORTED_TIMELAPSE_MODE.length) {
					syncTimelapseOptions(SUPPORTED_TIMELAPSE_MODE[timelapseOptionsIndex[0]], this);
				}
			}
		});
	}
	
	private void startCameraCheck() {
		// Integer division turns milliseconds into whole seconds, sent with the device's default
		// time zone.
		setLocalTime((System.currentTimeMillis() / 1000), TimeZone.getDefault());
		changeCameraSyncStatus(BaseCamera.CameraSyncStatus.READY);
	}

	@Override
	protected void onCameraOptionsChangedByItself() {
		// While not ready, changes are not fetched here.
		if (!isReady()) {
			return;
		}

		// 同步参数
		fetchOptions();
	}
}
