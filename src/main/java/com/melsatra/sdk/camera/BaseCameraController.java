package com.melsatra.sdk.camera;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.camera.InstaCamera;
import com.melsatra.camera.listener.ICameraRecordListener;
import com.melsatra.camera.listener.ITimelapseListener;
import com.melsatra.camera.listener.OnStillImageListener;
import com.melsatra.camera.options.CameraStreamResolution;
import com.melsatra.onecamera.AudioSource;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.onecamera.StartStreamingParam;
import com.melsatra.onecamera.cameranotification.BTPeripheral;
import com.melsatra.onecamera.cameranotification.NotificatoinConnectedToPeripheral;
import com.melsatra.onecamera.cameranotification.NotificatoinDisconnectedPeripheral;
import com.melsatra.onecamera.cameranotification.NotificatoinDiscoverBTPeripheral;
import com.melsatra.onecamera.cameranotification.NotifyAuthenticateState;
import com.melsatra.onecamera.camerarequest.AudioParam;
import com.melsatra.onecamera.camerarequest.CalibrateGyro;
import com.melsatra.onecamera.camerarequest.CheckAuthorization;
import com.melsatra.onecamera.camerarequest.ConnectToBTPeripheral;
import com.melsatra.onecamera.camerarequest.DeleteFiles;
import com.melsatra.onecamera.camerarequest.DisconnectBTPeripheral;
import com.melsatra.onecamera.camerarequest.GetFileExtra;
import com.melsatra.onecamera.camerarequest.GetFileList;
import com.melsatra.onecamera.camerarequest.GetTimelapseOptions;
import com.melsatra.onecamera.camerarequest.GyroOptionIndexRange;
import com.melsatra.onecamera.camerarequest.GyroOptionTimeRange;
import com.melsatra.onecamera.camerarequest.ScanBTPeripheral;
import com.melsatra.onecamera.camerarequest.SetFileExtra;
import com.melsatra.onecamera.camerarequest.SetTimelapseOptions;
import com.melsatra.onecamera.camerarequest.StartTimelapse;
import com.melsatra.onecamera.camerarequest.StopTimelapse;
import com.melsatra.onecamera.camerarequest.TakePicture;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;
import com.melsatra.onecamera.camerarequest.VideoParam;
import com.melsatra.onecamera.cameraresponse.CalibrateGyroResp;
import com.melsatra.onecamera.cameraresponse.CameraCaptureStatus;
import com.melsatra.onecamera.cameraresponse.CheckAuthorizationResp;
import com.melsatra.onecamera.cameraresponse.DeleteFilesResp;
import com.melsatra.onecamera.cameraresponse.EraseSdcardResp;
import com.melsatra.onecamera.cameraresponse.FileInfo;
import com.melsatra.onecamera.cameraresponse.GetCurrentCaptureStatusResp;
import com.melsatra.onecamera.cameraresponse.GetFileExtraResp;
import com.melsatra.onecamera.cameraresponse.GetFileInfoListResp;
import com.melsatra.onecamera.cameraresponse.GetFileListResp;
import com.melsatra.onecamera.cameraresponse.GetOptionsResp;
import com.melsatra.onecamera.cameraresponse.GetPhotographyOptionsResp;
import com.melsatra.onecamera.cameraresponse.GetTimelapseOptionsResp;
import com.melsatra.onecamera.cameraresponse.SetFileExtraResp;
import com.melsatra.onecamera.cameraresponse.SetOptionsResp;
import com.melsatra.onecamera.cameraresponse.SetPhotographyOptionsResp;
import com.melsatra.onecamera.cameraresponse.SetTimelapseOptionsResp;
import com.melsatra.onecamera.cameraresponse.TakePictureResponse;
import com.melsatra.onecamera.cameraresponse.TakePictureWithoutStorageResponse;
import com.melsatra.onecamera.cameraresponse.VideoResult;
import com.melsatra.onecamera.render.RenderMode;
import com.melsatra.onestream.Gyro.GyroType;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;
import com.melsatra.sdk.camera.BaseCamera.CameraSyncStatus;
import com.melsatra.sdk.camera.BaseCamera.CaptureStatus;
import com.melsatra.sdk.camera.BaseCamera.CaptureType;
import com.melsatra.sdk.camera.BaseCamera.ConnectType;
import com.melsatra.sdk.camera.BaseCamera.PreviewStatus;
import com.melsatra.sdk.camera.CameraOptionsManager.OptionsSet;
import com.melsatra.sdk.camera.setting.TimelapseParams;
import com.melsatra.sdk.camera.setting.VideoResolution;
import com.melsatra.sdk.camera.utils.OptionsHelper;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.util.FrameworksSystemUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Basic controller of camera.
 * 
 * 相机的基本控制与操作
 */
public abstract class BaseCameraController {

    private static final Logger sLogger = Logger.getLogger(BaseCameraController.class);

    /**
     * Prefix for Wi-Fi connections, returned by getCameraHost; it ends with a colon so a port
     * number such as the one from getPort can follow.
     */
    private static final String CAMERA_HOST_WIFI_AP = "http://" + CameraManager.WIFI_HOST + ":";

    /**
     * Loopback prefix that getCameraHost returns for USB and for every connect type other than
     * WIFI.
     */
    private static final String CAMERA_HOST_USB = "http://127.0.0.1:";

    /**
     * Driver that every request goes through; protected so subclasses can send their own requests.
     * setInstaCamera must have set it before init, startSync or any request method runs.
     */
    protected InstaCamera mInstaCamera;

    /**
     * Sync lifecycle: IDLE until startSync moves it to GET_SN, ERROR if the serial read fails, and
     * IDLE again after destroy. isReady tests for READY, which no code in this class sets; only a
     * subclass calling changeCameraSyncStatus can reach it, and almost every request method waits
     * for it.
     */
    protected CameraSyncStatus mCameraSyncStatus = CameraSyncStatus.IDLE;

    /**
     * Serial taken from the startSync reply; it is the key for activating the shared option set
     * and for releasing it in destroy.
     */
    private String mCameraSerial;

    /**
     * Per-camera option cache from CameraOptionsManager: a key/value map plus PhotoOptions per
     * funcMode and TimelapseOptionsInfo per mode. Null until the serial read succeeds, so every
     * getter falls back to its default value before then.
     */
    private OptionsSet mOptionsSet;

    private ISyncStatusChangedListener mSyncStatusChangeListener;

    /**
     * Pending requests keyed by the ID the driver returned. An entry is removed when its response
     * reaches onCameraInfoNotify, or all at once in destroy; a request whose response never
     * arrives keeps its entry until destroy.
     */
    private HashMap<Long, IBaseOperationCallback> mCallbackMap = new HashMap<>();

    /**
     * Handler on the main looper for the capture-time ticker and the two Bluetooth timeouts, so
     * those runnables run on the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Preview lifecycle: IDLE, then OPENING when the start request is sent, OPENED when the
     * start-stream reply succeeds, and IDLE again on close.
     */
    private PreviewStatus mPreviewStatus = PreviewStatus.IDLE;
    /**
     * Together with the next three fields, the parameters of the last openPreviewStream call, kept
     * for the getters; closePreviewStream clears only this resolution.
     */
    private CameraStreamResolution mCameraStreamResolution = null;
    private int mAudioCodec = -1;
    private int mPreviewNum = -1;
    private RenderMode mRenderMode = null;
    private IPreviewStatusChangedListener mPreviewStatusChangedListener;

    /**
     * Kind of capture being tracked; IDLE whenever none is, and reset by notifyCaptureFinish.
     */
    private CaptureType mCaptureType = CaptureType.IDLE;
    /**
     * Capture lifecycle STARTING, WORKING, STOPPING, then IDLE. isCameraWorking treats every
     * non-IDLE value as busy, which blocks every start method.
     */
    private CaptureStatus mCaptureStatus = CaptureStatus.IDLE;
    /**
     * Elapsed capture time in milliseconds, or -1 when no capture runs or the camera reported no
     * time for it.
     */
    private long mCaptureTime = -1;
    /**
     * Wall-clock time of the last ticker step, used to add real elapsed time; -1 while the ticker
     * is stopped.
     */
    private long mLastCountCaptureTime = -1;
    private ICaptureStatusChangedListener mCaptureStatusChangeListener;
    /**
     * Remote paths produced by the current capture, filled by the driver listeners and handed to
     * the listener on finish; stays null when no path was reported.
     */
    private String[] mLastWorkFilePaths;
    /**
     * Camera error code of the finished capture; null when the camera reported 0.
     */
    private Integer mLastWorkErrorCode;

    /**
     * True between beginOptionsTransaction and commitOptionsTransaction; photo and timelapse
     * setters then buffer their changes instead of sending them one by one.
     */
    private boolean mIsTransaction;
    private Options mTransactionOptions;
    /**
     * Buffered photo changes per funcMode; each key becomes one setPhotoOptions request on commit.
     */
    private HashMap<Integer, PhotoOptions> mTransactionPhotoOptionsMap = new HashMap<>();
    /**
     * Buffered timelapse changes per mode; each key becomes one timelapse request on commit.
     */
    private HashMap<Integer, TimelapseOptionsInfo> mTransactionTimelapseOptionsMap = new HashMap<>();

    private IBleRemoteControllerListener mBleRemoteControllerListener;

    /**
     * Port chosen in startSync and exposed through getPort; 0 until startSync has run.
     */
    private int mPort;
    private ConnectType mConnectType;

    void setInstaCamera(InstaCamera instaCamera) {
        mInstaCamera = instaCamera;
    }

    void setSyncStatusChangeListener(ISyncStatusChangedListener syncStatusChangeListener) {
        mSyncStatusChangeListener = syncStatusChangeListener;
    }

    void setCaptureStatusChangeListener(ICaptureStatusChangedListener captureStatusChangeListener) {
        mCaptureStatusChangeListener = captureStatusChangeListener;
    }

    void setPreviewStatusChangedListener(IPreviewStatusChangedListener previewStatusChangedListener) {
        mPreviewStatusChangedListener = previewStatusChangedListener;
    }

    /**
     * Registers the three driver listeners that advance or end a capture. It calls mInstaCamera
     * directly, so setInstaCamera must run first.
     */
    protected void init() {
        mInstaCamera.addCameraRecordListener(new ICameraRecordListener() {
            // State 0 promotes a STARTING capture to WORKING with elapsed time 0, which starts the
            // ticker from zero; a capture already WORKING is left alone. States 1, 2 and 3 all end
            // the capture, and any other state is only logged.
            @Override
            public void onDriverRecordVideoStateNotify(int state, VideoResult result) {
                sLogger.fd("onDriverRecordVideoStateNotify, state: " + state + ", errorCode: " + result.error_code + ", path: " + result.video.uri);
                switch (state) {
                case 0:
                    if (mCaptureStatus == CaptureStatus.STARTING) {
                        notifyCaptureWorking(mCaptureType, 0, null);
                    }
                    break;

                case 3:
                case 2:
                case 1:
                    // A result without a URI keeps whatever path is already stored, possibly none.
                    if (result.video.uri != null) {
                        mLastWorkFilePaths = new String[] { result.video.uri };
                    }
                    // A 0 becomes null so the listener sees null on a clean finish; any other
                    // code, for example 5, is passed on as is.
                    mLastWorkErrorCode = result.error_code != 0 ? result.error_code : null;
                    notifyCaptureFinish();
                    break;
                }
            }
        });

        mInstaCamera.addStillImageListener(new OnStillImageListener() {
            // Ends only NORMAL_CAPTURE and HDR_CAPTURE; image notifications that arrive during any
            // other capture type, or while idle, are logged and ignored.
            @Override
            public void onDriverStillImageNotify(TakePictureResponse takePictureResponse) {
                sLogger.fd("onDriverStillImageNotify, errorCode: " + takePictureResponse.error_code + ", image: " + takePictureResponse.image.uri + ", aeb_images_size: " + (takePictureResponse.aeb_images != null ? takePictureResponse.aeb_images.length : 0));
                if (isNormalCapturing() || isHDRCapturing()) {
                    // A normal capture yields one image path. An HDR capture yields one path per
                    // AEB image in the order the camera returned them, so three bracketed shots
                    // give a three-element array.
                    if (isNormalCapturing() && takePictureResponse.image.uri != null) {
                        mLastWorkFilePaths = new String[]{takePictureResponse.image.uri};
                    }
                    if (isHDRCapturing() && takePictureResponse.aeb_images != null) {
                        String[] filePaths = new String[takePictureResponse.aeb_images.length];
                        for (int i = 0; i < takePictureResponse.aeb_images.length; i++) {
                            filePaths[i] = takePictureResponse.aeb_images[i].uri;
                        }
                        mLastWorkFilePaths = filePaths;
                    }
                    mLastWorkErrorCode = takePictureResponse.error_code != 0 ? takePictureResponse.error_code : null;
                    notifyCaptureFinish();
                }
            }

            // Pictures taken without storage change no capture state here.
            @Override
            public void onDriverStillImageWithoutStorageNotify(TakePictureWithoutStorageResponse response) {
                sLogger.fd("onDriverStillImageWithoutStorageNotify, status: " + response.status);
                // do nothing
            }
        });

        mInstaCamera.addTimelapseRecordListener(new ITimelapseListener() {
            // Same handling as the record listener, except that only states 1 and 2 finish the
            // capture.
            @Override
            public void ononTimelapseRecordNotify(int state, VideoResult result) {
                sLogger.fd("onTimelapseRecordNotify, state: " + state + ", errorCode: " + result.error_code + ", uri: " + result.video.uri + ", fileSize: " + result.video.file_size + ", totalTime: " + result.video.total_time);
                switch (state) {
                case 0:
                    if (mCaptureStatus == CaptureStatus.STARTING) {
                        notifyCaptureWorking(mCaptureType, 0, null);
                    }
                    break;

                case 1:
                case 2:
                    if (result.video.uri != null) {
                        mLastWorkFilePaths = new String[] { result.video.uri };
                    }
                    mLastWorkErrorCode = result.error_code != 0 ? result.error_code : null;
                    notifyCaptureFinish();
                    break;
                }
            }
        });
    }

    /**
     * Starts syncing: picks the port, sends a read of serial_number, and only then moves to
     * GET_SN. The reply comes back later as a GET_OPTIONS notification, which finds this callback
     * through its request ID in mCallbackMap.
     */
    final void startSync() {
        // USB asks the driver for its port. Any other connection, including a null connect type,
        // uses the port of the camera's address, 80 when it names none.
        if (mConnectType == ConnectType.USB) {
            mPort = mInstaCamera.getPort();
        } else {
            mPort = CameraManager.WIFI_PORT;
        }

        List<String> optionKeys = Arrays.asList(new String[] { "serial_number" });
        mCallbackMap.put(mInstaCamera.getOptionsSync(optionKeys), new IGetOptionsCallback() {
            @Override
            public void onGetOptionsResult(int errorCode, Options options) {
                // Any failure leaves sync in ERROR, unless destroy has already set IDLE, and
                // onStartSync is not called.
                if (errorCode != 0) {
                    if (mCameraSyncStatus != CameraSyncStatus.IDLE) {
                        changeCameraSyncStatus(CameraSyncStatus.ERROR);
                    }
                } else {
                    // The serial selects which shared option set to activate; from here on
                    // getOptions, the storage getters and the sync methods have a cache to read
                    // and write.
                    mCameraSerial = options.getSN();

                    mOptionsSet = CameraOptionsManager.getInstance().activateOptionsSet(mCameraSerial);

                    // Further sync steps belong to the subclass's onStartSync.
                    onStartSync();
                }
            }
        });

        // Listeners see GET_SN once the serial request has been sent.
        changeCameraSyncStatus(CameraSyncStatus.GET_SN);
    }

    /**
     * 断开连接销毁本实例的时候，做一些清理工作
     */
    protected void destroy() {
        sLogger.fd("destroy");
        // A second destroy, or one before any startSync, returns here and does nothing.
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            sLogger.fd("destroy, syncStatus has already been IDLE");
            return;
        }

        // IDLE is set before the pending callbacks are failed: the startSync callback then skips
        // ERROR, and transaction commit callbacks, which check isReady, skip
        // onCommitTransactionFail.
        changeCameraSyncStatus(CameraSyncStatus.IDLE);
        // Detaches any render pipeline given through setPipeline, directly on the driver because
        // setPipeline itself now refuses outside READY.
        mInstaCamera.setPipeline(null);
        closePreviewStream();
        // A capture still in progress is ended locally, so the capture listener gets a final IDLE
        // with whatever paths and error were stored so far.
        if (isCameraWorking()) {
            sLogger.fd("when destroy, camera is working, treat as finish directly");
            notifyCaptureFinish();
        }

        // Each pending request is answered with -14014 and null data. The set-option callbacks
        // made by the setters treat this as a rejection and write their old values back into the
        // cache, which is still active at this point.
        for (IBaseOperationCallback callback : mCallbackMap.values()) {
            if (callback instanceof IGetCameraStatusCallback) {
                ((IGetCameraStatusCallback) callback).onGetCameraStatusResult(-14014, null);
            }
            if (callback instanceof IGetOptionsCallback) {
                ((IGetOptionsCallback) callback).onGetOptionsResult(-14014, null);
            }
            if (callback instanceof ISetOptionsCallback) {
                ((ISetOptionsCallback) callback).onSetOptionsResult(-14014);
            }

            if (callback instanceof IGetPhotoOptionsCallback) {
                ((IGetPhotoOptionsCallback) callback).onGetPhotoOptionsResult(-14014, null);
            }
            if (callback instanceof ISetPhotoOptionsCallback) {
                ((ISetPhotoOptionsCallback) callback).onSetPhotoOptionsResult(-14014);
            }

            if (callback instanceof IGetTimelapseOptionsCallback) {
                ((IGetTimelapseOptionsCallback) callback).onGetTimelapseOptionsResult(-14014, null);
            }
            if (callback instanceof ISetTimelapseOptionsCallback) {
                ((ISetTimelapseOptionsCallback) callback).onSetTimelapseOptionsResult(-14014);
            }

            if (callback instanceof ICalibrateGyroCallback) {
                ((ICalibrateGyroCallback) callback).onCalibrateGyroResult(-14014);
            }

            if (callback instanceof IFormatStorageCallback) {
                ((IFormatStorageCallback) callback).onFormatStorageResult(-14014);
            }

            if (callback instanceof IGetFileListCallback) {
                ((IGetFileListCallback) callback).onGetFileListResult(-14014, null);
            }

            if (callback instanceof IGetFileInfoListCallback) {
                ((IGetFileInfoListCallback) callback).onGetFileInfoListResult(-14014, null);
            }

            if (callback instanceof IDeleteFileCallback) {
                ((IDeleteFileCallback) callback).onDeleteFileResult(-14014);
            }

            if (callback instanceof IGetFileExtraCallback) {
                ((IGetFileExtraCallback) callback).onGetFileExtraResult(-14014, null);
            }
            if (callback instanceof ISetFileExtraCallback) {
                ((ISetFileExtraCallback) callback).onSetFileExtraResult(-14014);
            }

            if (callback instanceof ICheckAuthorizationCallback) {
                ((ICheckAuthorizationCallback) callback).onCheckAuthorizationResult(-14014, -1);
            }
        }
        // Cleared after the loop; a response that arrives later finds no callback and is dropped.
        mCallbackMap.clear();

        // Removes pending Bluetooth timeouts so they cannot report a scan or connect failure after
        // destroy.
        mMainHandler.removeCallbacks(mScanBleRemoteControllerTimeoutRunnable);
        mMainHandler.removeCallbacks(mConnectBleRemoteControllerTimeoutRunnable);

        // Released last, after the rollbacks above have written to it. A null serial means the
        // read never succeeded, so nothing was activated.
        if (mCameraSerial != null) {
            CameraOptionsManager.getInstance().inactivateOptionsSet(mCameraSerial);
        }
    }

    /**
     * Called when the serial read in startSync succeeds and the option set is active; the subclass
     * continues the sync from here.
     */
    protected abstract void onStartSync();

    /**
     * Single entry point for driver notifications. type selects the payload class that
     * notifyObject is cast to; request replies remove their callback by request ID and forward
     * errorCode, while the other types drive Bluetooth, storage, authorization, capture and
     * preview state. A reply whose ID maps to nothing, or to a callback of another type, calls
     * nothing, since instanceof is false for null.
     */
    final void onCameraInfoNotify(int type, int errorCode, Object notifyObject) {
        sLogger.fd("onCameraInfoNotify, type: " + type + ", error: " + errorCode + ", obj: " + notifyObject);

        switch (type) {

        // Bluetooth discovery results go to the listener with errorCode; the 5 s scan timeout is
        // cancelled even when no listener is set.
        case 12: {
            sLogger.fd("response: BT_DISCOVER_PERIPHERAL");

            NotificatoinDiscoverBTPeripheral response = (NotificatoinDiscoverBTPeripheral) notifyObject;
            if (mBleRemoteControllerListener != null) {
                mBleRemoteControllerListener.onScanResult(errorCode, response.peripherals);
            }
            mMainHandler.removeCallbacks(mScanBleRemoteControllerTimeoutRunnable);
            break;
        }

        // Before reporting the connection, reads bt_remote_type into the cache so getBleRemoteType
        // is current inside onConnect. onConnect always reports 0 whatever that read returned, and
        // the 19 s timeout is cancelled at once, not after the read.
        case 13: {
            sLogger.fd("response: BT_CONNECTED_TO_PERIPHERAL");

            NotificatoinConnectedToPeripheral response = (NotificatoinConnectedToPeripheral) notifyObject;
            List<String> optionKeys = Arrays.asList(new String[] { "bt_remote_type" });
            syncOptions(optionKeys, new IGetOptionsCallback() {
                @Override
                public void onGetOptionsResult(int innerErrorCode, Options options) {
                    if (mBleRemoteControllerListener != null) {
                        mBleRemoteControllerListener.onConnect(0, response.peripheral);
                    }
                }
            });
            mMainHandler.removeCallbacks(mConnectBleRemoteControllerTimeoutRunnable);
            break;
        }

        // A disconnect always reports 0 to the listener along with the peripheral from the
        // notification.
        case 14: {
            sLogger.fd("response: BT_DISCONNECTED_PERIPHERAL");

            NotificatoinDisconnectedPeripheral response = (NotificatoinDisconnectedPeripheral) notifyObject;
            if (mBleRemoteControllerListener != null) {
                mBleRemoteControllerListener.onDisconnect(0, response.peripheral);
            }
            break;
        }

        // Both storage notification types trigger the same refresh of the storage keys.
        case 5:
        case 6: {
            sLogger.fd("response: STORAGE_UPDATE");

            onStorageChange();
            break;
        }

        // Passes the pushed authorization state to the subclass hook, which does nothing in this
        // class.
        case 80: {
            sLogger.fd("response: NOTIFY_AUTHORIZATION");

            NotifyAuthenticateState response = (NotifyAuthenticateState) notifyObject;
            onNotifyAuthorizationState(response.getState());
            break;
        }

        // Reply to checkAuthorization: forwards errorCode together with the state carried in the
        // response.
        case 78: {
            sLogger.fd("response: CHECK_AUTHORIZATION");

            CheckAuthorizationResp response = (CheckAuthorizationResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.getRequestID());
            if (callback instanceof ICheckAuthorizationCallback) {
                ((ICheckAuthorizationCallback) callback).onCheckAuthorizationResult(errorCode, response.getState());
            }
            break;
        }

        // State 8 goes to onCameraOptionsChangedByItself; every other state goes to
        // onCaptureStatusChange, whose default maps it through syncCaptureStatus.
        case 77: {
            sLogger.fd("response: CAMERA_STATUS_NOTIFY");

            CameraCaptureStatus status = (CameraCaptureStatus) notifyObject;
            switch (status.state) {
            case 8:
                onCameraOptionsChangedByItself();
                break;

            default:
                onCaptureStatusChange(status);
                break;
            }
            break;
        }

        // Reply to getCurCaptureState, carrying the camera's current CameraCaptureStatus.
        case 72: {
            sLogger.fd("response: GET_CURRENT_CAPTURE_STATUS");

            GetCurrentCaptureStatusResp response = (GetCurrentCaptureStatusResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IGetCameraStatusCallback) {
                ((IGetCameraStatusCallback) callback).onGetCameraStatusResult(errorCode, response.status);
            }
            break;
        }

        // This case and the request replies below share one pattern: the response's requestID
        // finds and removes the pending callback, which then gets errorCode and any payload from
        // the response.
        case 53: {
            sLogger.fd("response: SET_OPTIONS");

            SetOptionsResp response = (SetOptionsResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof ISetOptionsCallback) {
                ((ISetOptionsCallback) callback).onSetOptionsResult(errorCode);
            }
            break;
        }

        // GET_OPTIONS replies serve both the startSync serial read and syncOptions; the
        // syncOptions wrapper merges the result into the cache before calling the caller's
        // callback.
        case 54: {
            sLogger.fd("response: GET_OPTIONS");

            GetOptionsResp response = (GetOptionsResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IGetOptionsCallback) {
                ((IGetOptionsCallback) callback).onGetOptionsResult(errorCode, response.result);
            }
            break;
        }

        case 55: {
            sLogger.fd("response: SET_PHOTOGRAPHY_OPTIONS");

            SetPhotographyOptionsResp response = (SetPhotographyOptionsResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof ISetPhotoOptionsCallback) {
                ((ISetPhotoOptionsCallback) callback).onSetPhotoOptionsResult(errorCode);
            }
            break;
        }

        // Photo option replies reach the syncPhotoOptions wrapper, which creates the funcMode
        // entry in the cache on success.
        case 56: {
            sLogger.fd("response: GET_PHOTOGRAPHY_OPTIONS");

            GetPhotographyOptionsResp response = (GetPhotographyOptionsResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IGetPhotoOptionsCallback) {
                ((IGetPhotoOptionsCallback) callback).onGetPhotoOptionsResult(errorCode, response.result);
            }
            break;
        }

        case 64: {
            sLogger.fd("response: ERASE_SD_CARD");

            EraseSdcardResp response = (EraseSdcardResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IFormatStorageCallback) {
                ((IFormatStorageCallback) callback).onFormatStorageResult(errorCode);
            }
            break;
        }

        case 65: {
            sLogger.fd("response: CALIBRATE_GYRO");

            CalibrateGyroResp response = (CalibrateGyroResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof ICalibrateGyroCallback) {
                ((ICalibrateGyroCallback) callback).onCalibrateGyroResult(errorCode);
            }
            break;
        }

        case 59: {
            sLogger.fd("response: GET_FILE_LIST");

            GetFileListResp response = (GetFileListResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IGetFileListCallback) {
                ((IGetFileListCallback) callback).onGetFileListResult(errorCode, response.mUriList);
            }
            break;
        }

        case 76: {
            sLogger.fd("response: GET_FILEINFO_LIST");

            GetFileInfoListResp response = (GetFileInfoListResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IGetFileInfoListCallback) {
                ((IGetFileInfoListCallback) callback).onGetFileInfoListResult(errorCode, response.mFileInfoList);
            }
            break;
        }

        case 57: {
            sLogger.fd("response: GET_FILE_EXTRA");

            GetFileExtraResp response = (GetFileExtraResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IGetFileExtraCallback) {
                ((IGetFileExtraCallback) callback).onGetFileExtraResult(errorCode, response.extraData);
            }
            break;
        }

        case 58: {
            sLogger.fd("response: DELETE_FILES");

            DeleteFilesResp response = (DeleteFilesResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IDeleteFileCallback) {
                ((IDeleteFileCallback) callback).onDeleteFileResult(errorCode);
            }
            break;
        }

        case 60: {
            sLogger.fd("response: SET_FILE_EXTRA");

            SetFileExtraResp response = (SetFileExtraResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof ISetFileExtraCallback) {
                ((ISetFileExtraCallback) callback).onSetFileExtraResult(errorCode);
            }
            break;
        }

        case 61: {
            sLogger.fd("response: GET_TIMELAPSE_OPTIONS");

            GetTimelapseOptionsResp response = (GetTimelapseOptionsResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof IGetTimelapseOptionsCallback) {
                ((IGetTimelapseOptionsCallback) callback).onGetTimelapseOptionsResult(errorCode, response.timelapse_options);
            }
            break;
        }
        // Declared without braces, so response and callback here live in the switch's shared
        // scope; any later case that declares those names needs its own braces to compile.
        case 62:
            sLogger.fd("response: SET_TIMELAPSE_OPTIONS");

            SetTimelapseOptionsResp response = (SetTimelapseOptionsResp) notifyObject;
            IBaseOperationCallback callback = mCallbackMap.remove(response.requestID);
            if (callback instanceof ISetTimelapseOptionsCallback) {
                ((ISetTimelapseOptionsCallback) callback).onSetTimelapseOptionsResult(errorCode);
            }
            break;

        // Only a failed scan request is reported here: the listener gets the error with null
        // peripherals and the timeout is cancelled. A successful request waits for a discovery
        // notification or the timeout.
        case 73:
            sLogger.fd("response: SCAN_BT");

            if (errorCode != 0) {
                if (mBleRemoteControllerListener != null) {
                    mBleRemoteControllerListener.onScanResult(errorCode, null);
                }
                mMainHandler.removeCallbacks(mScanBleRemoteControllerTimeoutRunnable);
            }
            break;

        // Moves OPENING to OPENED on success. A reply that arrives after closePreviewStream has
        // set IDLE is ignored, and a failed reply leaves the status at OPENING, so a new
        // openPreviewStream needs closePreviewStream first.
        case 50: {
            sLogger.fd("response: START_LIVE_STREAM");

            if (errorCode == 0) {
                if (mPreviewStatus == PreviewStatus.OPENING) {
                    mPreviewStatus = PreviewStatus.OPENED;
                    if (mPreviewStatusChangedListener != null) {
                        mPreviewStatusChangedListener.onPreviewStatusChanged(mPreviewStatus);
                    }
                }
            }
            break;
        }

        // Stop replies change nothing, because closePreviewStream already set IDLE when it sent
        // the request.
        case 51: {
            sLogger.fd("response: STOP_LIVE_STREAM");

            break;
        }

        default:
            break;
        }
    }

    /**
     * Empty hook for subclasses, called for capture-status notifications with state 8.
     */
    protected void onCameraOptionsChangedByItself() {

    }

    /**
     * Default forwards to syncCaptureStatus; an override that does not call it stops the capture
     * state from following the camera.
     */
    protected void onCaptureStatusChange(CameraCaptureStatus status) {
        syncCaptureStatus(status);
    }

    /**
     * Refreshes the three storage keys into the cache. Ignored until READY, when mOptionsSet
     * exists.
     */
    protected void onStorageChange() {
        if (!isReady()) {
            return;
        }

        // After a successful merge, getStorageCardState is called and its result discarded, so
        // only an override of that method in a subclass can react to the refreshed values.
        List<String> optionKeys = Arrays.asList(new String[] { "storage_state-total_space", "storage_state-free_space", "storage_state-card_state" });
        syncOptions(optionKeys, new IGetOptionsCallback() {
            @Override
            public void onGetOptionsResult(int errorCode, Options options) {
                if (errorCode == 0) {
                    getStorageCardState();
                }
            }
        });
    }

    /**
     * Hook called at most once per commit, for the first request of that commit that fails while
     * still READY.
     */
    protected void onCommitTransactionFail() {

    }

    /**
     * Hook for pushed authorization states; does nothing in this class.
     */
    protected void onNotifyAuthorizationState(int state) {

    }

    /**
     * Not gated on READY; the answer arrives as a GET_CURRENT_CAPTURE_STATUS notification.
     */
    protected void getCurCaptureState(IGetCameraStatusCallback callback) {
        mCallbackMap.put(mInstaCamera.getCaptureStatus(), callback);
    }

    /**
     * Reads the given keys from the camera and, on success, merges each into the cached option map
     * one key at a time; the caller's callback then gets the raw result on success and failure
     * alike. It writes into mOptionsSet, so it belongs after the serial read.
     */
    protected void syncOptions(List<String> optionKeys, IGetOptionsCallback callback) {
        mCallbackMap.put(mInstaCamera.getOptionsSync(optionKeys), new IGetOptionsCallback() {
            @Override
            public void onGetOptionsResult(int errorCode, Options options) {
                sLogger.fd("syncOptions, errorCode: " + errorCode);
                if (errorCode == 0) {
                    for (String key : optionKeys) {
                        OptionsHelper.mergeOptions(mOptionsSet.getOptionsMap(), options, key);
                    }
                }
                // callback may be null when only the cache refresh is wanted.
                if (callback != null) {
                    callback.onGetOptionsResult(errorCode, options);
                }
            }
        });
    }

    /**
     * Same as syncOptions for one funcMode's PhotoOptions. An empty PhotoOptions is created the
     * first time a funcMode succeeds, and the photo setters write to that entry directly, so each
     * funcMode needs one successful sync before its setters are used.
     */
    protected void syncPhotoOptions(int funcMode, List<String> optionKeys, IGetPhotoOptionsCallback callback) {
        mCallbackMap.put(mInstaCamera.getPhotoOptionsAsync(funcMode, optionKeys), new IGetPhotoOptionsCallback() {
            @Override
            public void onGetPhotoOptionsResult(int errorCode, PhotoOptions photoOptions) {
                sLogger.fd("syncPhotoOptions, errorCode: " + errorCode + ", funcMode: " + funcMode);
                if (errorCode == 0) {
                    if (mOptionsSet.getPhotoOptions(funcMode) == null) {
                        mOptionsSet.setPhotoOptions(funcMode, new PhotoOptions());
                    }
                    for (String key : optionKeys) {
                        OptionsHelper.mergePhotoOptions(mOptionsSet.getPhotoOptions(funcMode), photoOptions, key);
                    }
                }
                if (callback != null) {
                    callback.onGetPhotoOptionsResult(errorCode, photoOptions);
                }
            }
        });
    }

    /**
     * Replaces the cached TimelapseOptionsInfo for mode with the camera's object as a whole, not
     * key by key; a failure leaves the old entry.
     */
    protected void syncTimelapseOptions(int mode, IGetTimelapseOptionsCallback callback) {
        GetTimelapseOptions getTimelapseOptions = new GetTimelapseOptions();
        getTimelapseOptions.mode = mode;

        mCallbackMap.put(mInstaCamera.getTimelapseOptionAsync(getTimelapseOptions), new IGetTimelapseOptionsCallback() {
            @Override
            public void onGetTimelapseOptionsResult(int errorCode, TimelapseOptionsInfo info) {
                sLogger.fd("syncTimelapseOptions, errorCode: " + errorCode);
                if (errorCode == 0) {
                    mOptionsSet.setTimelapseOptions(mode, info);
                }
                if (callback != null) {
                    callback.onGetTimelapseOptionsResult(errorCode, info);
                }
            }
        });
    }

    /**
     * Every call is logged and reported to the sync listener, even when the new status equals the
     * old one.
     */
    protected final void changeCameraSyncStatus(CameraSyncStatus newCameraSyncStatus) {
        sLogger.fd("changeCameraSyncStatus, newCameraSyncStatus: [" + newCameraSyncStatus + "], oldCameraSyncStatus: [" + mCameraSyncStatus + "]");
        mCameraSyncStatus = newCameraSyncStatus;
        if (mSyncStatusChangeListener != null) {
            mSyncStatusChangeListener.onSyncStatusChanged(newCameraSyncStatus);
        }
    }

    /**
     * Maps a camera-reported state to local capture state. 0 ends a tracked capture; 1, 2, 7, 9,
     * 11 and 12 are timed types whose capture_time in seconds is scaled to milliseconds, so 12
     * becomes 12000 and the ticker starts there; 3, 4 and 5 set WORKING without a timer. Any other
     * state changes nothing.
     */
    protected void syncCaptureStatus(CameraCaptureStatus cameraStatus) {
        switch (cameraStatus.state) {
        case 0:
            if (mCaptureStatus != CaptureStatus.IDLE) {
                notifyCaptureFinish();
            }
            break;

        case 12:
            // notifyCaptureWorking does not require STARTING, so a capture started on the camera
            // itself is adopted here too, and the type reported by the camera overwrites the one
            // set locally.
            notifyCaptureWorking(CaptureType.INTERVAL_RECORD, cameraStatus.capture_time * 1000, null);
            break;

        case 1:
            notifyCaptureWorking(CaptureType.NORMAL_RECORD, cameraStatus.capture_time * 1000, null);
            break;

        case 9:
            notifyCaptureWorking(CaptureType.HDR_RECORD, cameraStatus.capture_time * 1000, null);
            break;

        case 5:
            notifyCaptureWorking(CaptureType.HDR_CAPTURE, null, null);
            break;

        case 7:
            notifyCaptureWorking(CaptureType.BULLET_TIME, cameraStatus.capture_time * 1000, null);
            break;

        case 2:
            notifyCaptureWorking(CaptureType.TIMELAPSE, cameraStatus.capture_time * 1000, null);
            break;

        case 11:
            notifyCaptureWorking(CaptureType.STATIC_TIMELAPSE, cameraStatus.capture_time * 1000, null);
            break;

        case 3:
            // Interval shooting runs without the ticker, so mCaptureTime becomes -1 for it.
            notifyCaptureWorking(CaptureType.INTERVAL_SHOOTING, null, cameraStatus.capture_time);
            break;

        case 4:
            notifyCaptureWorking(CaptureType.NORMAL_CAPTURE, null, null);
            break;
        }
    }

    /**
     * Starts the live stream only from READY with preview IDLE; otherwise it logs and returns
     * without telling the listener. Both resolutions are turned into VideoParam field by field, so
     * neither may be null even when dualStream is false. Status becomes OPENING right after the
     * request, and the START_LIVE_STREAM reply completes it.
     */
    void openPreviewStream(CameraStreamResolution firstStreamResolution, CameraStreamResolution secStreamResolution,
            int audioCodec, RenderMode renderMode, boolean enableAudio, int previewNum, boolean dualStream, String pushUrl) {
        sLogger.fd("startPreviewStream");
        if (!isReady() || mPreviewStatus != PreviewStatus.IDLE) {
            sLogger.fw("startPreviewStream, but status not match, SyncStatus: " + mCameraSyncStatus + ", PreviewStatus: " + mPreviewStatus);
            return;
        }

        mCameraStreamResolution = firstStreamResolution;
        mAudioCodec = audioCodec;
        mPreviewNum = previewNum;
        mRenderMode = renderMode;

        // The audio source and AudioParam both follow enableAudio; when enabled the stream uses
        // 48000 Hz at 128000 bit/s, and the given codec is set in either case.
        if (enableAudio) {
            mInstaCamera.setAudioSource(AudioSource.AUDIO_CAMERA);
        } else {
            mInstaCamera.setAudioSource(AudioSource.AUDIO_NONE);
        }
        StartStreamingParam streamingParam = new StartStreamingParam();
        streamingParam.setFirstVideoParam(prepareVideoParams(firstStreamResolution));
        streamingParam.setSecVideoParam(prepareVideoParams(secStreamResolution));
        streamingParam.setDualStream(dualStream);

        AudioParam audioParam = new AudioParam();
        audioParam.codec = audioCodec;
        if (enableAudio) {
            audioParam.enable = true;
            audioParam.sampleRate = 48000;
            audioParam.bitrate = 128000;
        } else {
            audioParam.enable = false;
        }
        streamingParam.setAudioParam(audioParam);
        streamingParam.setPreviewNum(previewNum);

        // Every camera type, including the empty default when nothing is cached, ends in the
        // default branch and gets the One2 gyro type.
        String cameraType = getOptions("camera_type", "");
        switch (cameraType) {
            default:
                streamingParam.setGyroType(GyroType.One2);
                break;
        }

        streamingParam.setPreviewNum(previewNum);
        mInstaCamera.previewStream(streamingParam, pushUrl);
        mPreviewStatus = PreviewStatus.OPENING;
        if (mPreviewStatusChangedListener != null) {
            mPreviewStatusChangedListener.onPreviewStatusChanged(mPreviewStatus);
        }
    }

    /**
     * Copies bitrate, fps, width and height from the enum constant and always enables gyro data
     * for the stream.
     */
    private VideoParam prepareVideoParams(CameraStreamResolution cameraStreamResolution) {
        VideoParam videoParam = new VideoParam();
        videoParam.bitrate = cameraStreamResolution.mBitrate;
        videoParam.fps = cameraStreamResolution.mFps;
        videoParam.height = cameraStreamResolution.mHeight;
        videoParam.width = cameraStreamResolution.mWidth;
        videoParam.enableGyro = true;
        return videoParam;
    }

    /**
     * Any non-IDLE preview, OPENING included, is closed and reported as IDLE. Audio codec, preview
     * number and render mode keep their last values; only the resolution is cleared.
     */
    void closePreviewStream() {
        sLogger.fd("closePreviewStream");
        if (mPreviewStatus == PreviewStatus.IDLE) {
            sLogger.fw("closePreviewStream, but status not match, SyncStatus: " + mCameraSyncStatus + ", PreviewStatus: " + mPreviewStatus);
            return;
        }

        mInstaCamera.closePreviewStream();
        mPreviewStatus = PreviewStatus.IDLE;
        mCameraStreamResolution = null;
        if (mPreviewStatusChangedListener != null) {
            mPreviewStatusChangedListener.onPreviewStatusChanged(mPreviewStatus);
        }
    }

    /**
     * Ignored unless READY; destroy detaches by passing null to the driver itself.
     */
    void setPipeline(ICameraPreviewPipeline pipeline) {
        if (!isReady()) {
            return;
        }
        mInstaCamera.setPipeline(pipeline);
    }

    PreviewStatus getPreviewStats() {
        return mPreviewStatus;
    }

    CameraStreamResolution getCameraStreamResolution() {
        return mCameraStreamResolution;
    }

    int getAudioCodec() {
        return mAudioCodec;
    }

    int getPreviewNum() {
        return mPreviewNum;
    }

    RenderMode getRenderMode() {
        return mRenderMode;
    }

    /**
     * Scans the enum for the constant whose mVideoResolutionId equals the cached
     * second_stream_res. Returns null when none matches, which covers an absent key unless some
     * constant uses -1.
     */
    CameraStreamResolution getSecondStreamResolution() {
        int videoResolutionId = getOptions("second_stream_res", -1);
        for (CameraStreamResolution cameraStreamResolution : CameraStreamResolution.values()) {
            if (cameraStreamResolution.mVideoResolutionId == videoResolutionId) {
                return cameraStreamResolution;
            }
        }
        return null;
    }

    /**
     * Every start method follows this shape: refuse unless READY and idle, send the driver
     * request, then mark STARTING. The listener thus sees STARTING as soon as the request is sent;
     * WORKING and IDLE follow only from driver notifications or destroy.
     */
    void startNormalCapture(int funcMode, byte[] extraMetaData) {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startNormalCapture, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startNormalCapture");

        TakePicture takePicture = new TakePicture();
        takePicture.mode = funcMode;
        takePicture.extra_metadata = extraMetaData;
        mInstaCamera.tackPicture(takePicture);
        notifyCaptureStarting(CaptureType.NORMAL_CAPTURE);
    }

    boolean isNormalCapturing() {
        return isCameraWorking() && mCaptureType == CaptureType.NORMAL_CAPTURE;
    }

    /**
     * HDR stills send picture mode 1 with the caller's AEB bias values; the still-image listener
     * then collects one path per bracketed image.
     */
    void startHDRCapture(int[] aebParams, byte[] extraMetadata) {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startHDRCapture, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startHDRCapture");

        TakePicture takePicture = new TakePicture();
        takePicture.mode = 1;
        takePicture.aeb_ev_bias = aebParams;
        takePicture.extra_metadata = extraMetadata;
        mInstaCamera.tackPicture(takePicture);
        notifyCaptureStarting(CaptureType.HDR_CAPTURE);
    }

    boolean isHDRCapturing() {
        return isCameraWorking() && mCaptureType == CaptureType.HDR_CAPTURE;
    }

    /**
     * Same picture mode 1 as HDR with a fixed nine-value bias array, but tracked as NIGHT_SCENE.
     * The still-image listener ignores NIGHT_SCENE, so this capture has to end through another
     * notification or destroy.
     */
    void startNightScene(byte[] extraMetadata) {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startNightScene, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startNightScene");

        TakePicture takePicture = new TakePicture();
        takePicture.mode = 1;
        takePicture.aeb_ev_bias = new int[] { -2, -1, -1, -1, -1, -1, -1, -1, -1 };
        takePicture.extra_metadata = extraMetadata;
        mInstaCamera.tackPicture(takePicture);
        notifyCaptureStarting(CaptureType.NIGHT_SCENE);
    }

    boolean isNightSceneCapturing() {
        return isCameraWorking() && mCaptureType == CaptureType.NIGHT_SCENE;
    }

    /**
     * The four timelapse-style captures differ only in the mode they send: 1 TIMELAPSE, 2
     * INTERVAL_SHOOTING, 3 STATIC_TIMELAPSE and 4 INTERVAL_RECORD; each stop method sends the same
     * mode as its start.
     */
    void startIntervalShooting(byte[] extrametadata) {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startIntervalShooting, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startIntervalShooting");

        StartTimelapse startTimelapse = new StartTimelapse();
        startTimelapse.mode = 2;
        startTimelapse.extraData = extrametadata;
        mInstaCamera.startTimelapse(startTimelapse);
        notifyCaptureStarting(CaptureType.INTERVAL_SHOOTING);
    }

    /**
     * Every stop method requires its own capture type to be active, that is STARTING, WORKING or
     * STOPPING, so stopping a different type is a logged no-op. Status becomes STOPPING and the
     * ticker halts at once; IDLE comes only with the finish notification.
     */
    void stopIntervalShooting() {
        if (!isIntervalShooting()) {
            sLogger.fw("stopIntervalShooting, but is not interval shooting now");
            return;
        }

        sLogger.fd("stopIntervalShooting");

        StopTimelapse timelapse = new StopTimelapse();
        timelapse.mode = 2;
        mInstaCamera.stopTimelapse(timelapse);
        notifyCaptureStopping();
    }

    boolean isIntervalShooting() {
        return isCameraWorking() && mCaptureType == CaptureType.INTERVAL_SHOOTING;
    }

    /**
     * Record start passes fixed arguments to startRecord; metadata for a normal recording goes
     * with the stop request instead.
     */
    void startNormalRecord() {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startNormalRecord, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startNormalRecord");

        mInstaCamera.startRecord(true, false, null);
        notifyCaptureStarting(CaptureType.NORMAL_RECORD);
    }

    /**
     * extraMetaData travels with the stop request, so it can describe the whole recording.
     */
    void stopNormalRecord(byte[] extraMetaData) {
        if (!isNormalRecording()) {
            sLogger.fw("stopNormalRecord, but is not normal record now");
            return;
        }

        sLogger.fd("stopNormalRecord");

        mInstaCamera.stopRecord(extraMetaData);
        notifyCaptureStopping();
    }

    boolean isNormalRecording() {
        return isCameraWorking() && mCaptureType == CaptureType.NORMAL_RECORD;
    }

    /**
     * HDR video uses the driver's HDR capture pair and is tracked as HDR_RECORD, separate from the
     * HDR still capture.
     */
    void startHDRRecord() {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startHDRRecord, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startHDRRecord");

        mInstaCamera.startHdrCapture();
        notifyCaptureStarting(CaptureType.HDR_RECORD);
    }

    void stopHDRRecord(byte[] extraMetadata) {
        if (!isHDRRecording()) {
            sLogger.fw("stopHDRRecord, but is not hdr record now");
            return;
        }

        sLogger.fd("stopHDRRecord");

        mInstaCamera.stopHdrCapture(extraMetadata);
        notifyCaptureStopping();
    }

    boolean isHDRRecording() {
        return isCameraWorking() && mCaptureType == CaptureType.HDR_RECORD;
    }

    /**
     * Bullet time takes no metadata at start; stopBulletTime sends it.
     */
    void startBulletTime() {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startBulletTime, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startBulletTime");

        mInstaCamera.startBulletTime();
        notifyCaptureStarting(CaptureType.BULLET_TIME);
    }

    void stopBulletTime(byte[] extraMetadata) {
        if (!isBulletTimeRecording()) {
            sLogger.fw("stopBulletTime, but is not bullet time record now");
            return;
        }

        sLogger.fd("stopBulletTime");

        mInstaCamera.stopBulletTime(extraMetadata);
        notifyCaptureStopping();
    }

    boolean isBulletTimeRecording() {
        return isCameraWorking() && mCaptureType == CaptureType.BULLET_TIME;
    }

    /**
     * Interval recording is the one timelapse-style capture whose metadata goes with the start
     * request; its stop sends none.
     */
    void startIntervalRecord(byte[] extraMetaData) {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startIntervalRecord, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startIntervalRecord");

        StartTimelapse startTimelapse = new StartTimelapse();
        startTimelapse.mode = 4;
        startTimelapse.extraData = extraMetaData;
        mInstaCamera.startTimelapse(startTimelapse);
        notifyCaptureStarting(CaptureType.INTERVAL_RECORD);
    }

    void stopIntervalRecord() {
        if (!isIntervalRecording()) {
            sLogger.fw("stopIntervalRecord, but is not interval record now");
            return;
        }

        sLogger.fd("stopIntervalRecord");

        StopTimelapse stopTimelapse = new StopTimelapse();
        stopTimelapse.mode = 4;
        mInstaCamera.stopTimelapse(stopTimelapse);
        notifyCaptureStopping();
    }

    boolean isIntervalRecording() {
        return isCameraWorking() && mCaptureType == CaptureType.INTERVAL_RECORD;
    }

    /**
     * Timelapse sends no metadata at start; stopTimelapse attaches it to the stop request.
     */
    void startTimelapse() {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startTimelapse, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startTimelapse");

        StartTimelapse startTimelapse = new StartTimelapse();
        startTimelapse.mode = 1;
        mInstaCamera.startTimelapse(startTimelapse);
        notifyCaptureStarting(CaptureType.TIMELAPSE);
    }

    void stopTimelapse(byte[] extraMetaData) {
        if (!isTimelapseRecording()) {
            sLogger.fw("stopTimelapse, but is not timelapse now");
            return;
        }

        sLogger.fd("stopTimelapse");

        StopTimelapse stopTimelapse = new StopTimelapse();
        stopTimelapse.mode = 1;
        stopTimelapse.extraData = extraMetaData;
        mInstaCamera.stopTimelapse(stopTimelapse);
        notifyCaptureStopping();
    }

    boolean isTimelapseRecording() {
        return isCameraWorking() && mCaptureType == CaptureType.TIMELAPSE;
    }

    /**
     * Static timelapse follows the same start-bare, stop-with-metadata split as timelapse, with
     * mode 3.
     */
    void startStaticTimelapse() {
        if (!isReady() || isCameraWorking()) {
            sLogger.fw("startStaticTimelapse, but status not match, SyncStatus: " + mCameraSyncStatus + ", captureStatus: " + mCaptureStatus);
            return;
        }

        sLogger.fd("startStaticTimelapse");

        StartTimelapse startTimelapse = new StartTimelapse();
        startTimelapse.mode = 3;
        mInstaCamera.startTimelapse(startTimelapse);
        notifyCaptureStarting(CaptureType.STATIC_TIMELAPSE);
    }

    void stopStaticTimelapse(byte[] extraMetaData) {
        if (!isStaticTimelapseRecording()) {
            sLogger.fw("stopStaticTimelapse, but is not static timelapse now");
            return;
        }

        sLogger.fd("stopStaticTimelapse");

        StopTimelapse stopTimelapse = new StopTimelapse();
        stopTimelapse.mode = 3;
        stopTimelapse.extraData = extraMetaData;
        mInstaCamera.stopTimelapse(stopTimelapse);
        notifyCaptureStopping();
    }

    boolean isStaticTimelapseRecording() {
        return isCameraWorking() && mCaptureType == CaptureType.STATIC_TIMELAPSE;
    }

    /**
     * Clears the previous result so paths and an error from an earlier capture cannot reach this
     * one's finish. The listener gets null paths and error for every status except the final IDLE.
     */
    private void notifyCaptureStarting(CaptureType captureType) {
        sLogger.fd("notifyCaptureStarting, captureType: " + captureType);
        mCaptureType = captureType;
        mCaptureStatus = CaptureStatus.STARTING;
        mLastWorkFilePaths = null;
        mLastWorkErrorCode = null;
        if (mCaptureStatusChangeListener != null) {
            mCaptureStatusChangeListener.onCaptureStatusChanged(mCaptureType, mCaptureStatus, null, null);
        }
    }

    /**
     * captureTime is in milliseconds: a value seeds mCaptureTime and starts the ticker from it, so
     * 0 from the record listener counts up from zero; null sets -1 and starts no ticker.
     */
    private void notifyCaptureWorking(CaptureType captureType, Integer captureTime, Integer intervalTime) {
        sLogger.fd("notifyCaptureWorking, captureType: " + captureType);
        mCaptureType = captureType;
        mCaptureStatus = CaptureStatus.WORKING;
        if (captureTime != null) {
            mCaptureTime = captureTime;
            startCountCaptureCount();
        } else {
            mCaptureTime = -1;
        }
        if (mCaptureStatusChangeListener != null) {
            mCaptureStatusChangeListener.onCaptureStatusChanged(mCaptureType, mCaptureStatus, null, null);
        }
    }

    /**
     * mCaptureTime is left as is, so getCaptureTime keeps the last counted value until the finish
     * resets it to -1.
     */
    private void notifyCaptureStopping() {
        sLogger.fd("notifyCaptureStopping, captureType: " + mCaptureType);
        mCaptureStatus = CaptureStatus.STOPPING;
        stopCountCaptureCount();
        if (mCaptureStatusChangeListener != null) {
            mCaptureStatusChangeListener.onCaptureStatusChanged(mCaptureType, mCaptureStatus, null, null);
        }
    }

    /**
     * The listener is told only on a real change from non-IDLE to IDLE, with the stored paths and
     * error; the reset below runs in any case, so a repeated finish adds no second callback.
     */
    private void notifyCaptureFinish() {
        sLogger.fd("notifyCaptureFinish, captureType: " + mCaptureType);

        if (mCaptureStatus != CaptureStatus.IDLE) {
            mCaptureStatus = CaptureStatus.IDLE;
            if (mCaptureStatusChangeListener != null) {
                mCaptureStatusChangeListener.onCaptureStatusChanged(mCaptureType, mCaptureStatus, mLastWorkFilePaths, mLastWorkErrorCode);
            }
        }

        // Reset after the listener call, which still needed these values.
        mCaptureType = CaptureType.IDLE;
        mLastWorkFilePaths = null;
        mLastWorkErrorCode = null;
        mCaptureTime = -1;
        stopCountCaptureCount();
    }

    /**
     * The first tick comes 250 ms after the start; each tick reposts the next.
     */
    private void startCountCaptureCount() {
        mLastCountCaptureTime = System.currentTimeMillis();
        mMainHandler.postDelayed(mCountCaptureTimeRunnable, 250);
    }

    private void stopCountCaptureCount() {
        mMainHandler.removeCallbacks(mCountCaptureTimeRunnable);
        mLastCountCaptureTime = -1;
    }

    /**
     * Adds real elapsed time rather than a fixed 250, so a delayed tick still counts correctly:
     * starting at 12000 with a tick 260 ms later, the listener sees 12260. It reposts itself until
     * stopCountCaptureCount removes it.
     */
    private Runnable mCountCaptureTimeRunnable = new Runnable() {
        @Override
        public void run() {
            long curTime = System.currentTimeMillis();
            mCaptureTime += (curTime - mLastCountCaptureTime);
            mLastCountCaptureTime = curTime;
            if (mCaptureStatusChangeListener != null) {
                mCaptureStatusChangeListener.onCaptureTimeChanged(mCaptureTime);
            }
            mMainHandler.postDelayed(this, 250);
        }
    };

    /**
     * The cached object is cast to int, so it must be an Integer; -1 when there is no option set
     * or no value for the key.
     */
    protected int getStorageCardState() {
        if (mOptionsSet == null) {
            return -1;
        }
        if (mOptionsSet.getOptionsMap().get("storage_state-card_state") != null) {
            return (int) mOptionsSet.getOptionsMap().get("storage_state-card_state");
        } else {
            return -1;
        }
    }

    /**
     * The cached object must be a Long for this cast; -1 when the set or the key is missing.
     */
    protected long getStorageTotalSpace() {
        if (mOptionsSet == null) {
            return -1;
        }
        if (mOptionsSet.getOptionsMap().get("storage_state-total_space") != null) {
            return (long) mOptionsSet.getOptionsMap().get("storage_state-total_space");
        } else {
            return -1;
        }
    }

    protected long getStorageFreeSpace() {
        if (mOptionsSet == null) {
            return -1;
        }
        if (mOptionsSet.getOptionsMap().get("storage_state-free_space") != null) {
            return (long) mOptionsSet.getOptionsMap().get("storage_state-free_space");
        } else {
            return -1;
        }
    }

    /**
     * 0 when unknown; the unchecked cast in getOptions expects an Integer here.
     */
    protected int getBatteryLevel() {
        return getOptions("battery_status-battery_level", 0);
    }

    /**
     * True only when power_type is exactly 1; an unknown value reads as not charging.
     */
    protected boolean isCharging() {
        return getOptions("battery_status-power_type", 0) == 1;
    }

    /**
     * Sent without a callback and without touching the cache. The zone offset goes in seconds and
     * ignores daylight saving: a raw offset of 28800000 ms becomes 28800.
     */
    protected void setLocalTime(long localTime, TimeZone timeZone) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        Options options = new Options();
        options.setLocalTime(localTime);
        options.setTimezoneSecodeFromGMT(timeZone.getRawOffset() / 1000);
        mInstaCamera.setOptionAsync(options);
    }

    protected long getActiveTime() {
        // the cached value may be an Integer or a Long
        return this.<Number>getOptions("activate_time", -1).longValue();
    }

    /**
     * Cached option setters share one pattern: skip when IDLE, remember the cached value, write
     * the new one, send it, and restore the remembered value if the camera rejects it. The cache
     * thus shows the new value before the camera confirms it, and a -14014 from destroy also
     * counts as a rejection.
     */
    protected void setActiveTime(long activeTime) {
        if (mCameraSyncStatus ==
                CameraSyncStatus.IDLE) {
            return;
        }

        // Read before the write below so the rollback has the old value; when nothing was cached
        // this is -1, and -1 is what a rollback would store.
        long oldTime = getActiveTime();
        mOptionsSet.getOptionsMap().put("activate_time", activeTime);
        Options options = new Options();
        options.setActiveTime(activeTime);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setActiveTime failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("activate_time", oldTime);
                    }
                }
            }
        });
    }

    /**
     * Sent without caching or a callback; there is no cached value to update or restore, and a
     * SET_OPTIONS reply for it finds no callback.
     */
    protected void setAdoptionSystem(int system) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        Options options = new Options();
        options.setAdoptionSystem(system);

        mInstaCamera.setOptionAsync(options);
    }

    /**
     * Cached under pressoptions-tripleclick; -1 when unknown.
     */
    protected int getTripleClickMode() {
        return getOptions("pressoptions-tripleclick", -1);
    }

    protected void setTripleClickMode(int mode) {
        if (mCameraSyncStatus ==
                CameraSyncStatus.IDLE) {
            return;
        }

        int oldMode = getTripleClickMode();
        mOptionsSet.getOptionsMap().put("pressoptions-tripleclick", mode);
        Options options = new Options();
        options.setTripleint(mode);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setTripleClickMode failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("pressoptions-tripleclick", oldMode);
                    }
                }
            }
        });
    }

    protected boolean isMute() {
        return getOptions("mute", false);
    }

    protected void setMute(boolean mute) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }

        boolean oldMute = isMute();
        mOptionsSet.getOptionsMap().put("mute", mute);
        Options options = new Options();
        options.setMute(mute);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setMute failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("mute", oldMute);
                    }
                }
            }
        });
    }

    protected String getCameraType() {
        return getOptions("camera_type", "");
    }

    /**
     * Reads the cached serial_number key rather than mCameraSerial, with an empty string when the
     * key is absent.
     */
    protected String getSerial() {
        return getOptions("serial_number", "");
    }

    /**
     * null when unset, unlike the string getters above that default to an empty string.
     */
    protected String getMediaOffset() {
        return getOptions("media_offset", null);
    }

    protected void setMediaOffset(String mediaOffset) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }

        String oldMediaOffset = getMediaOffset();
        mOptionsSet.getOptionsMap().put("media_offset", mediaOffset);
        Options options = new Options();
        options.setMediaOffset(mediaOffset);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setMediaOffset failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("media_offset", oldMediaOffset);
                    }
                }
            }
        });
    }

    protected String getOriginalOffset() {
        return getOptions("origin_offset", null);
    }

    protected void setOriginalOffset(String originalOffset) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }

        String oldOriginalOffset = getOriginalOffset();
        mOptionsSet.getOptionsMap().put("origin_offset", originalOffset);
        Options options = new Options();
        options.setOriginOffset(originalOffset);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setOriginalOffset failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("origin_offset", oldOriginalOffset);
                    }
                }
            }
        });
    }

    protected void setWifiChannelCountry(String country) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }

        String oldCountry = getOptions("wifi_channel_country", "");
        mOptionsSet.getOptionsMap().put("wifi_channel_country", country);
        Options options = new Options();
        options.setWifiChannelCounty(country);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setWifiChannelCountry failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("wifi_channel_country", oldCountry);
                    }
                }
            }
        });
    }

    protected void setAuthorizationID(String authorizationId) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }

        String oldAuthorizationId = getOptions("authorization_id", "");
        mOptionsSet.getOptionsMap().put("authorization_id", authorizationId);
        Options options = new Options();
        options.setAuthorizationID(authorizationId);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setAuthorizationID failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("authorization_id", oldAuthorizationId);
                    }
                }
            }
        });
    }

    /**
     * Built from three separate keys, each defaulting to 0, so an empty cache yields fps 0 with a
     * 0 by 0 size.
     */
    protected VideoResolution getVideoResolution() {
        int videoFps = getOptions("video_resolution-fps", 0);
        int videoWidth = getOptions("video_resolution-width", 0);
        int videoHeight = getOptions("video_resolution-height", 0);
        return new VideoResolution(videoFps, videoWidth, videoHeight);
    }

    /**
     * All three keys are written together and, on a rejection, restored together from the snapshot
     * taken before the write.
     */
    protected void setVideoResolution(VideoResolution videoResolution) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }

        VideoResolution oldVideoResolution = getVideoResolution();
        mOptionsSet.getOptionsMap().put("video_resolution-fps", videoResolution.mFps);
        mOptionsSet.getOptionsMap().put("video_resolution-width", videoResolution.mWidth);
        mOptionsSet.getOptionsMap().put("video_resolution-height", videoResolution.mHeight);
        Options options = new Options();
        options.setVideoResolution(videoResolution.mFps, videoResolution.mWidth, videoResolution.mHeight);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setVideoResolution failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("video_resolution-fps", oldVideoResolution.mFps);
                        mOptionsSet.getOptionsMap().put("video_resolution-width", oldVideoResolution.mWidth);
                        mOptionsSet.getOptionsMap().put("video_resolution-height", oldVideoResolution.mHeight);
                    }
                }
            }
        });
    }

    /**
     * -1 when no sub mode is cached; getSubPhotoMode below uses the same default.
     */
    protected int getSubVideoMode() {
        return getOptions("video_sub_mode", -1);
    }

    protected void setSubVideoMode(int subMode) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }

        int oldSubVideoMode = getSubVideoMode();
        mOptionsSet.getOptionsMap().put("video_sub_mode", subMode);
        Options options = new Options();
        options.setSubVideoMode(subMode);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setSubVideoMode failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("video_sub_mode", oldSubVideoMode);
                    }
                }
            }
        });
    }

    protected int getSubPhotoMode() {
        return getOptions("photo_sub_mode", -1);
    }

    protected void setSubPhotoMode(int subMode) {
        if (mCameraSyncStatus == CameraSyncStatus.IDLE) {
            return;
        }

        int oldSubPhotoMode = getSubPhotoMode();
        mOptionsSet.getOptionsMap().put("photo_sub_mode", subMode);
        Options options = new Options();
        options.setSubPhotoMode(subMode);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setSubPhotoMode failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("photo_sub_mode", oldSubPhotoMode);
                    }
                }
            }
        });
    }

    /**
     * Returns the cached value for key cast to the caller's type, or defaultValue when there is no
     * set or no value. The cast is unchecked: a stored type that differs from the target, such as
     * a Long read as int, throws ClassCastException at the caller, not here.
     */
    private <T> T getOptions(String key, T defaultValue) {
        if (mOptionsSet == null) {
            return defaultValue;
        }
        Map optionsMap = mOptionsSet.getOptionsMap();
        if (optionsMap.get(key) != null) {
            return (T) optionsMap.get(key);
        }
        return defaultValue;
    }

    /**
     * Requests a scan for peripheral type 1 and arms a 5 s timeout. A discovery notification or a
     * failed scan reply cancels it; otherwise the listener gets -14048 with no peripherals.
     */
    protected void scanBleRemoteController() {
        if (!isReady()) {
            return;
        }
        ScanBTPeripheral scanBT = new ScanBTPeripheral();
        scanBT.peripheral_type = 1;
        mInstaCamera.scanBT(scanBT);
        mMainHandler.postDelayed(mScanBleRemoteControllerTimeoutRunnable, 5 * 1000);
    }

    private Runnable mScanBleRemoteControllerTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBleRemoteControllerListener != null) {
                mBleRemoteControllerListener.onScanResult(-14048, null);
            }
        }
    };

    /**
     * Arms a 19 s timeout that the connected notification cancels; if it fires, the listener gets
     * -14049 and a null peripheral.
     */
    protected void connectBleRemoteControl(BTPeripheral btPeripheral) {
        if (!isReady()) {
            return;
        }
        ConnectToBTPeripheral connectToBTPeripheral = new ConnectToBTPeripheral();
        connectToBTPeripheral.peripheral = btPeripheral;
        mInstaCamera.connectBT(connectToBTPeripheral);
        mMainHandler.postDelayed(mConnectBleRemoteControllerTimeoutRunnable, 19 * 1000);
    }

    private Runnable mConnectBleRemoteControllerTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBleRemoteControllerListener != null) {
                mBleRemoteControllerListener.onConnect(-14049, null);
            }
        }
    };

    /**
     * No timeout is armed; the disconnected notification reports the result to the listener.
     */
    protected void disconnectBle(BTPeripheral btPeripheral) {
        if (!isReady()) {
            return;
        }

        DisconnectBTPeripheral disctBT = new DisconnectBTPeripheral();
        disctBT.peripheral = btPeripheral;
        mInstaCamera.disConnectBT(disctBT);
    }

    /**
     * Refreshed on each connected notification, before onConnect is called.
     */
    protected int getBleRemoteType() {
        return getOptions("bt_remote_type", -1);
    }

    protected String getBleRemoteVersion() {
        return getOptions("bt_remote_version", null);
    }

    /**
     * Gated on isReady instead of the not-IDLE check of the other option setters; otherwise the
     * same write-first, restore-on-rejection pattern.
     */
    protected void setBleRemoteVersion(String version) {
        if (!isReady()) {
            return;
        }

        String oldVersion = getBleRemoteVersion();
        mOptionsSet.getOptionsMap().put("bt_remote_version", version);
        Options options = new Options();
        options.setRemoteVersion(version);
        mCallbackMap.put(mInstaCamera.setOptionAsync(options), new ISetOptionsCallback() {
            @Override
            public void onSetOptionsResult(int errorCode) {
                if (errorCode != 0) {
                    sLogger.fw("setBleRemoteVersion failed, errorCode: " + errorCode);
                    if (mOptionsSet != null) {
                        mOptionsSet.getOptionsMap().put("bt_remote_version", oldVersion);
                    }
                }
            }
        });
    }

    void setBleRemoteControllerListener(IBleRemoteControllerListener listener) {
        mBleRemoteControllerListener = listener;
    }

    /**
     * Not gated on READY. The request carries the ID from
     * FrameworksSystemUtils.getCustomizedDeviceID, and the reply comes back as
     * CHECK_AUTHORIZATION.
     */
    protected void checkAuthorization(ICheckAuthorizationCallback callback) {
        CheckAuthorization req = new CheckAuthorization();
        req.uniqueId = FrameworksSystemUtils.getCustomizedDeviceID();
        mCallbackMap.put(mInstaCamera.checkAuthorization(req), callback);
    }

    /**
     * Requests gyro calibration with a count of 100. When not READY nothing is sent and callback
     * is never called.
     */
    protected void calibrateGyro(ICalibrateGyroCallback callback) {
        if (!isReady()) {
            return;
        }
        CalibrateGyro req = new CalibrateGyro();
        req.gyro_count = 100;
        mCallbackMap.put(mInstaCamera.calibrateGyro(req), callback);
    }

    /**
     * Like calibrateGyro, silently ignored unless READY; the reply arrives as ERASE_SD_CARD.
     */
    protected void formatStorage(IFormatStorageCallback callback) {
        if (!isReady()) {
            return;
        }
        mCallbackMap.put(mInstaCamera.ersaSDcard(), callback);
    }

    /**
     * Opens a transaction; clearing the three buffers discards any earlier uncommitted one. Only
     * setters that test mIsTransaction buffer, while the cached-option setters such as setMute
     * still send at once.
     */
    protected void beginOptionsTransaction() {
        if (!isReady()) {
            return;
        }

        mIsTransaction = true;

        mTransactionOptions = null;
        mTransactionPhotoOptionsMap.clear();
        mTransactionTimelapseOptionsMap.clear();
    }

    /**
     * Sends one request for the general options if any, one per buffered funcMode and one per
     * buffered timelapse mode, then closes the transaction without waiting for replies. Cached
     * values are not restored on failure; instead onCommitTransactionFail runs for the first
     * failure that arrives while READY.
     */
    protected void commitOptionsTransaction() {
        if (!isReady() || !mIsTransaction) {
            return;
        }

        // A one-element array lets the anonymous callbacks share and flip one flag. It is created
        // per commit, so if two photo modes both fail the hook still runs once for that commit.
        final boolean[] transactionCommitFailReported = new boolean[1];

        if (mTransactionOptions != null) {
            mCallbackMap.put(mInstaCamera.setOptionAsync(mTransactionOptions), new ISetOptionsCallback() {
                @Override
                public void onSetOptionsResult(int errorCode) {
                    sLogger.fd("set transaction options result, errorCode: " + errorCode);
                    if (errorCode != 0
                            && isReady()
                            && !transactionCommitFailReported[0]) {
                        transactionCommitFailReported[0] = true;
                        onCommitTransactionFail();
                    }
                }
            });
        }

        for (final Integer funcMode : mTransactionPhotoOptionsMap.keySet()) {
            PhotoOptions photoOptions = mTransactionPhotoOptionsMap.get(funcMode);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    sLogger.fd("set transaction photo options result, errorCode: " + errorCode + ", funcMode: " + funcMode);
                    if (errorCode != 0
                            && isReady()
                            && !transactionCommitFailReported[0]) {
                        transactionCommitFailReported[0] = true;
                        onCommitTransactionFail();
                    }
                }
            });
        }

        for (final Integer timelapseMode : mTransactionTimelapseOptionsMap.keySet()) {
            TimelapseOptionsInfo info = mTransactionTimelapseOptionsMap.get(timelapseMode);
            SetTimelapseOptions timelapseOptions = new SetTimelapseOptions();
            timelapseOptions.mode = timelapseMode;
            timelapseOptions.timelapse_options = info;
            mCallbackMap.put(mInstaCamera.setTimelapseOptionsASync(timelapseOptions), new ISetTimelapseOptionsCallback() {
                @Override
                public void onSetTimelapseOptionsResult(int errorCode) {
                    sLogger.fd("set transaction timelapse options result, errorCode: " + errorCode + ", timelapseMode: " + timelapseMode);
                    if (errorCode != 0
                            && isReady()
                            && !transactionCommitFailReported[0]) {
                        transactionCommitFailReported[0] = true;
                        onCommitTransactionFail();
                    }
                }
            });
        }

        // Clearing the maps drops only this controller's references; the request objects were
        // already passed to the driver.
        mIsTransaction = false;

        mTransactionOptions = null;
        mTransactionPhotoOptionsMap.clear();
        mTransactionTimelapseOptionsMap.clear();
    }

    private Options getTransactionOptions() {
        if (mTransactionOptions == null) {
            mTransactionOptions = new Options();
        }
        return mTransactionOptions;
    }

    /**
     * Returns the buffer for funcMode, creating and storing an empty one on first use, so several
     * setters in one transaction collect into a single request per funcMode.
     */
    private PhotoOptions getTransactionPhotoOptions(int funcMode) {
        PhotoOptions photoOptions = mTransactionPhotoOptionsMap.get(funcMode);
        if (photoOptions == null) {
            photoOptions = new PhotoOptions();
            mTransactionPhotoOptionsMap.put(funcMode, photoOptions);
        }
        return photoOptions;
    }

    /**
     * Same lazy creation per timelapse mode.
     */
    private TimelapseOptionsInfo getTransactionTimelapseOptions(int mode) {
        TimelapseOptionsInfo timelapseOptionsInfo = mTransactionTimelapseOptionsMap.get(mode);
        if (timelapseOptionsInfo == null) {
            timelapseOptionsInfo = new TimelapseOptionsInfo();
            mTransactionTimelapseOptionsMap.put(mode, timelapseOptionsInfo);
        }
        return timelapseOptionsInfo;
    }

    /**
     * Converts the cached info to TimelapseParams from duration, lapse time and acceleration; (0,
     * 0, 0) when there is no set or no entry for mode.
     */
    protected TimelapseParams getTimelapseParams(int mode) {
        if (mOptionsSet == null) {
            return new TimelapseParams(0, 0, 0);
        }
        TimelapseOptionsInfo timelapseOptions = mOptionsSet.getTimelapseOptions(mode);
        if (timelapseOptions != null) {
            return new TimelapseParams(timelapseOptions.durationS, timelapseOptions.lapseTimeMs, timelapseOptions.accelerateFequency);
        }
        return new TimelapseParams(0, 0, 0);
    }

    /**
     * Gated on a loaded option set rather than READY. In a transaction the buffer object itself is
     * stored in the cache, so later edits to that buffer also show in the cache. Otherwise a fresh
     * object replaces the cached one and the previous object is put back if the camera rejects it.
     */
    protected void setTimelapseParams(int mode, TimelapseParams timelapseParams) {
        if (mOptionsSet == null) {
            return;
        }

        if (mIsTransaction) {
            TimelapseOptionsInfo infoForTransaction = getTransactionTimelapseOptions(mode);
            infoForTransaction.accelerateFequency = timelapseParams.mAccelerateFequency;
            infoForTransaction.durationS = timelapseParams.mDurationS;
            infoForTransaction.lapseTimeMs = timelapseParams.mIntervalMs;

            mOptionsSet.setTimelapseOptions(mode, infoForTransaction);
        } else {
            // null when this mode was never synced; a rejection then puts null back.
            TimelapseOptionsInfo oldInfo = mOptionsSet.getTimelapseOptions(mode);

            TimelapseOptionsInfo info = new TimelapseOptionsInfo();
            info.accelerateFequency = timelapseParams.mAccelerateFequency;
            info.durationS = timelapseParams.mDurationS;
            info.lapseTimeMs = timelapseParams.mIntervalMs;
            mOptionsSet.setTimelapseOptions(mode, info);

            SetTimelapseOptions timelapseOptions = new SetTimelapseOptions();
            timelapseOptions.mode = mode;
            timelapseOptions.timelapse_options = info;
            mCallbackMap.put(mInstaCamera.setTimelapseOptionsASync(timelapseOptions), new ISetTimelapseOptionsCallback() {
                @Override
                public void onSetTimelapseOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.fw("setTimelapseParams fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.setTimelapseOptions(mode, oldInfo);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the video or still exposure program for funcMode; -1 when no set or no PhotoOptions is
     * cached.
     */
    protected int getExposureMode(int funcMode, boolean isForVideo) {
        if (mOptionsSet == null) {
            return -1;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                if (isForVideo) {
                    return mOptionsSet.getPhotoOptions(funcMode).getVideoExposureOptionProgram();
                } else {
                    return mOptionsSet.getPhotoOptions(funcMode).getStillExposureOptionProgram();
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Video or still ISO; 0 when nothing is cached.
     */
    protected int getISO(int funcMode, boolean isForVideo) {
        if (mOptionsSet == null) {
            return 0;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                if (isForVideo) {
                    return mOptionsSet.getPhotoOptions(funcMode).getVideoExposureOptionISO();
                } else {
                    return mOptionsSet.getPhotoOptions(funcMode).getStillExposureOptionISO();
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Video or still shutter; 0 when nothing is cached.
     */
    protected double getShutter(int funcMode, boolean isForVideo) {
        if (mOptionsSet == null) {
            return 0;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                if (isForVideo) {
                    return mOptionsSet.getPhotoOptions(funcMode).getVideoExposureOptionShutter();
                } else {
                    return mOptionsSet.getPhotoOptions(funcMode).getStillExposureOptionShutter();
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * For video only the video exposure changes; for stills the same mode, ISO and shutter go to
     * both the video and the still exposure, in the cache, the buffer and the request alike. The
     * old values are read before the cache write so a rejection can restore them, and a cached
     * PhotoOptions for funcMode must already exist.
     */
    protected void setExposureOptions(int funcMode, int exposureMode, int iso, double shutter, boolean isForVideo) {
        if (!isReady()) {
            return;
        }

        int oldExposureMode = getExposureMode(funcMode, isForVideo);
        int oldISO = getISO(funcMode, isForVideo);
        double oldShutter = getShutter(funcMode, isForVideo);

        if (isForVideo) {
            mOptionsSet.getPhotoOptions(funcMode).setVideoExposureOption(exposureMode, iso, shutter);
        } else {
            mOptionsSet.getPhotoOptions(funcMode).setVideoExposureOption(exposureMode, iso, shutter);
            mOptionsSet.getPhotoOptions(funcMode).setStillExposureOption(exposureMode, iso, shutter);
        }

        // No rollback is registered here; a commit failure is reported through
        // onCommitTransactionFail instead.
        if (mIsTransaction) {
            PhotoOptions transactionPhotoOptions = getTransactionPhotoOptions(funcMode);
            if (isForVideo) {
                transactionPhotoOptions.setVideoExposureOption(exposureMode, iso, shutter);
            } else {
                transactionPhotoOptions.setVideoExposureOption(exposureMode, iso, shutter);
                transactionPhotoOptions.setStillExposureOption(exposureMode, iso, shutter);
            }
        } else {
            // The request object is new and carries only the exposure fields set by this method.
            PhotoOptions newPhotoOptions = new PhotoOptions();
            if (isForVideo) {
                newPhotoOptions.setVideoExposureOption(exposureMode, iso, shutter);
            } else {
                newPhotoOptions.setVideoExposureOption(exposureMode, iso, shutter);
                newPhotoOptions.setStillExposureOption(exposureMode, iso, shutter);
            }
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, newPhotoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.fw("setExposureOptions fail, errorCode: " + errorCode);
                        if (isForVideo) {
                            mOptionsSet.getPhotoOptions(funcMode).setVideoExposureOption(oldExposureMode, oldISO, oldShutter);
                        } else {
                            mOptionsSet.getPhotoOptions(funcMode).setVideoExposureOption(oldExposureMode, oldISO, oldShutter);
                            mOptionsSet.getPhotoOptions(funcMode).setStillExposureOption(oldExposureMode, oldISO, oldShutter);
                        }
                    }
                }
            });
        }
    }

    /**
     * Exposure bias for funcMode; -1 when nothing is cached.
     */
    protected int getExposureEV(int funcMode) {
        if (mOptionsSet == null) {
            return -1;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getExposureBias();
            } else {
                return -1;
            }
        }
    }

    /**
     * Same optimistic pattern for exposure bias: the old value is kept as a final Integer for the
     * callback and unboxed again on rollback.
     */
    protected void setExposureEV(int funcMode, int ev) {
        if (!isReady()) {
            return;
        }

        final Integer oldEV = getExposureEV(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setExposureBias(ev);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setExposureBias(ev);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setExposureBias(ev);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.fw("setExposureEV fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setExposureBias(oldEV);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the video ISO top limit, the only ISO limit this class caches; -1 when unknown.
     */
    protected int getISOTopLimit(int funcMode) {
        if (mOptionsSet == null) {
            return -1;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getVideoISOTopLimit();
            } else {
                return -1;
            }
        }
    }

    protected void setISOTopLimit(int funcMode, int isoTopLimit) {
        if (!isReady()) {
            return;
        }

        final Integer oldISOTopLimit = getISOTopLimit(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setVideoISOTopLimit(isoTopLimit);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setVideoISOTopLimit(isoTopLimit);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setVideoISOTopLimit(isoTopLimit);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.fw("setISOTopLimit fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setVideoISOTopLimit(oldISOTopLimit);
                        }
                    }
                }
            });
        }
    }

    protected int getWhiteBalance(int funcMode) {
        if (mOptionsSet == null) {
            return -1;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getWhiteBalance();
            } else {
                return -1;
            }
        }
    }

    /**
     * Same write-first pattern; the buffered or new PhotoOptions carries only the white balance.
     */
    protected void setWhiteBalance(int funcMode, int whiteBalance) {
        if (!isReady()) {
            return;
        }

        int oldWhiteBalance = getWhiteBalance(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setWhiteBalance(whiteBalance);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setWhiteBalance(whiteBalance);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setWhiteBalance(whiteBalance);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.fw("setWhiteBalance fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setWhiteBalance(oldWhiteBalance);
                        }
                    }
                }
            });
        }
    }

    /**
     * Preview sport mode flag for funcMode; false when nothing is cached.
     */
    protected boolean getSportModeEnable(int funcMode) {
        if (mOptionsSet == null) {
            return false;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getPreviewSportModeModeEnable();
            } else {
                return false;
            }
        }
    }

    protected void setSportModeEnable(int funcMode, boolean enable) {
        if (!isReady()) {
            return;
        }

        final Boolean oldEnable = getSportModeEnable(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setPreviewSportModeModeEnable(enable);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setPreviewSportModeModeEnable(enable);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setPreviewSportModeModeEnable(enable);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.e("setSportModeEnable fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setPreviewSportModeModeEnable(oldEnable);
                        }
                    }
                }
            });
        }
    }

    /**
     * Preview sport level; -1 when unknown.
     */
    protected int getSportModeLevel(int funcMode) {
        if (mOptionsSet == null) {
            return -1;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getPreviewSportLevel();
            } else {
                return -1;
            }
        }
    }

    protected void setSportModeLevel(int funcMode, int level) {
        if (!isReady()) {
            return;
        }

        int oldLevel = getSportModeLevel(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setPreviewSportLevel(level);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setPreviewSportLevel(level);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setPreviewSportLevel(level);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.e("setSportModeLevel fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setPreviewSportLevel(oldLevel);
                        }
                    }
                }
            });
        }
    }

    /**
     * Log mode flag for funcMode; false when nothing is cached.
     */
    protected boolean getIsLog(int funcMode) {
        if (mOptionsSet == null) {
            return false;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getLogModeEnable();
            } else {
                return false;
            }
        }
    }

    protected void setLog(int funcMode, boolean enable) {
        if (!isReady()) {
            return;
        }

        final Boolean oldEnable = getIsLog(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setLogModeEnable(enable);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setLogModeEnable(enable);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setLogModeEnable(enable);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.e("setPluginRecordLog fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setLogModeEnable(oldEnable);
                        }
                    }
                }
            });
        }
    }

    /**
     * True only for raw capture type 2; any other cached value, 0 included, reads as false.
     */
    protected boolean getIsRaw(int funcMode) {
        if (mOptionsSet == null) {
            return false;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getRawCaptureType() == 2;
            } else {
                return false;
            }
        }
    }

    /**
     * Maps true to raw type 2 and false to 0, for the cache, the buffer and the request; a
     * rollback applies the same mapping to the old boolean.
     */
    protected void setRaw(int funcMode, boolean enable) {
        if (!isReady()) {
            return;
        }

        final Boolean oldEnable = getIsRaw(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setRawCaptureType(enable ? 2 : 0);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setRawCaptureType(enable ? 2 : 0);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setRawCaptureType(enable ? 2 : 0);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.e("setPluginCaptureRaw fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setRawCaptureType(oldEnable ? 2 : 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Self-timer value for funcMode; 0 when nothing is cached.
     */
    protected int getPhotoSelfTimer(int funcMode) {
        if (mOptionsSet == null) {
            return 0;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getPhotoSelfTimer();
            } else {
                return 0;
            }
        }
    }

    protected void setPhotoSelfTimer(int funcMode, int time) {
        if (!isReady()) {
            return;
        }

        Integer oldTime = getPhotoSelfTimer(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setPhotoSelfTimer(time);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setPhotoSelfTimer(time);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setPhotoSelfTimer(time);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.e("setPhotoSelfTimer fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setPhotoSelfTimer(oldTime);
                        }
                    }
                }
            });
        }
    }

    /**
     * Record duration for funcMode; 0 when nothing is cached.
     */
    protected int getRecordDurationS(int funcMode) {
        if (mOptionsSet == null) {
            return 0;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getRecordDuration();
            } else {
                return 0;
            }
        }
    }

    protected void setRecordDurationS(int funcMode, int time) {
        if (!isReady()) {
            return;
        }

        Integer oldTime = getRecordDurationS(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setRecordDuration(time);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setRecordDuration(time);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setRecordDuration(time);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.e("setRecordDuration fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setRecordDuration(oldTime);
                        }
                    }
                }
            });
        }
    }

    /**
     * Flicker setting for funcMode; -1 when unknown.
     */
    protected int getFlicker(int funcMode) {
        if (mOptionsSet == null) {
            return -1;
        } else {
            if (mOptionsSet.getPhotoOptions(funcMode) != null) {
                return mOptionsSet.getPhotoOptions(funcMode).getFlicker();
            } else {
                return -1;
            }
        }
    }

    protected void setFlicker(int funcMode, int flicker) {
        if (!isReady()) {
            return;
        }

        final int oldFlicker = getFlicker(funcMode);
        mOptionsSet.getPhotoOptions(funcMode).setFlicker(flicker);
        if (mIsTransaction) {
            PhotoOptions photoOptions = getTransactionPhotoOptions(funcMode);
            photoOptions.setFlicker(flicker);
        } else {
            PhotoOptions photoOptions = new PhotoOptions();
            photoOptions.setFlicker(flicker);
            mCallbackMap.put(mInstaCamera.setPhotoOptions(funcMode, photoOptions), new ISetPhotoOptionsCallback() {
                @Override
                public void onSetPhotoOptionsResult(int errorCode) {
                    if (errorCode != 0) {
                        sLogger.e("setFlicker fail, errorCode: " + errorCode);
                        if (mOptionsSet != null) {
                            mOptionsSet.getPhotoOptions(funcMode).setFlicker(oldFlicker);
                        }
                    }
                }
            });
        }
    }

    /**
     * When not READY this answers at once with -14014 and null on the caller's thread, so callback
     * must be non-null. Otherwise it asks for the whole list from index 0 with Integer.MAX_VALUE
     * as the limit, and the reply arrives as GET_FILE_LIST.
     */
    protected void getFileList(int type, IGetFileListCallback callback) {
        if (!isReady()) {
            callback.onGetFileListResult(-14014, null);
            return;
        }

        GetFileList getFileList = new GetFileList();
        getFileList.media_type = type;
        getFileList.limit = Integer.MAX_VALUE;
        getFileList.start = 0;
        mCallbackMap.put(mInstaCamera.getFileList(getFileList), callback);
    }

    /**
     * Same immediate -14014 path; the reply arrives as GET_FILEINFO_LIST with FileInfo entries.
     */
    protected void getFileInfoList(IGetFileInfoListCallback callback) {
        if (!isReady()) {
            callback.onGetFileInfoListResult(-14014, null);
            return;
        }

        mCallbackMap.put(mInstaCamera.getFileInfoList(), callback);
    }

    /**
     * The caller's list object is placed in the request as given; the reply arrives as
     * DELETE_FILES.
     */
    protected void deleteFileList(IDeleteFileCallback callback, List<String> uriList) {
        if (!isReady()) {
            callback.onDeleteFileResult(-14014);
            return;
        }

        DeleteFiles delete = new DeleteFiles();
        delete.mDeleteUris = uriList;
        mCallbackMap.put(mInstaCamera.deleteFileList(delete), callback);
    }

    /**
     * Each file-extra getter differs only in the extra type it requests: 7 here, 2 thumbnail, 5
     * thumbnail ext, 4 exposure time data, 3 gyro, 6 timelapse timestamps and 1 extra metadata.
     */
    protected void getFileGps(String fileUri, IGetFileExtraCallback getFileExtraCallback) {
        getFileExtra(fileUri, 7, 0, 0, getFileExtraCallback);
    }

    protected void getFileThumbnail(String fileUri, IGetFileExtraCallback getFileExtraCallback) {
        getFileExtra(fileUri, 2, 0, 0, getFileExtraCallback);
    }

    protected void getFileThumbnailExt(String fileUri, IGetFileExtraCallback getFileExtraCallback) {
        getFileExtra(fileUri, 5, 0, 0, getFileExtraCallback);
    }

    protected void getFileExposureTimeData(String fileUri, IGetFileExtraCallback getFileExtraCallback) {
        getFileExtra(fileUri, 4, 0, 0, getFileExtraCallback);
    }

    /**
     * Only the gyro request passes a time window: gyroDataTimeOffset becomes the range start and
     * gyroDataTimeRange its duration.
     */
    protected void getFileGyroData(String fileUri, long gyroDataTimeOffset, long gyroDataTimeRange, IGetFileExtraCallback getFileExtraCallback) {
        getFileExtra(fileUri, 3, gyroDataTimeOffset, gyroDataTimeRange, getFileExtraCallback);
    }

    protected void getFileTimelapseTimestamp(String fileUri, IGetFileExtraCallback getFileExtraCallback) {
        getFileExtra(fileUri, 6, 0, 0, getFileExtraCallback);
    }

    protected void getFileExtraMetaData(String fileUri, IGetFileExtraCallback getFileExtraCallback) {
        getFileExtra(fileUri, 1, 0, 0, getFileExtraCallback);
    }

    /**
     * When not READY this answers at once with -14014. The index range is attached empty and the
     * time range is always filled, with 0 and 0 for non-gyro types; the reply arrives as
     * GET_FILE_EXTRA.
     */
    private void getFileExtra(String fileUri, int type, long gyroDataTimeOffset, long gyroDataTimeRange, IGetFileExtraCallback getFileExtraCallback) {
        if (!isReady()) {
            getFileExtraCallback.onGetFileExtraResult(-14014, null);
            return;
        }

        GetFileExtra fileExtra = new GetFileExtra();
        fileExtra.uri = fileUri;
        fileExtra.extra_type = type;
        fileExtra.mGyroOptionIndexRange = new GyroOptionIndexRange();
        fileExtra.mGyroOptionTimeRange = new GyroOptionTimeRange();
        fileExtra.mGyroOptionTimeRange.start = gyroDataTimeOffset;
        fileExtra.mGyroOptionTimeRange.duration = gyroDataTimeRange;
        mCallbackMap.put(mInstaCamera.getFileExtra(fileExtra), getFileExtraCallback);
    }

    /**
     * Writes extra type 1, the type getFileExtraMetaData reads. Unlike the get methods, a
     * not-READY call returns without calling setFileExtraCallback; the reply arrives as
     * SET_FILE_EXTRA.
     */
    protected void setFileExtraMetaData(String fileUri, byte[] data, ISetFileExtraCallback setFileExtraCallback) {
        if (!isReady()) {
            return;
        }

        SetFileExtra setFileExtra = new SetFileExtra();
        setFileExtra.data = data;
        setFileExtra.extra_type = 1;
        setFileExtra.uri = fileUri;
        mCallbackMap.put(mInstaCamera.setFileExtra(setFileExtra), setFileExtraCallback);
    }

    /**
     * state comes from the CHECK_AUTHORIZATION response; destroy passes -14014 with a state of -1.
     */
    protected interface ICheckAuthorizationCallback extends IBaseOperationCallback {
        void onCheckAuthorizationResult(int errorCode, int state);
    }

    /**
     * These callbacks treat 0 as success, as every handler here does; destroy sends -14014 with
     * null data.
     */
    public interface ICalibrateGyroCallback extends IBaseOperationCallback {
        void onCalibrateGyroResult(int errorCode);
    }

    public interface IFormatStorageCallback extends IBaseOperationCallback {
        void onFormatStorageResult(int errorCode);
    }

    /**
     * fileRemoteUris is null when errorCode comes from the not-READY path or from destroy.
     */
    public interface IGetFileListCallback extends IBaseOperationCallback {
        void onGetFileListResult(int errorCode, List<String> fileRemoteUris);
    }

    public interface IGetFileInfoListCallback extends IBaseOperationCallback {
        void onGetFileInfoListResult(int errorCode, List<FileInfo> fileInfos);
    }

    public interface IDeleteFileCallback extends IBaseOperationCallback {
        void onDeleteFileResult(int errorCode);
    }

    /**
     * extraData holds the raw bytes of the requested extra type, or null on the not-READY path and
     * in destroy.
     */
    public interface IGetFileExtraCallback extends IBaseOperationCallback {
        void onGetFileExtraResult(int errorCode, byte[] extraData);
    }

    public interface ISetFileExtraCallback extends IBaseOperationCallback {
        void onSetFileExtraResult(int errorCode);
    }

    /**
     * info may be null from destroy; syncTimelapseOptions caches it only when errorCode is 0.
     */
    protected interface IGetTimelapseOptionsCallback extends IBaseOperationCallback {
        void onGetTimelapseOptionsResult(int errorCode, TimelapseOptionsInfo info);
    }

    protected interface ISetTimelapseOptionsCallback extends IBaseOperationCallback {
        void onSetTimelapseOptionsResult(int errorCode);
    }

    protected interface ISetPhotoOptionsCallback extends IBaseOperationCallback {
        void onSetPhotoOptionsResult(int errorCode);
    }

    protected interface IGetPhotoOptionsCallback extends IBaseOperationCallback {
        void onGetPhotoOptionsResult(int errorCode, PhotoOptions photoOptions);
    }

    protected interface ISetOptionsCallback extends IBaseOperationCallback {
        void onSetOptionsResult(int errorCode);
    }

    /**
     * Used by startSync and syncOptions; destroy passes null options, so implementations must not
     * read them when errorCode is not 0.
     */
    protected interface IGetOptionsCallback extends IBaseOperationCallback {
        void onGetOptionsResult(int errorCode, Options options);
    }

    protected interface IGetCameraStatusCallback extends IBaseOperationCallback {
        void onGetCameraStatusResult(int errorCode, CameraCaptureStatus status);
    }

    /**
     * Empty marker type that lets mCallbackMap hold every callback kind under one value type;
     * onCameraInfoNotify and destroy pick the method to call by instanceof.
     */
    private interface IBaseOperationCallback {

    }

    /**
     * Listener of capture status change.
     * 
     * 录制状态改变的监听器
     */
    public interface ICaptureStatusChangedListener {
        /**
         * Callback of capture status change.
         * 
         * 录制状态改变回调
         * 
         * @param captureType       当前的录制类型
         * @param captureStatus     当前的录制状态
         * @param filePaths         工作结束后，生成的视频、照片文件的远端地址
         * @param errorCode         工作结束后，录制结束的错误码
         */
        void onCaptureStatusChanged(CaptureType captureType, CaptureStatus captureStatus, String[] filePaths, Integer errorCode);

        /**
         * Called on the main thread about every 250 ms while a timed capture runs, with the
         * elapsed time in milliseconds.
         */
        void onCaptureTimeChanged(long time);
    }

    /**
     * Listener of preview status change.
     * 
     * 预览状态改变的监听器
     */
    public interface IPreviewStatusChangedListener {
        /**
         * Callback of preview status change.
         * 
         * 预览状态改变回调
         * 
         * @param previewStatus     当前的预览状态
         */
        void onPreviewStatusChanged(PreviewStatus previewStatus);
    }

    /**
     * Told of every sync status change, repeated values included.
     */
    interface ISyncStatusChangedListener {
        void onSyncStatusChanged(CameraSyncStatus syncStatus);
    }

    /**
     * onScanResult also reports the timeout as -14048 and a failed scan request, both with null
     * peripherals; onConnect reports the timeout as -14049 with a null peripheral.
     */
    public interface IBleRemoteControllerListener {
        void onScanResult(int errorCode, BTPeripheral[] peripherals);

        void onConnect(int errorCode, BTPeripheral peripheral);

        void onDisconnect(int errorCode, BTPeripheral peripheral);
    }

    /**
     * Most request and capture methods require READY, while the cached-option setters only require
     * a status other than IDLE.
     */
    protected boolean isReady() {
        return mCameraSyncStatus == CameraSyncStatus.READY;
    }

    /**
     * STOPPING also counts as working, so a new capture cannot start until the finish notification
     * or destroy.
     */
    protected boolean isCameraWorking() {
        return mCaptureStatus != CaptureStatus.IDLE;
    }

    protected CaptureType getCaptureType() {
        return mCaptureType;
    }

    public CaptureStatus getCaptureStatus() {
        return mCaptureStatus;
    }

    /**
     * Milliseconds while a timed capture runs, -1 otherwise.
     */
    long getCaptureTime() {
        return mCaptureTime;
    }

    protected ConnectType getConnectType() {
        return mConnectType;
    }

    void setConnectType(ConnectType connectType) {
        mConnectType = connectType;
    }

    /**
     * WIFI gives the Wi-Fi prefix; USB and every other constant fall through to the loopback
     * prefix. A null connect type throws NullPointerException in the switch, so setConnectType
     * must run first.
     */
    String getCameraHost() {
        switch (mConnectType) {
            case WIFI:
                return CAMERA_HOST_WIFI_AP;

            case USB:
            default:
                return CAMERA_HOST_USB;
        }
    }

    int getPort() {
        return mPort;
    }
}
