package com.melsatra.sdk.camera;

import com.melsatra.camera.InstaCamera;
import com.melsatra.camera.listener.ICameraConnectionListener;
import com.melsatra.sdk.event.CameraStatusChangedEvent;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.util.ApplicationContextUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedHashMap;

/**
 * Opens and closes the cameras by connection type. Once a camera is reached, it gets the
 * controller of its type, which reads the camera's options; each status change is posted as a
 * CameraStatusChangedEvent.
 */
public class CameraManager {

    private static final Logger sLogger = Logger.getLogger(CameraManager.class);

    private static final String[] CAMERA_ADDRESS = System.getProperty("vrcamera.insta.address", "192.168.42.1").split(":");

    /**
     * The camera's host and port on its own Wi-Fi, from vrcamera.insta.address (host or
     * host:port; port 80 when it names none).
     */
    static final String WIFI_HOST = CAMERA_ADDRESS[0];
    static final int WIFI_PORT = CAMERA_ADDRESS.length > 1 ? Integer.parseInt(CAMERA_ADDRESS[1]) : 80;

    private static CameraManager sInstance;

    private final LinkedHashMap<BaseCamera.ConnectType, InstaCamera> mInstaCameras = new LinkedHashMap<>();
    private final LinkedHashMap<BaseCamera.ConnectType, BaseCamera> mCameras = new LinkedHashMap<>();

    public static CameraManager getInstance() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
        return sInstance;
    }

    /**
     * Starts connecting over the given link, unless a camera is already open or opening there.
     */
    public void tryOpenCamera(BaseCamera.ConnectType connectType) {
        if (mInstaCameras.containsKey(connectType)) {
            return;
        }
        InstaCamera instaCamera = new InstaCamera(ApplicationContextUtils.getApplicationContext(), connectType == BaseCamera.ConnectType.USB);
        mInstaCameras.put(connectType, instaCamera);
        instaCamera.addCameraConnectionListener(new ICameraConnectionListener() {
            @Override
            public void onCameraConnected(String cameraType) {
                if (mInstaCameras.get(connectType) == instaCamera) {
                    startCamera(connectType, instaCamera, cameraType);
                }
            }

            @Override
            public void onCameraConnectError(int errorCode) {
                sLogger.fw("open camera failed, connectType: " + connectType + ", errorCode: " + errorCode);
                if (mInstaCameras.get(connectType) == instaCamera) {
                    mInstaCameras.remove(connectType);
                    instaCamera.close();
                }
            }
        });
        if (connectType == BaseCamera.ConnectType.USB) {
            instaCamera.openUsb();
        } else {
            instaCamera.openWifi(WIFI_HOST, WIFI_PORT);
        }
    }

    private void startCamera(BaseCamera.ConnectType connectType, InstaCamera instaCamera, String cameraType) {
        sLogger.fd("camera connected, connectType: " + connectType + ", cameraType: " + cameraType);
        BaseCameraController controller = cameraType != null && cameraType.contains("Nano")
                ? new NanoSCameraController() : new OneXCameraController();
        BaseCamera baseCamera = new BaseCamera(controller);
        controller.setConnectType(connectType);
        controller.setInstaCamera(instaCamera);
        controller.setSyncStatusChangeListener(syncStatus -> EventBus.getDefault().post(new CameraStatusChangedEvent(baseCamera)));
        controller.init();
        instaCamera.setCameraInfoListener(controller::onCameraInfoNotify);
        mCameras.put(connectType, baseCamera);
        controller.startSync();
    }

    /**
     * Tears the camera's controller down and closes the link.
     */
    public void destroyCamera(BaseCamera.ConnectType connectType) {
        InstaCamera instaCamera = mInstaCameras.remove(connectType);
        BaseCamera baseCamera = mCameras.remove(connectType);
        if (baseCamera != null) {
            baseCamera.getController().destroy();
        }
        if (instaCamera != null) {
            instaCamera.close();
        }
    }

    /**
     * The first camera opened that is connected, or null.
     */
    public BaseCamera getPrimaryActiveCamera() {
        return mCameras.isEmpty() ? null : mCameras.values().iterator().next();
    }
}
