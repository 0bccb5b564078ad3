/*
 * Stand-in for the camera library's device object (the 360 camera is not rebuilt here): it reaches
 * the in-process stand-in camera (OneDriver) over the Wi-Fi or USB strategy, forwards each request
 * of the SDK to it and hands the camera's answers back: responses and notifications to the
 * camera-info listener, capture results to the capture listeners, the preview stream through
 * StreamProcess and the video queue to the preview pipeline.
 */
package com.melsatra.camera;

import android.content.Context;

import com.melsatra.arcompose.ImagePipeline;
import com.melsatra.camera.command.StartRecordWithoutStroageCmd;
import com.melsatra.camera.command.StopStreamingCmd;
import com.melsatra.camera.listener.ICameraConnectionListener;
import com.melsatra.camera.listener.ICameraRecordListener;
import com.melsatra.camera.listener.ITimelapseListener;
import com.melsatra.camera.listener.OnStillImageListener;
import com.melsatra.camera.strategy.ConnectStrategyImpl;
import com.melsatra.camera.strategy.usb.UsbConnect;
import com.melsatra.camera.strategy.wifi.WifiConnect;
import com.melsatra.camera.stream.SingleVideoQueue;
import com.melsatra.camera.stream.StreamProcess;
import com.melsatra.onecamera.AudioSource;
import com.melsatra.onecamera.OneDriver;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.onecamera.StartCaptureWithoutStorage;
import com.melsatra.onecamera.StartStreamingParam;
import com.melsatra.onecamera.camerarequest.*;
import com.melsatra.onecamera.cameraresponse.TakePictureResponse;
import com.melsatra.onecamera.cameraresponse.VideoResult;
import com.melsatra.onestream.Gyro;
import com.melsatra.onestream.OneStreamPipeline;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstaCamera {

    /**
     * Receives every response and notification of the camera, by type.
     */
    public interface ICameraInfoListener {
        void onCameraInfoNotify(int type, int errorCode, Object notifyObject);
    }

    private final ConnectStrategyImpl mStrategy;
    private final OneDriver mDriver;
    private final List<ICameraRecordListener> mRecordListeners = new CopyOnWriteArrayList<>();
    private final List<OnStillImageListener> mStillImageListeners = new CopyOnWriteArrayList<>();
    private final List<ITimelapseListener> mTimelapseListeners = new CopyOnWriteArrayList<>();
    private volatile ICameraInfoListener mCameraInfoListener;
    private AudioSource mAudioSource = AudioSource.AUDIO_NONE;
    private final ImagePipeline mImagePipeline = new ImagePipeline();
    private OneStreamPipeline mStreamPipeline;
    private volatile StreamProcess mStreamProcess;
    private SingleVideoQueue mVideoQueue;
    private volatile ICameraPreviewPipeline mPreviewPipeline;

    public InstaCamera(Context context, boolean usb) {
        mStrategy = usb ? new UsbConnect(context) : new WifiConnect(context);
        mDriver = mStrategy.getDriver();
        mDriver.setListener(new OneDriver.Listener() {
            @Override
            public void onNotify(int type, int errorCode, Object notifyObject) {
                ICameraInfoListener listener = mCameraInfoListener;
                if (listener != null) {
                    listener.onCameraInfoNotify(type, errorCode, notifyObject);
                }
            }

            @Override
            public void onStillImage(TakePictureResponse response) {
                for (OnStillImageListener listener : mStillImageListeners) {
                    listener.onDriverStillImageNotify(response);
                }
            }

            @Override
            public void onRecordState(int state, VideoResult result) {
                for (ICameraRecordListener listener : mRecordListeners) {
                    listener.onDriverRecordVideoStateNotify(state, result);
                }
            }

            @Override
            public void onTimelapseState(int state, VideoResult result) {
                for (ITimelapseListener listener : mTimelapseListeners) {
                    listener.ononTimelapseRecordNotify(state, result);
                }
            }

            @Override
            public void onVideo(byte[] accessUnit, long timestampNs) {
                StreamProcess process = mStreamProcess;
                if (process != null) {
                    process.onVideo(accessUnit, timestampNs);
                }
            }

            @Override
            public void onGyro(LinkedList<Gyro.OneGyroField> samples) {
                StreamProcess process = mStreamProcess;
                if (process != null) {
                    process.onGyro(samples);
                }
            }

            @Override
            public void onExposure(long timestampNs, long exposureMs) {
                StreamProcess process = mStreamProcess;
                if (process != null) {
                    process.onExposure(timestampNs, exposureMs);
                }
            }
        });
    }

    public void addCameraConnectionListener(ICameraConnectionListener listener) {
        mStrategy.addCameraConnectionListener(listener);
    }

    public void setCameraInfoListener(ICameraInfoListener listener) {
        mCameraInfoListener = listener;
    }

    public void openWifi(String ip, int port) {
        ((WifiConnect) mStrategy).openWifi(ip, port, null, (short) 0, false);
    }

    public void openUsb() {
        ((UsbConnect) mStrategy).openUsb(mStrategy.mContext);
    }

    /**
     * Stops the preview and closes the link; the strategy's worker ends after that.
     */
    public void close() {
        closePreviewStream();
        if (mStrategy instanceof WifiConnect) {
            ((WifiConnect) mStrategy).closeWifi();
        } else {
            ((UsbConnect) mStrategy).closeUsb();
        }
        mStrategy.release();
    }

    public int getPort() {
        return mDriver.getUsbPort();
    }

    public void addCameraRecordListener(ICameraRecordListener listener) {
        mRecordListeners.add(listener);
    }

    public void addStillImageListener(OnStillImageListener listener) {
        mStillImageListeners.add(listener);
    }

    public void addTimelapseRecordListener(ITimelapseListener listener) {
        mTimelapseListeners.add(listener);
    }

    public void setAudioSource(AudioSource audioSource) {
        mAudioSource = audioSource;
    }

    /**
     * Opens the stream; its frames go to the preview pipeline once one is set, else to the image
     * pipeline. pushUrl is where a camera would push the stream on; this one streams only here.
     */
    public void previewStream(StartStreamingParam param, String pushUrl) {
        closePreviewStream();
        mImagePipeline.open(null, null);
        mStreamPipeline = new OneStreamPipeline(mImagePipeline);
        mVideoQueue = new SingleVideoQueue(param.previewNum, mStreamPipeline, mPreviewPipeline);
        mVideoQueue.setVideoParam(param.firstVideoParam);
        mStreamProcess = new StreamProcess(mVideoQueue);
        mDriver.startStreaming(param);
    }

    public void closePreviewStream() {
        StreamProcess process = mStreamProcess;
        if (process != null) {
            mStreamProcess = null;
            mStrategy.addWorker(new StopStreamingCmd(mStreamPipeline, process));
        }
    }

    public void setPipeline(ICameraPreviewPipeline pipeline) {
        mPreviewPipeline = pipeline;
        SingleVideoQueue queue = mVideoQueue;
        if (queue != null) {
            queue.setPreviewPipeline(pipeline);
        }
    }

    public long tackPicture(TakePicture takePicture) {
        mDriver.takePicture(takePicture);
        return 0;
    }

    public void startTimelapse(StartTimelapse startTimelapse) {
        mDriver.startTimelapse(startTimelapse);
    }

    public void stopTimelapse(StopTimelapse stopTimelapse) {
        mDriver.stopTimelapse(stopTimelapse);
    }

    /**
     * Without storage, the phone records the preview itself from the image pipeline.
     */
    public void startRecord(boolean withStorage, boolean withoutStorage, StartCaptureWithoutStorage captureWithoutStorage) {
        if (withoutStorage) {
            mStrategy.addWorker(new StartRecordWithoutStroageCmd(captureWithoutStorage, mAudioSource, mImagePipeline));
        } else {
            mDriver.startRecord(withStorage, false, null);
        }
    }

    public void stopRecord(byte[] extra) {
        mDriver.stopRecord(extra);
    }

    public void startHdrCapture() {
        mDriver.startHdrCapture();
    }

    public void stopHdrCapture(byte[] extra) {
        mDriver.stopHdrCapture(extra);
    }

    public void startBulletTime() {
        mDriver.startBulletTime();
    }

    public void stopBulletTime(byte[] extra) {
        mDriver.stopBulletTime(extra);
    }

    public void scanBT(ScanBTPeripheral request) {
        mDriver.scanBT(request);
    }

    public void connectBT(ConnectToBTPeripheral request) {
        mDriver.connectBT(request);
    }

    public void disConnectBT(DisconnectBTPeripheral request) {
        mDriver.disConnectBT(request);
    }

    public long getOptionsSync(List<String> keys) {
        return mDriver.getOptions(keys);
    }

    public long getCaptureStatus() {
        return mDriver.getCaptureStatus();
    }

    public long getPhotoOptionsAsync(int funcMode, List<String> keys) {
        return mDriver.getPhotoOptions(funcMode, keys);
    }

    public long getTimelapseOptionAsync(GetTimelapseOptions request) {
        return mDriver.getTimelapseOptions(request);
    }

    public long setOptionAsync(Options options) {
        return mDriver.setOptions(options);
    }

    public long setPhotoOptions(int funcMode, PhotoOptions photoOptions) {
        return mDriver.setPhotoOptions(funcMode, photoOptions);
    }

    public long setTimelapseOptionsASync(SetTimelapseOptions request) {
        return mDriver.setTimelapseOptions(request);
    }

    public long checkAuthorization(CheckAuthorization request) {
        return mDriver.checkAuthorization(request);
    }

    public long calibrateGyro(CalibrateGyro request) {
        return mDriver.calibrateGyro(request);
    }

    public long ersaSDcard() {
        return mDriver.eraseSdcard();
    }

    public long getFileList(GetFileList request) {
        return mDriver.getFileList(request);
    }

    public long getFileInfoList() {
        return mDriver.getFileInfoList();
    }

    public long deleteFileList(DeleteFiles request) {
        return mDriver.deleteFiles(request);
    }

    public long getFileExtra(GetFileExtra request) {
        return mDriver.getFileExtra(request);
    }

    public long setFileExtra(SetFileExtra request) {
        return mDriver.setFileExtra(request);
    }
}
