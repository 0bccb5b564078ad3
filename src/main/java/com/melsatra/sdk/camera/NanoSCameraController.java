package com.melsatra.sdk.camera;

import com.melsatra.sdk.log.Logger;

import java.util.Arrays;

public class NanoSCameraController extends BaseCameraController {

	private static Logger sLogger = Logger.getLogger(NanoSCameraController.class);
	
	/**
	 * Only "media_offset" is synced; any nonzero error code leaves the camera in ERROR instead of
	 * READY, unless destroy has already set IDLE.
	 */
	@Override
	protected void onStartSync() {

		syncOptions(Arrays.asList(new String[]{"media_offset"}), (errorCode, options) -> {
			sLogger.d("syncOptions, errorCode: " + errorCode);
			if (errorCode == 0) {
				changeCameraSyncStatus(BaseCamera.CameraSyncStatus.READY);
			} else if (mCameraSyncStatus != BaseCamera.CameraSyncStatus.IDLE) {
				changeCameraSyncStatus(BaseCamera.CameraSyncStatus.ERROR);
			}
		});
	}
}
